/*
 * Runs the phone verification step. It shows the number being verified and asks the server on a
 * background thread to send a verification SMS, then runs two timers. The first timer checks
 * recently received messages every 3 seconds for a code; when the server accepts a code, it saves
 * the verified flag. The second timer ticks every second, shows what is left of a 4-minute window
 * and, once it sees that flag, tells the activity the step is complete. When the window runs out,
 * a phone call is offered once and restarts the window; if that window also runs out, a final help
 * dialog appears.
 */
package com.midador.endlessjabber.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midador.endlessjabber.FragmentCompleteListener;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.Preferences;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.SetupTracker;
import com.midador.endlessjabber.library.PhoneVerifier;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.messenger.MessengerFacade;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneVerifyFragment extends Fragment {
    
    /**
     * Kept from onAttach because the countdown task needs it both to read preferences and to post
     * its UI work with runOnUiThread.
     */
    Activity activity;
    /**
     * Set only by the dialog's Yes button. When the window runs out, it decides between offering a
     * call and showing the final failure dialog.
     */
    boolean callRequested = false;

    /**
     * The countdown ticks every second after the window ends, so these flags are set before each
     * dialog is shown to make sure that dialog appears only once.
     */
    boolean hasNotifiedOfCallOption = false;
    boolean hasNotifiedOfCallOptionFail = false;

    /**
     * The SMS checker and the countdown; both stop when the step's view goes away.
     */
    Timer tChecker, countdown;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tChecker.cancel();
        countdown.cancel();
    }

    /////////////////////
    // Called when the fragment is attached; keeps the activity and its completion listener
    /////////////////////
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // An activity that does not implement the listener fails here at attach time with a
        // readable message, instead of later at the first onBack or onComplete call.
        try {
            mCallback = (FragmentCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCompleteListener");
        }
    }

    /////////////////////
    // This ties interaction events to the parent activity
    /////////////////////
    FragmentCompleteListener mCallback;

    /////////////////////
    // onCreateView is what actually loads up your .xml and allow you to use it.  You can access all items by searching by id
    /////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_phoneverify, container, false);
        final Context ctx = view.getContext();

        ImageButton button = view.findViewById(R.id.imageButtonEditPhone);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onBack();
            }
        });

        ((TextView)view.findViewById(R.id.textViewPhone)).setText(SetupTracker.getPhone());

        // then, send the phone to the server
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // wait half a second
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ServerCommunicator cr = new ServerCommunicator(ctx);
                cr.GetPhoneVerificationRequest(SetupTracker.getPhone());
            }
        });

        final TextView viewTime = view.findViewById(R.id.textTime);
        final ProgressBar pb = view.findViewById(R.id.progressBar1);
        // The maximum is the 240000 ms window, so the bar can be fed the elapsed milliseconds
        // directly.
        pb.setMax(240000);

        // create the sms checker that runs alongside the verification timer
        tChecker = new Timer();
        tChecker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                ContentResolver cr = ctx.getContentResolver();
                // Selects rows dated within the last 5000 ms with type 1, ordered by _id. Because
                // the task repeats every 3000 ms, the windows overlap by 2 seconds, so one message
                // can be read on two consecutive runs.
                Cursor c = cr.query(Preferences.SMS_STATUS_URI, new String[]{"date", "_id", "body"}, "date > ? and type = 1",
                        new String[]{ String.valueOf(Calendar.getInstance().getTimeInMillis()-5000) }, "_id");

                if (c != null) {

                    if (c.moveToFirst()) {
                        do {
                            // Every matching message is tried, not just the first one, because a
                            // non-verification message may arrive at the same time.
                            String entireMessage = c.getString(c.getColumnIndex("body"));

                            // try to get the verification code
                            String token = PhoneVerifier.GetCode(entireMessage);

                            if (token != null) {
                                // then we were able to grab the code
                                ServerCommunicator sc = new ServerCommunicator(ctx);
                                // This runs on the Timer's background thread, so the blocking
                                // server call stays off the UI thread. The result reaches the
                                // countdown only through the saved preference.
                                boolean v = sc.VerifyPhoneNumber(token);

                                if (v)
                                {
                                    // first, save our verified status
                                    PreferenceStorage.SavePhoneVerified(ctx, true);

                                    // then we'll need to start a sync
                                    Synchronizer.ScheduleRun();

                                    // then we should also start up the account refresh!
                                    MessengerFacade.RefreshAccounts(ctx);
                                }
                            }
                        } while (c.moveToNext());
                    }

                    c.close();
                }
            }
        }, 0, 3000);
        // end checker

        countdown = new Timer();
        countdown.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Calendar now = Calendar.getInstance();
                // Elapsed time is counted from the start time kept in SetupTracker, not from when
                // the view was created. A recreated view therefore continues the same countdown,
                // and the Yes button restarts it by resetting that time.
                final long elapsed = now.getTimeInMillis() - SetupTracker.getStartTime();

                // Stops at 0 once the window has passed, so the text shows 0:00 while a dialog waits.
                final long remaining = Math.max(0, 240000 - elapsed);

                // For example, elapsed 75500 gives remaining 164500, so mins is 2 and seconds is
                // (164500 - 120000) / 1000 = 44, shown as "2:44". A remaining time of 63000 pads
                // to "1:03".
                final long mins = remaining / 60000;
                final long seconds = (remaining - (1000 * mins * 60)) / 1000;

                // Reads the flag that the SMS checker saves. This is how a successful verification
                // on the checker thread reaches this task within about a second.
                final boolean done = PreferenceStorage.GetPhoneVerified(activity);

                // The text, progress bar, dialogs and listener callback are all touched here, so
                // that work is posted to the UI thread rather than run on the Timer thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        viewTime.setText(String.valueOf(mins) + ":" + ((seconds < 10) ? "0" : "") + String.valueOf(seconds));
                        pb.setProgress((int) elapsed);

                        if (done)
                        {

                            // Once the step is reported complete, both timers are stopped so that
                            // no more ticks or SMS checks run.
                            mCallback.onComplete();
                            countdown.cancel();
                            tChecker.cancel();
                        }

                        if (remaining <= 0 && !callRequested && !hasNotifiedOfCallOption)
                        {
                            hasNotifiedOfCallOption = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Verification Issue");
                            builder.setMessage("Unfortunately we did not receive the verification SMS we were expecting. " +
                                    "Would you like for us to call you instead?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes - call plz
                                    SetupTracker.setStartTime(Calendar.getInstance().getTimeInMillis());
                                    SetupTracker.setWaitingForCall(true);

                                    callRequested = true;

                                    // The call request is sent off the UI thread because the click
                                    // handler runs there.
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            ServerCommunicator sc = new ServerCommunicator(ctx);
                                            sc.GetPhoneVerificationRequestCall(SetupTracker.getPhone());
                                        }
                                    });
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the call returns to the phone entry step; both
                                    // timers are stopped because this step is being left.
                                    mCallback.onBack();
                                    // cancel both timers
                                    countdown.cancel();
                                    tChecker.cancel();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        else if (remaining <= 0 && callRequested && !hasNotifiedOfCallOptionFail)
                        {
                            // This is the second window (the call window) running out, so the
                            // waiting-for-call state is cleared before the final dialog is shown.
                            SetupTracker.setWaitingForCall(false);

                            hasNotifiedOfCallOptionFail = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Verification Issue");
                            builder.setMessage("Unfortunately we did not receive the verification SMS or call we were expecting. Please contact us at" +
                                    " info@contact.example for assistance.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Acknowledging the failure returns to the phone entry step
                                    // and stops both timers, as the No button does.
                                    mCallback.onBack();
                                    // cancel both timers
                                    countdown.cancel();
                                    tChecker.cancel();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }
        }, 0, 1000);

        // start our thread
        t.start();

        return view;
    }
}
