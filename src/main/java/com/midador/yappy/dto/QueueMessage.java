/*
 * Extends Message with device and contact identifier strings. The constructor forwards every
 * argument to Message, so the text still goes through HTML conversion, and both identifiers stay
 * null until their setters run.
 */
package com.midador.yappy.dto;

public class QueueMessage extends Message {
    private String deviceIdentifier;
    private String contactIdentifier;

    /**
     * Unlike Message's constructor, this one has no Jackson annotations.
     */
    public QueueMessage(
            Boolean FromMe,
            String Text,
            long Time,
            int State,
            int MessageID,
            int ContactNum,
            Boolean YapMessage,
            int numAttachments,
            Boolean IsMMS,
            String WebID,
            long ViewedTime) {
        super(FromMe, Text, Time, State, MessageID, ContactNum, YapMessage, numAttachments, IsMMS, WebID, ViewedTime);
    }

    public String getContactIdentifier() {
        return contactIdentifier;
    }

    public void setContactIdentifier(String contactIdentifier) {
        this.contactIdentifier = contactIdentifier;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }
}
