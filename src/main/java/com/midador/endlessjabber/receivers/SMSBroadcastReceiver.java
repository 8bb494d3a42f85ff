/*
 * Completes phone verification from an incoming SMS that carries a code. While the phone is
 * unverified, each SMS_RECEIVED broadcast is processed. The raw PDUs are turned into messages, and
 * a code is pulled from the first message body. If a code is found, a background thread sends it
 * to the server. When the server accepts it, the phone is marked verified, a sync is scheduled and
 * the accounts are refreshed.
 */
package com.midador.endlessjabber.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.library.PhoneVerifier;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.messenger.MessengerFacade;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Once verification has succeeded, every later SMS broadcast is skipped here.
        if(!PreferenceStorage.GetPhoneVerified(context)) {

            if (intent.getAction().equals(SMS_RECEIVED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // Each PDU is one raw part of a message; a missing "pdus" extra throws
                        // inside the try block and ends handling without effect.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        final SmsMessage[] messages = new SmsMessage[pdus.length];
                        for (int i = 0; i < pdus.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }
                        if (messages.length > 0) {
                            // Only the first part's body is searched, and a null code means no
                            // verification attempt is made.
                            final String code = PhoneVerifier.GetCode(messages[0].getMessageBody());
                            if(code != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The server request runs off the broadcast thread and
                                        // uses the captured context after onReceive has returned.
                                        ServerCommunicator coms = new ServerCommunicator(context);
                                        if (coms.VerifyPhoneNumber(code)) {
                                            PreferenceStorage.SavePhoneVerified(context, true);
                                            Synchronizer.ScheduleRun();
                                            MessengerFacade.RefreshAccounts(context);
                                        }
                                    }
                                }).start();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
