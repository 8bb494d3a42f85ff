/*
 * Watches phone call state so an incoming call can finish phone verification and so call events
 * can be posted to the server as notifications. The first broadcast registers a listener with the
 * telephony service, and from then on all the work happens in that listener's state callbacks. On
 * each state change, a ringing call may first verify the number during setup. Then, if
 * call-notification syncing is enabled, the listener posts a ringing or call-ended notice. Each
 * server request runs on its own new thread.
 */
package com.midador.endlessjabber.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.SetupTracker;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.messenger.MessengerFacade;

public class CallReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by all receiver instances; once set, later broadcasts skip
     * registration and do not add another listener.
     */
    static CallStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(phoneListener == null){
            phoneListener = new CallStateListener();

            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {

            // Verification is checked before the notification preference, so it still happens when
            // call syncing is off; it needs a non-tablet, unverified phone, a ringing state and
            // setup waiting for a call.
            if(!PreferenceStorage.GetIsTablet(EJApp.getAppContext())  && !PreferenceStorage.GetPhoneVerified(EJApp.getAppContext()) && state == TelephonyManager.CALL_STATE_RINGING && SetupTracker.isWaitingForCall()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Only a true result from the server marks the phone verified, schedules a
                        // sync and refreshes accounts; a false result leaves everything unchanged.
                        if(new ServerCommunicator(EJApp.getAppContext()).VerifyPhoneNumberCall(incomingNumber)) {
                            PreferenceStorage.SavePhoneVerified(EJApp.getAppContext(), true);
                            Synchronizer.ScheduleRun();
                            MessengerFacade.RefreshAccounts(EJApp.getAppContext());
                        }
                    }
                }).start();
            }

            if(!PreferenceStorage.GetSyncNotifications(EJApp.getAppContext())){
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // A ringing state with a null number posts nothing.
                    if (incomingNumber != null) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                new ServerCommunicator(EJApp.getAppContext()).PostCallNotification(incomingNumber, System.currentTimeMillis());
                            }
                        }).start();
                    }
                    break;
                // Answering a call and returning to idle both post the same call-off notice,
                // stamped with the current time in milliseconds.
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new ServerCommunicator(EJApp.getAppContext()).PostCallOffNotification(System.currentTimeMillis());
                        }
                    }).start();
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
