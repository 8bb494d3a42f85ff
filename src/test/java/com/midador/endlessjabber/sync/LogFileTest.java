/*
 * Checks that sync runs write log lines to log.txt under the app's folder in external storage only
 * once SaveLogEvents has turned logging on. A first run with logging off must leave no file; an
 * SMS stored after logging is turned on starts a run whose entry and exit lines must then appear.
 */
package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the sync's log lines go to the log file while 'log events' is on, and only then. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest {
    @Test
    public void syncRunsWriteTheLogOnlyWhileLogEventsIsOn() throws Exception {
        TestHost.start();
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.midador.endlessjabber/log.txt");
        SyncHost.register("ann@example.com");
        ServiceManager.checkSynchronizationServices(app(), false);
        // Waiting for the contact sync date to move off -1 makes sure the first run got that far
        // before the file is checked for absence.
        waitFor("the first run", 20, () -> Synchronizer.loadedData && PreferenceStorage.GetLastContactSyncDate(app()) != -1);
        assertFalse(log.exists());

        PreferenceStorage.SaveLogEvents(app(), true);
        SyncHost.putSms("+15550001111", "one", 1, System.currentTimeMillis(), false);
        waitFor("the log", 20, () -> log.exists() && text(log).contains("|SmsSynchronizer| Exit SmsSynchronizer"));
        // The pattern allows earlier lines before the entry line, which is 'D|', a 12-hour time
        // with AM or PM, the synchronizer tag and the message; (?s) lets .* span line breaks.
        assertTrue(text(log).matches("(?s)(.*\n)?D\\|\\d\\d:\\d\\d:\\d\\d [AP]M\\|SmsSynchronizer\\| Entered SmsSynchronizer, running forward\n.*"));
    }

    /**
     * Returns the empty string when the read fails, so a waitFor condition keeps polling instead
     * of throwing while the file is still being written.
     */
    static String text(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
