package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Read mark of one conversation: everything up to Time is read. Contact holds the stripped numbers
 * joined with '|'. Sent as the body of sms/Read and read from the server's Statuses and
 * ReadStatuses lists.
 */
public class ReadStatus {

    private long Time;
    private String Contact;
    private int MessageID;

    public ReadStatus() {

    }

    public ReadStatus(long time, String contact, int messageID) {
        Time = time;
        Contact = contact;
        MessageID = messageID;
    }

    @JsonProperty("Time")
    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    @JsonProperty("Contact")
    public String getContact() {
        return Contact;
    }

    public void setContact(String contact) {
        Contact = contact;
    }

    @JsonProperty("MessageID")
    public int getMessageID() {
        return MessageID;
    }

    public void setMessageID(int messageID) {
        MessageID = messageID;
    }
}
