package com.zalneren.callsautoresponder.screen;

/**
 * The settings screen that MenuTable names for the WhatsApp-only mode: the same preferences as
 * Settings, where SettingsFragment already shows only the messenger options that apply.
 */
public class Settings_2 extends Settings {
}
