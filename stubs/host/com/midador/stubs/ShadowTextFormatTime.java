/*
 * Stand-in for the device's clock as android.text.format.Time reads it. Under Robolectric the
 * framework's classes see a paused clock that starts in 1970, while the app's own code sees the
 * real one; on a device both are the same clock. Time.setToNow here reads the real clock.
 */
package com.midador.stubs;

import android.text.format.Time;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Time.class)
public class ShadowTextFormatTime {
    @RealObject
    private Time time;

    @Implementation
    protected void setToNow() {
        time.set(System.currentTimeMillis());
    }
}
