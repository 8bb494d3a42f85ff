package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A notification posted on the phone, as sent to sms/PostNotification. Key is the system's
 * notification key, App the posting package, Time the post time in ms and Actions the titles of
 * the notification's actions in order (their index is what EXECUTENOTIFICATION sends back).
 */
public class Notification {

    private String Key;
    private String App;
    private String Title;
    private String Text;
    private long Time;
    private String[] Actions;

    public Notification() {

    }

    @JsonProperty("Key")
    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    @JsonProperty("App")
    public String getApp() {
        return App;
    }

    public void setApp(String app) {
        App = app;
    }

    @JsonProperty("Title")
    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    @JsonProperty("Text")
    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    @JsonProperty("Time")
    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    @JsonProperty("Actions")
    public String[] getActions() {
        return Actions;
    }

    public void setActions(String[] actions) {
        Actions = actions;
    }
}
