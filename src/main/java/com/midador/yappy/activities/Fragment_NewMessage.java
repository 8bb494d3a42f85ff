/*
 * Lets the user type a phone number and a message and send it from the selected account, while a
 * bar at the top reports lost and restored connectivity. The send button checks the inputs in
 * order and stops at the first failure with a toast. A valid message is posted to the server on a
 * new thread, while the form clears and the activity is told through AfterNewMessage. The fragment
 * listens to ConnectivityMonitor from view creation to view destruction and redraws the bar on
 * resume.
 */
package com.midador.yappy.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midador.endlessjabber.R;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.receivers.IConnectivityListener;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.utilities.ServerCommunicator;

public class Fragment_NewMessage extends Fragment implements
        IConnectivityListener {

    EditText phoneToSend;
    EditText message;
    View layout;
    Handler myHandler = new Handler(Looper.getMainLooper());
    Runnable hide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConnectivityMonitor.Subscribe(this);

        layout = inflater.inflate(R.layout.fragment_yappy_newmessage, container, false);

        message = layout.findViewById(R.id.msgBox);
        phoneToSend = layout.findViewById(R.id.SendTo);

        ImageButton send = layout.findViewById(R.id.btnSend);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: missing number, empty message, message of only
                // whitespace, no selected account; only the first failure is shown.
                if (phoneToSend.getText().length() == 0)
                    Toast.makeText(getActivity(), "You must provide a phone # to send message to!", Toast.LENGTH_SHORT).show();
                else if (message.getText().length() == 0)
                    Toast.makeText(getActivity(), "You must provide a message to send!", Toast.LENGTH_SHORT).show();
                else if (message.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), "You must provide a message to send!", Toast.LENGTH_SHORT).show();
                } else if (AccountAdapter.getInstance().GetSelectedAccount() == null) {
                    Toast.makeText(getActivity(), "You must select an account to send from!", Toast.LENGTH_SHORT).show();
                } else {
                    // The message is trimmed before sending, so "  hi " becomes "hi", while the
                    // number is sent as typed.
                    final String messageToSend = message.getText().toString().trim();
                    // The values are read on the main thread and captured as finals, so the
                    // background thread does not touch the views.
                    final String deviceID = AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier();
                    final String contact = phoneToSend.getText().toString();

                        /* message sent to server for processing */
                    new Thread(new Runnable() {
                        // The post runs off the main thread. Its outcome is not reported back.
                        public void run() {
                            ServerCommunicator serverCommunicator = new ServerCommunicator();
                            serverCommunicator.PostMessage(deviceID, contact, messageToSend, false);
                        }
                    }).start();

                    // The number field is kept, so another message can go to the same contact; the
                    // toast does not wait for the post to finish.
                    message.setText("");
                    message.requestFocus();
                    Toast.makeText(getActivity(), "Text on it's way!", Toast.LENGTH_SHORT).show();

                    ((MessengerActivity) getActivity()).AfterNewMessage();
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the bar from the monitor's current state each time the fragment resumes.
        UpdateConnectionStatus(ConnectivityMonitor.isConnected);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ConnectivityMonitor.UnSubscribe(this);
        // The hide task holds this view's bar; the next view makes its own.
        hide = null;
    }

    @Override
    public void ConnectivityChanged(Boolean isConnected) {
        UpdateConnectionStatus(isConnected);
    }

    public void UpdateConnectionStatus(Boolean isConnected) {

        final RelativeLayout bar = layout.findViewById(R.id.ConnectionNotification);
        final TextView barText = layout.findViewById(R.id.ConnectionText);

        if (!isConnected) {
            bar.setVisibility(View.VISIBLE);
            // 30 dp in pixels for this display, for example 90 px at a density of 3.0.
            bar.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
            bar.setBackgroundColor(Color.parseColor("#F44336"));
            barText.setText("No Internet Connection");
            // Going offline cancels any pending hide, so the offline bar stays.
            if (hide != null)
                myHandler.removeCallbacks(hide);
        } else {
            // The connected message only replaces a visible bar; when the bar is already gone
            // nothing changes.
            if (bar.getVisibility() == View.VISIBLE) {
                bar.setBackgroundColor(Color.parseColor("#2196F3"));
                barText.setText("Connected");
                // One runnable per view is reused, so removeCallbacks can cancel it by identity.
                if (hide == null) {
                    hide = new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    };
                }

                // The connected message stays for 2000 ms before GONE takes the bar out of the
                // layout.
                myHandler.postDelayed(hide, 2000);
            }
        }
    }
}
