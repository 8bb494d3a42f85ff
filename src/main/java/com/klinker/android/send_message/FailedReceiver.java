package com.klinker.android.send_message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.klinker.android.logger.Log;

/**
 * Broadcast Listener for the failed part of the send. It only logs the failure.
 */

public class FailedReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs the failure. The intent and its extras are never read, and nothing is retried.
        Log.v("failed_receiver", "Message Failed to send.");
    }
}
