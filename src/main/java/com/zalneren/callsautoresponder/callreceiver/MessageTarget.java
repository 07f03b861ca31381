/*
 * Holds a message id, a destination address and the Profile they go with; all three are set once
 * in the constructor and only read afterwards through getters.
 */
package com.zalneren.callsautoresponder.callreceiver;

import com.zalneren.callsautoresponder.data.Profile;

public class MessageTarget {

    private long messageId;
    private String address;
    private Profile profile;

    public MessageTarget(long messageId, String address, Profile profile) {
        this.messageId = messageId;
        this.address = address;
        this.profile = profile;
    }

    public String getAddress() {
        return address;
    }

    public Profile getProfile() {
        return profile;
    }

    public long getMessageId() {
        return messageId;
    }

}
