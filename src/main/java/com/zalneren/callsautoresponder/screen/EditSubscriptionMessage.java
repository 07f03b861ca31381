package com.zalneren.callsautoresponder.screen;

/**
 * The subscription management screen of the dashboard and the drawer: the subscription texts.
 */
public class EditSubscriptionMessage extends Subscription {
}
