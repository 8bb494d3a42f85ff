package com.midador.endlessjabber.services;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Yap mode switches by push. In a class of its own: JABBERON restarts the sync services, which
 * the app registers once per process, and a test process holds one application per test.
 */
@RunWith(RobolectricTestRunner.class)
public class YapModePushTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        registerPhone();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    @Test
    public void yapModeIsSwitchedOnAndOffByPush() throws Exception {
        push("72|JABBERON");
        assertTrue(PreferenceStorage.GetJabberMode(app()));
        push("73|JABBEROFF");
        assertFalse(PreferenceStorage.GetJabberMode(app()));
    }
}
