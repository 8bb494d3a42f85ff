/*
 * Batch wrapper placing messages under one Messages property; the list stays null until
 * setMessages supplies one, and Jackson then writes it as null.
 */
package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Batch body of sms/PostDeviceMessages.
 */
public class DeviceMessages {

    private ArrayList<DeviceMessage> Messages;

    public DeviceMessages() {

    }

    @JsonProperty("Messages")
    public ArrayList<DeviceMessage> getMessages() {
        return Messages;
    }

    public void setMessages(ArrayList<DeviceMessage> messages) {
        Messages = messages;
    }
}
