/*
 * Holds the per-conversation counters and timestamps that Jackson reads from JSON, and
 * Conversation extends it with participant data. Getters and setters expose each value directly,
 * and isUpdate marks whether the object carries only these fields.
 */
package com.midador.yappy.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConversationUpdate {

    protected int NumberScheduled;
    /**
     * Epoch milliseconds, which Conversation.GetFormattedDateText passes to Date.
     */
    protected long LastMessageTime;
    protected int NumberUnread;
    protected String UniqueIdentifier;
    protected boolean hasYappy;
    protected long LastViewed;
    protected int NumberUnreadSMS;
    /**
     * True unless a subclass constructor resets it; Conversation sets it to false when participant
     * names were present.
     */
    protected boolean isUpdate;

    /**
     * LastMessageTime and HasYappy are unboxed into primitives, so a null for either throws
     * NullPointerException; only LastViewed has a fallback.
     */
    @JsonCreator
    public ConversationUpdate(
            @JsonProperty("NumScheduled") int NumberScheduled,
            @JsonProperty("LastMessageTime") Long LastMessageTime,
            @JsonProperty("NumUnread") int NumberUnread,
            @JsonProperty("PhoneRaw") String UniqueIdentifier,
            @JsonProperty("HasYappy") Boolean HasYappy,
            @JsonProperty("LastViewed") Long LastViewed,
            @JsonProperty("NumUnreadSMS") int NumberUnreadSMS
    ) {
        this.NumberScheduled = NumberScheduled;
        this.LastMessageTime = LastMessageTime;
        this.NumberUnread = NumberUnread;
        this.UniqueIdentifier = UniqueIdentifier;
        this.hasYappy = HasYappy;
        // A missing LastViewed is stored as -1, and getLastViewed then returns that value.
        this.LastViewed = LastViewed == null ? -1 : LastViewed;
        this.NumberUnreadSMS = NumberUnreadSMS;
        isUpdate = true;
    }

    public int getNumberScheduled() {
        return NumberScheduled;
    }

    public void setNumberScheduled(int numberScheduled) {
        NumberScheduled = numberScheduled;
    }

    public long getLastViewed() {
        return LastViewed;
    }

    public void setLastViewed(long lastViewed) {
        LastViewed = lastViewed;
    }

    public int getNumberUnread() {
        return NumberUnread;
    }

    public void setNumberUnread(int numberUnread) {
        NumberUnread = numberUnread;
    }

    public int getNumberUnreadSMS() {
        return NumberUnreadSMS;
    }

    public void setNumberUnreadSMS(int numberUnreadSMS) {
        NumberUnreadSMS = numberUnreadSMS;
    }

    public String getUniqueIdentifier() {
        return UniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        UniqueIdentifier = uniqueIdentifier;
    }

    public boolean getHasYappy() {
        return hasYappy;
    }

    public void setHasYappy(boolean hasYappy) {
        this.hasYappy = hasYappy;
    }

    /**
     * No setter exists, so the flag is fixed once construction finishes.
     */
    public boolean getIsUpdate() {
        return isUpdate;
    }

    public long getLastMessageTime() {
        return LastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        LastMessageTime = lastMessageTime;
    }
}
