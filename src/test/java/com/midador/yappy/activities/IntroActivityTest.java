package com.midador.yappy.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midador.stubs.Screen;
import com.midador.yappy.intro.IntroActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void aNewUserStaysInTheWizardOnTheFirstSlide() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.midador.endlessjabber.R.id.fragment_container)
                instanceof IntroActivityFragment);
        assertTrue(Screen.texts(activity).contains(activity.getString(com.midador.endlessjabber.R.string.intro_slide1Text)));
    }
}
