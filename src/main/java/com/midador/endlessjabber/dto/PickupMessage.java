package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message queued on the server for this phone to send, as returned by sms/PickupMessage.
 * PhoneToSendTo is the recipient (numbers joined with '|' for a group).
 */
public class PickupMessage extends DeviceMessage {

    private String PhoneToSendTo;

    public PickupMessage() {

    }

    @JsonProperty("PhoneToSendTo")
    public String getPhoneToSendTo() {
        return PhoneToSendTo;
    }

    public void setPhoneToSendTo(String phoneToSendTo) {
        PhoneToSendTo = phoneToSendTo;
    }
}
