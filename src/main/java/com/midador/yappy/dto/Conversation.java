/*
 * Models one conversation on top of the counters and timestamps held by ConversationUpdate, either
 * in full with participants or as a bare update. The constructor zips the parallel Names, Avatars,
 * PhonesParsed and PhonesRaw arrays into Participant objects, and the array getters rebuild those
 * arrays from the participants. Display strings for names, numbers and the last message time are
 * computed on first use and cached in fields. setParticipants and clear drop the name and number
 * caches, while the date cache is keyed on LastMessageTime.
 */
package com.midador.yappy.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midador.endlessjabber.library.RandomGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Conversation extends ConversationUpdate {

    /**
     * Null when the object was built as an update with no Names in the JSON, and every array
     * getter then returns null.
     */
    private Participant[] participants;
    private long uniqueRowID;

    /*
     * Formatted Start
     * The below variables are being formatted for display
     */
    private String FormattedDate;
    /**
     * The LastMessageTime value that FormattedDate was built for; when the two differ,
     * GetFormattedDateText rebuilds it.
     */
    private long FormattedTextAsOf;
    private String FormattedNumbers;
    private String FormattedNames;
    /*
     * Formatted End
     */

    @JsonCreator
    public Conversation(
            @JsonProperty("NumScheduled") int NumberScheduled,
            @JsonProperty("LastMessageTime") Long LastMessageTime,
            @JsonProperty("NumUnread") int NumberUnread,
            @JsonProperty("PhoneRaw") String UniqueIdentifier,
            @JsonProperty("HasYappy") Boolean HasYappy,
            @JsonProperty("Avatars") String[] Avatars,
            @JsonProperty("Names") String[] Names,
            @JsonProperty("PhonesParsed") String[] PhonesParsed,
            @JsonProperty("PhonesRaw") String[] PhonesRaw,
            @JsonProperty("LastViewed") Long LastViewed,
            @JsonProperty("NumUnreadSMS") int NumberUnreadSMS
    ) {
        super(NumberScheduled, LastMessageTime, NumberUnread, UniqueIdentifier, HasYappy, LastViewed, NumberUnreadSMS);
        // Without Names the JSON carries only the counters, so the object is flagged as an update
        // and neither participants nor a row ID are set.
        if(Names == null) {
            isUpdate = true;
            return;
        }
        isUpdate = false;
        participants = new Participant[Names.length];
        // Loop through all of the participants, and group them together.
        for(int i=0;i<Names.length;i++) {
            Participant part = new Participant();
            part.setName(Names[i]);
            part.setAvatar(Avatars[i]);
            part.setPhoneParsed(PhonesParsed[i]);
            if(PhonesRaw != null) {
                part.setPhoneRaw(PhonesRaw[i]);
            }
            participants[i] = part;
        }
        // The row ID comes from RandomGenerator rather than from the JSON, so it is not derived
        // from the conversation data.
        uniqueRowID = RandomGenerator.randInt(0, Integer.MAX_VALUE - 1);
    }

    public Participant[] getParticipants() {
        return participants;
    }

    public void setParticipants(Participant[] participants) {
        this.participants = participants;
        // Drops the cached strings so the next getFormattedNames or getFormattedNumbers call
        // rebuilds them from the new participants.
        FormattedNames = null;
        FormattedNumbers = null;
    }

    /**
     * Joins participant names with ", " on the first call, so Ann and Bo give "Ann, Bo"; null
     * participants caches an empty string.
     */
    public String getFormattedNames() {
        if(FormattedNames == null) {
            StringBuilder sb = new StringBuilder();
            if(participants != null) {
                for (Participant participant : participants) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(participant.getName());
                }
            }
            FormattedNames = sb.toString();
        }
        return FormattedNames;
    }

    /**
     * Performs the same join as getFormattedNames over the parsed phone numbers and caches the
     * result in FormattedNumbers.
     */
    public String getFormattedNumbers() {
        if(FormattedNumbers == null) {
            StringBuilder sb = new StringBuilder();
            if(participants != null) {
                for (Participant participant : participants) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(participant.getPhoneParsed());
                }
            }
            FormattedNumbers = sb.toString();
        }
        return FormattedNumbers;
    }

    public long getUniqueRowID() {
        return uniqueRowID;
    }

    public void setUniqueRowID(long uniqueRowID) {
        this.uniqueRowID = uniqueRowID;
    }

    public CharSequence GetFormattedDateText() {
        if(LastMessageTime != FormattedTextAsOf) {
            Date ThisDate = new Date(LastMessageTime);
            Date Today = new Date();

            // Compares the locale's short date strings for the message time and for now; equal
            // strings mean the same calendar day, which is shown as a short time instead.
            if (DateFormat.getDateInstance(DateFormat.SHORT).format(ThisDate).compareTo(DateFormat.getDateInstance(DateFormat.SHORT).format(Today)) != 0) {
                // Not today
                // Show the date without the year
                SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
                // Strips each run of y, together with the non-letters around it, from the locale
                // pattern, so "M/d/yy" becomes "M/d" and "dd.MM.yy" becomes "dd.MM".
                dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
                FormattedDate = dateFormat.format(ThisDate);
            } else {
                // Show clock
                FormattedDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(ThisDate);
            }
            FormattedTextAsOf = LastMessageTime;
        }
        return FormattedDate;
    }
    /**
     * Clear out any cached values
     */
    public void clear() {
        FormattedNumbers = null;
        FormattedNames = null;
    }

    public String[] getAvatars() {
        if(participants != null) {
            String[] ret = new String[participants.length];
            for(int i=0;i<participants.length;i++) {
                ret[i] = participants[i].getAvatar();
            }
            return ret;
        }
        return null;
    }

    public String[] getNames() {
        if(participants != null) {
            String[] ret = new String[participants.length];
            for(int i=0;i<participants.length;i++) {
                ret[i] = participants[i].getName();
            }
            return ret;
        }
        return null;
    }

    public String[] getPhonesParsed() {
        if(participants != null) {
            String[] ret = new String[participants.length];
            for(int i=0;i<participants.length;i++) {
                ret[i] = participants[i].getPhoneParsed();
            }
            return ret;
        }
        return null;
    }

    /**
     * Returns the value read from the "PhoneRaw" JSON key, which the parent class stores as
     * UniqueIdentifier.
     */
    public String getPhoneRaw() {
        return UniqueIdentifier;
    }

    public String[] getPhonesRaw() {
        if(participants != null) {
            String[] ret = new String[participants.length];
            for(int i=0;i<participants.length;i++) {
                ret[i] = participants[i].getPhoneRaw();
            }
            return ret;
        }
        return null;
    }
}
