/*
 * Represents one chat message built from JSON by Jackson, and QueueMessage extends it. The
 * constructor routes every value through its setter, converts HTML text to plain text and starts
 * both queue flags at false. Send and viewed times are turned into Calendar objects on first
 * request and then cached. A queued attachment URI can carry a rotation after a caret, which two
 * helpers split apart.
 */
package com.midador.yappy.dto;

import android.text.Html;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;

public class Message {

    private Boolean FromMe;
    private String Text;
    /**
     * Milliseconds that getCalendar passes to Calendar.setTimeInMillis.
     */
    private long Time;
    private int State;
    private int MessageID;
    private int ContactNum;
    /**
     * Boxed flag that defaults to false; the constructor never touches it.
     */
    private Boolean ShowInfoOnConversationView = false;
    /**
     * Cached by getCalendar (send time) and getCalendarViewed (viewed time) respectively.
     */
    private Calendar Calendar;
    private Calendar CalendarViewed;
    private Boolean YapMessage;
    private Boolean IsMMS;
    private int numAttachments;
    private String webID;
    /**
     * Milliseconds that getCalendarViewed passes to Calendar.setTimeInMillis.
     */
    private long ViewedTime;
    /**
     * isQueue and wasQueue both start false in the constructor, and only their setters change
     * them.
     */
    private Boolean isQueue;
    private Boolean wasQueue;
    private String queueAttachmentURI;

    // Upload progress, -1 when not set
    private float uploadPercent = -1f;

    @JsonCreator
    public Message(
            @JsonProperty("FromMe") Boolean FromMe,
            @JsonProperty("Text") String Text,
            @JsonProperty("Time") long Time,
            @JsonProperty("State") int State,
            @JsonProperty("MessageID") int MessageID,
            @JsonProperty("ContactNum") int ContactNum,
            @JsonProperty("YapMessage") Boolean YapMessage,
            @JsonProperty("NumAttachments") int numAttachments,
            @JsonProperty("IsMMS") Boolean IsMMS,
            @JsonProperty("WebID") String WebID,
            @JsonProperty("ViewedTime") long ViewedTime
    ) {
        setFromMe(FromMe);
        // Html.fromHtml drops markup and decodes entities, so "a &amp; b" is stored as "a & b"; a
        // null Text stays null instead of failing.
        setText(Text != null ? Html.fromHtml(Text).toString() : null);
        setTime(Time);
        setState(State);
        setContactNum(ContactNum);
        setMessageID(MessageID);
        setIsMMS(IsMMS);
        setYapMessage(YapMessage);
        setNumAttachments(numAttachments);
        setWebID(WebID);
        setViewedTime(ViewedTime);
        setIsQueue(false);
        setWasQueue(false);
    }

    public Boolean getYapMessage() {
        return YapMessage;
    }

    public void setYapMessage(Boolean yapMessage) {
        YapMessage = yapMessage;
    }

    public Boolean getFromMe() {
        return FromMe;
    }

    public void setFromMe(Boolean fromMe) {
        FromMe = fromMe;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public int getMessageID() {
        return MessageID;
    }

    public void setMessageID(int messageID) {
        MessageID = messageID;
    }

    public int getContactNum() {
        return ContactNum;
    }

    public void setContactNum(int contactNum) {
        ContactNum = contactNum;
    }

    public Boolean getShowInfoOnConversationView() {
        return ShowInfoOnConversationView;
    }

    public void setShowInfoOnConversationView(Boolean showInfoOnConversationView) {
        this.ShowInfoOnConversationView = showInfoOnConversationView;
    }

    /**
     * Built from ViewedTime on the first call and reused afterwards; nothing here resets it, so a
     * later setViewedTime does not change the returned Calendar.
     */
    public Calendar getCalendarViewed() {
        if(CalendarViewed == null) {
            CalendarViewed = java.util.Calendar.getInstance();
            CalendarViewed.setTimeInMillis(getViewedTime());
        }
        return CalendarViewed;
    }

    /**
     * Cached like getCalendarViewed, so after setTime call setCalendar(null) for the next call to
     * reflect the new time.
     */
    public Calendar getCalendar() {
        if(Calendar == null) {
            Calendar = java.util.Calendar.getInstance();
            Calendar.setTimeInMillis(getTime());
        }
        return Calendar;
    }

    /**
     * Replaces the value getCalendar returns. Passing null makes its next call rebuild it.
     */
    public void setCalendar(Calendar calendar) {
        Calendar = calendar;
    }

    public Boolean getIsMMS() {
        return IsMMS;
    }

    public void setIsMMS(Boolean isMMS) {
        IsMMS = isMMS;
    }

    public int getNumAttachments() {
        return numAttachments;
    }

    public void setNumAttachments(int numAttachments) {
        this.numAttachments = numAttachments;
    }

    public String getWebID() {
        return webID;
    }

    public void setWebID(String webID) {
        this.webID = webID;
    }

    public long getViewedTime() {
        return ViewedTime;
    }

    public void setViewedTime(long viewedTime) {
        ViewedTime = viewedTime;
    }

    public Boolean getIsQueue() {
        return isQueue;
    }

    public void setIsQueue(Boolean isQueue) {
        this.isQueue = isQueue;
    }

    public String getQueueAttachmentURI() {
        return queueAttachmentURI;
    }

    public void setQueueAttachmentURI(String queueAttachmentURI) {
        this.queueAttachmentURI = queueAttachmentURI;
    }

    public Boolean getWasQueue() {
        return wasQueue;
    }

    public void setWasQueue(Boolean wasQueue) {
        this.wasQueue = wasQueue;
    }

    /**
     * Expects a URI like "img^90.jpg": the part after the caret, cut at its first dot, is parsed
     * and gives 90. No caret gives null, and non-numeric text throws NumberFormatException.
     */
    public Integer getDefaultRotation() {
        return getQueueAttachmentURI() != null && getQueueAttachmentURI().contains("^") ? Integer.parseInt(getQueueAttachmentURI().split("\\^")[1].split("\\.")[0]) : null;
    }

    /**
     * Returns the text before the caret, so "img^90.jpg" yields "img"; without a caret the URI, or
     * null, comes back unchanged.
     */
    public String getCleanImageURI() {
        return getQueueAttachmentURI() != null && getQueueAttachmentURI().contains("^") ? getQueueAttachmentURI().split("\\^")[0] : getQueueAttachmentURI();
    }

    /**
     * Stores any value as given, including -1 to mark progress as unset again.
     */
    public void setUploadPercent(float progress) {
        uploadPercent = progress;
    }

    public float getUploadPercent() {
        return uploadPercent;
    }
}
