/*
 * Checks that a registered device with the messenger preference switched off is turned away: once
 * built, the messenger activity starts the landing activity and finishes itself.
 */
package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.yappy.activities.MessengerHost.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J26 on a phone with the messenger off: the messenger sends the user to the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class MessengerOffTest {
    @Before
    public void setUp() throws Exception {
        register(TestHost.start(), "15551230000");
        // This has to come after register, which saves the messenger as enabled; with the two
        // lines swapped, the flag would end up on.
        PreferenceStorage.SaveEnableMessenger(app(), false);
    }

    @Test
    public void sendsThePhoneToLanding() {
        // Granted before the activity is built, as MessengerHost.open does.
        shadowOf(app()).grantPermissions(SetupWizardTest.PERMISSIONS);
        MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class).setup().get();

        // getNextStartedActivity returns the first intent the activity started; if nothing was
        // started it is null, and the next line throws instead of failing an assertion.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
