/*
 * Battery reading set once by the constructor; having no setters, it exposes its values only
 * through the annotated getters Jackson serializes.
 */
package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of sms/PostBatteryStatus. Level is between 0 and 1.
 */
public class BatteryStatus {

    private boolean IsCharging;
    private long Time;
    private float Level;

    public BatteryStatus(boolean isCharging, long time, float level) {
        IsCharging = isCharging;
        Time = time;
        Level = level;
    }

    /**
     * Pins the JSON name; Jackson would otherwise derive isCharging from the getter.
     */
    @JsonProperty("IsCharging")
    public boolean getIsCharging() {
        return IsCharging;
    }

    @JsonProperty("Time")
    public long getTime() {
        return Time;
    }

    @JsonProperty("Level")
    public float getLevel() {
        return Level;
    }
}
