/*
 * Part of the start (not a test): opens the launcher activity as the device's launcher does and
 * prints its screen.
 */
package com.midador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.midador.yappy.activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    static Activity launch() {
        DeviceHost.boot();
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void show() {
        System.out.println(Screen.describe(launch()));
    }
}
