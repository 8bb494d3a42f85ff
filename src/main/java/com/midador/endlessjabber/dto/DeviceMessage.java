/*
 * Mutable JSON record of one message from the phone's store, filled through setters while each
 * getter fixes the exact property name Jackson uses. Attachments are created lazily, so a message
 * with none serializes MmsAttachments as null rather than as an empty list.
 */
package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.klinker.android.send_message.DeviceMessageAttachment;

import java.util.ArrayList;

/**
 * One SMS or MMS of the phone's store as it is uploaded to the server. MmsAttachments stays null
 * until the first attachment is added.
 */
public class DeviceMessage {

    private int MessageId;
    private boolean FromMe;
    private String Address;
    private String Message;
    private long Time;
    private boolean IsRead;
    private boolean IsFailed;
    private boolean IsGroupMessage;
    private String GroupAddresses;
    private boolean IsMMS;
    private String MmsSubject;
    private ArrayList<DeviceMessageAttachment> MmsAttachments;

    /**
     * Left empty so Jackson can create the object and then fill it through the setters.
     */
    public DeviceMessage() {

    }

    @JsonProperty("MessageId")
    public int getMessageId() {
        return MessageId;
    }

    public void setMessageId(int messageId) {
        MessageId = messageId;
    }

    /**
     * Each such annotation keeps the capitalized name; without it Jackson would derive fromMe from
     * the getter.
     */
    @JsonProperty("FromMe")
    public boolean getFromMe() {
        return FromMe;
    }

    public void setFromMe(boolean fromMe) {
        FromMe = fromMe;
    }

    @JsonProperty("Address")
    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    @JsonProperty("Message")
    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    @JsonProperty("Time")
    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    @JsonProperty("IsRead")
    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    @JsonProperty("IsFailed")
    public boolean getIsFailed() {
        return IsFailed;
    }

    public void setIsFailed(boolean isFailed) {
        IsFailed = isFailed;
    }

    @JsonProperty("IsGroupMessage")
    public boolean getIsGroupMessage() {
        return IsGroupMessage;
    }

    public void setIsGroupMessage(boolean isGroupMessage) {
        IsGroupMessage = isGroupMessage;
    }

    @JsonProperty("GroupAddresses")
    public String getGroupAddresses() {
        return GroupAddresses;
    }

    public void setGroupAddresses(String groupAddresses) {
        GroupAddresses = groupAddresses;
    }

    @JsonProperty("IsMMS")
    public boolean getIsMMS() {
        return IsMMS;
    }

    public void setIsMMS(boolean isMMS) {
        IsMMS = isMMS;
    }

    @JsonProperty("MmsSubject")
    public String getMmsSubject() {
        return MmsSubject;
    }

    public void setMmsSubject(String mmsSubject) {
        MmsSubject = mmsSubject;
    }

    /**
     * Null until addAttachment is first called (or the list is set).
     */
    @JsonProperty("MmsAttachments")
    public ArrayList<DeviceMessageAttachment> getMmsAttachments() {
        return MmsAttachments;
    }

    /**
     * Replaces the list reference itself, so later addAttachment calls append to the caller's
     * list; passing null makes the next addAttachment start a fresh one.
     */
    public void setMmsAttachments(ArrayList<DeviceMessageAttachment> mmsAttachments) {
        MmsAttachments = mmsAttachments;
    }

    public void addAttachment(DeviceMessageAttachment attachment) {
        // Created on first use: on a new message the first call makes the list and leaves it with
        // one entry, and the second call appends a second entry.
        if (MmsAttachments == null) {
            MmsAttachments = new ArrayList<DeviceMessageAttachment>();
        }
        MmsAttachments.add(attachment);
    }
}
