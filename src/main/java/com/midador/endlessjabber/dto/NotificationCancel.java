package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of sms/PostNotificationCancel: the key of a notification that went away and when.
 */
public class NotificationCancel {

    private String Key;
    private long Time;

    public NotificationCancel(String key, long time) {
        Key = key;
        Time = time;
    }

    @JsonProperty("Key")
    public String getKey() {
        return Key;
    }

    @JsonProperty("Time")
    public long getTime() {
        return Time;
    }
}
