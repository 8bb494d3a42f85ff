/*
 * Server's startup answer, built by Jackson through the empty constructor and setters; properties
 * absent from the JSON keep Java defaults of false, 0 or null.
 */
package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of sms/GetStartupData. The message times are -1 when the server has none; Locale and
 * ReadStatuses may be null.
 */
public class StartupData {

    private boolean IsPro;
    private long LastMessageTime;
    private long FirstMessageTime;
    /**
     * Synchronizer treats a null here as a locale mismatch and posts the device's own.
     */
    private String Locale;
    /**
     * Compared with the device's SDK level on load; any difference makes the phone post its
     * current level.
     */
    private int OSVersion;
    private ReadStatus[] ReadStatuses;

    public StartupData() {

    }

    @JsonProperty("IsPro")
    public boolean getIsPro() {
        return IsPro;
    }

    public void setIsPro(boolean isPro) {
        IsPro = isPro;
    }

    @JsonProperty("LastMessageTime")
    public long getLastMessageTime() {
        return LastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        LastMessageTime = lastMessageTime;
    }

    @JsonProperty("FirstMessageTime")
    public long getFirstMessageTime() {
        return FirstMessageTime;
    }

    public void setFirstMessageTime(long firstMessageTime) {
        FirstMessageTime = firstMessageTime;
    }

    @JsonProperty("Locale")
    public String getLocale() {
        return Locale;
    }

    public void setLocale(String locale) {
        Locale = locale;
    }

    @JsonProperty("OSVersion")
    public int getOSVersion() {
        return OSVersion;
    }

    /**
     * The parameter shadows the field, so this is needed, or the value would be assigned to the
     * parameter itself.
     */
    public void setOSVersion(int OSVersion) {
        this.OSVersion = OSVersion;
    }

    @JsonProperty("ReadStatuses")
    public ReadStatus[] getReadStatuses() {
        return ReadStatuses;
    }

    public void setReadStatuses(ReadStatus[] readStatuses) {
        ReadStatuses = readStatuses;
    }
}
