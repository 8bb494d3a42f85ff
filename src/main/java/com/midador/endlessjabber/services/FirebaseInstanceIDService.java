package com.midador.endlessjabber.services;

import android.content.Context;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.SetupTracker;
import com.midador.endlessjabber.library.YappyLogger;

/**
 * Registers this device with the server under its Firebase push token. A plain class, not a
 * Service: callers create it with new and run it off the main thread, because fetching the token
 * blocks. Everything goes through the application context.
 */
public class FirebaseInstanceIDService {
    private static final String TAG = "FirebaseInstanceIDService";

    public FirebaseInstanceIDService() {
    }

    /**
     * Full registration, run from the setup screen: push token, RegisterToken, API token, push id.
     * Blocks. On success Token, APIToken, registration_id and GCMTokenSent are all set.
     */
    public void onTokenRefresh() {
        Context ctx = EJApp.getAppContext();

        String pushToken = GetPushToken(ctx);
        if (pushToken == null) {
            YappyLogger.i(TAG, "No push token available, registration skipped");
            return;
        }

        PreferenceStorage.storeRegistrationId(ctx, pushToken);
        PreferenceStorage.SaveGCMToken(ctx, pushToken);

        int appVersion = PreferenceStorage.getAppVersion(ctx);
        ServerCommunicator sc = new ServerCommunicator(ctx);

        // The push token also serves as the device's login token.
        if (!sc.RegisterToken(pushToken, pushToken, PreferenceStorage.GetEmail(ctx), SetupTracker.getPhone(),
                appVersion, Build.MODEL, PreferenceStorage.GetIsTablet(ctx))) {
            YappyLogger.i(TAG, "Token registration refused");
            return;
        }
        PreferenceStorage.SaveToken(ctx, pushToken);

        PreferenceStorage.SaveAPIToken(ctx, sc.GetAPIToken(pushToken));
        if (PreferenceStorage.GetAPIToken(ctx) == null) {
            YappyLogger.i(TAG, "No API token received");
            return;
        }

        PreferenceStorage.SaveGCMTokenSent(ctx, sc.RegisterGoogleCloudMessagingID(pushToken, appVersion));
    }

    /**
     * True when no push id is stored (or the app was upgraded since), when it was never sent to
     * the server, or when Firebase now holds a different token. Does not block.
     */
    public boolean NeedsUpdate() {
        Context ctx = EJApp.getAppContext();
        String regId = PreferenceStorage.getRegistrationId(ctx);

        if (regId.length() == 0 || !PreferenceStorage.GetGCMTokenSent(ctx))
            return true;

        try {
            // Only the cached token; null while Firebase is still fetching one.
            String current = FirebaseInstanceId.getInstance().getToken();
            return current != null && !current.equals(regId);
        } catch (Exception e) {
            YappyLogger.e(TAG, "Could not read the push token", e);
        }

        return false;
    }

    /**
     * Fetches the push token, stores it and sends it to the server with RegisterGCMDeviceWithVersion.
     * Without force this happens only when NeedsUpdate is true. Blocks.
     */
    public void UpdateIfNeeded(boolean force) {
        if (!force && !NeedsUpdate())
            return;

        Context ctx = EJApp.getAppContext();

        String pushToken = GetPushToken(ctx);
        if (pushToken == null)
            return;

        PreferenceStorage.storeRegistrationId(ctx, pushToken);
        PreferenceStorage.SaveGCMToken(ctx, pushToken);

        boolean sent = new ServerCommunicator(ctx).RegisterGoogleCloudMessagingID(pushToken, PreferenceStorage.getAppVersion(ctx));
        PreferenceStorage.SaveGCMTokenSent(ctx, sent);

        YappyLogger.i(TAG, "Push token " + (sent ? "sent" : "not sent") + " to server");
    }

    /**
     * Blocking fetch of the FCM token for this app's sender id. Null on failure (an IOException
     * from Firebase, or Firebase not set up).
     */
    private String GetPushToken(Context ctx) {
        try {
            String senderId = ctx.getString(R.string.gcm_defaultSenderId);
            return FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
        } catch (Exception e) {
            YappyLogger.e(TAG, "Push token fetch failed", e);
        }

        return null;
    }
}
