/*
 * The device's part that Robolectric leaves out, for the start and the tests: a phone (it has
 * telephony, with a US SIM), the providers a device starts with the app (Firebase's init provider from the
 * manifest) and the device's own stores (stand-ins in this folder).
 */
package com.midador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeviceHost {
    public static void boot() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a device's spinner selects on layout
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.midador.endlessjabber.firebaseinitprovider");
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        Robolectric.setupContentProvider(MmsSmsStore.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
        Robolectric.setupContentProvider(CarriersStore.class, "telephony");
    }
}
