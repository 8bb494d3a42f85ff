/*
 * Builds an advanced-settings screen from a layout of SettingsCheckbox rows: onCreateView inflates
 * the layout and looks up each row, onViewStateRestored loads stored values into the toggles and
 * then attaches listeners, onDestroyView detaches those listeners, and onDestroy drops the
 * references. Toggle rows write their new state straight to preference storage. Button-like rows
 * use the same checked-change callback as a click trigger to restart services, disconnect the
 * device, restart verification or send the log file. Because listeners are attached after the
 * stored values are loaded, the listeners set here are not yet present while the rows are being
 * filled in.
 */
package com.midador.yappy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.customComponents.SettingsCheckbox;
import com.midador.endlessjabber.library.AlarmController;
import com.midador.endlessjabber.library.SharedLibraryPreferences;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.yappy.activities.IntroActivity;

import java.io.File;

public class AdvancedFragment extends Fragment{
    /**
     * Row views from the inflated layout, shared by all lifecycle methods. They are assigned in
     * onCreateView, wired in onViewStateRestored, detached in onDestroyView and nulled in
     * onDestroy, so they are only usable between onCreateView and onDestroy.
     */
    SettingsCheckbox logEvents, pingNetwork, restartService, integration, unlink, mmsWarning, wifiWarning, checkReVerify, btnEmailLog, lowMemory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings_advanced, container, false);

        logEvents = rootView.findViewById(R.id.checkLogEvents);
        pingNetwork = rootView.findViewById(R.id.checkPingNetwork);
        lowMemory = rootView.findViewById(R.id.checkLowMemory);
        restartService = rootView.findViewById(R.id.btnRestartService);
        integration = rootView.findViewById(R.id.checkIntegration);
        unlink = rootView.findViewById(R.id.btnUnlink);
        mmsWarning = rootView.findViewById(R.id.checkMMSWarning);
        wifiWarning = rootView.findViewById(R.id.checkWifiWarning);
        checkReVerify = rootView.findViewById(R.id.checkReVerify);
        btnEmailLog = rootView.findViewById(R.id.btnEmailLog);

        return rootView;
    }

    /**
     * Runs after onCreateView, so every row field is already set when stored state is pushed into
     * the rows and handlers are wired.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        logEvents.setChecked(SharedLibraryPreferences.GetLogEvents(getActivity()));
        pingNetwork.setChecked(SharedLibraryPreferences.GetPingNetwork(getActivity()));
        lowMemory.setChecked(PreferenceStorage.GetLowMemory(getActivity()));
        mmsWarning.setChecked(PreferenceStorage.GetShowMMSWarning(getActivity()));
        wifiWarning.setChecked(PreferenceStorage.GetShowWifiWarning(getActivity()));
        integration.setChecked(PreferenceStorage.GetEnableIntegration(getActivity()));

        // This row acts as a button: the checked value is ignored, and every change runs the
        // service check with the true flag and then shows a confirmation toast.
        restartService.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                ServiceManager.checkSynchronizationServices(getActivity(), true);
                Toast.makeText(getActivity(),
                        "Service restarted", Toast.LENGTH_SHORT).show();
            }
        });
        logEvents.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveLogEvents(getActivity(), checked);

            }
        });
        // Saves the new value first and then calls CreateNetworkAlarm on every change, whether the
        // box was turned on or off.
        pingNetwork.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SavePingNetwork(getActivity(), checked);
                AlarmController.CreateNetworkAlarm(getActivity());
            }
        });
        lowMemory.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveLowMemory(getActivity(), checked);

            }
        });
        integration.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveEnableIntegration(getActivity(), checked);
            }
        });
        mmsWarning.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveShowMMSWarning(getActivity(), checked);

            }
        });
        wifiWarning.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveShowWifiWarning(getActivity(), checked);

            }
        });
        // This row acts as a button: any change opens a confirmation dialog. Only the positive
        // button does work; the negative button's empty handler just lets the dialog close.
        unlink.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final SettingsCheckbox compoundButton, boolean checked) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage("By disconnecting your device will stop communicating with Yappy. Your previously sync'd messages will still be available online.")
                        .setPositiveButton("Disconnect device", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Disconnect path: unlink, open IntroActivity with CLEAR_TOP so
                                // that activities above an existing IntroActivity in the task are
                                // removed, finish the host activity, and then end the process with
                                // System.exit(0), in that order.
                                Utils.Unlink(getActivity(), null, false);
                                Intent intent = new Intent(getActivity(), IntroActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                getActivity().finish();
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                builder.setTitle("Disconnect");

                // show() both creates and displays the dialog; nothing further happens until the
                // user picks a button.
                builder.show();

            }
        });

        // On tablets, four rows are set to GONE so they take no layout space: integration, MMS
        // warning, re-verify and low memory. Their listeners are still attached.
        if(PreferenceStorage.GetIsTablet(getActivity())){
            integration.setVisibility(View.GONE);
            mmsWarning.setVisibility(View.GONE);
            checkReVerify.setVisibility(View.GONE);
            lowMemory.setVisibility(View.GONE);
        }

        // The phone-verified flag is cleared before IntroActivity is launched and the host
        // activity is finished. Unlike the disconnect path, the process is not exited.
        checkReVerify.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {

                PreferenceStorage.SavePhoneVerified(getActivity(), false);
                Intent intent = new Intent(getActivity(), IntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });

        btnEmailLog.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {

                // The log is looked up at a fixed path under the external storage root. If no file
                // exists there, a toast is shown and no intent is sent.
                File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.midador.endlessjabber/log.txt");

                if(!file.exists()){
                    Toast.makeText(getActivity(), "No log exists", Toast.LENGTH_SHORT).show();
                    return;
                }

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "support@mail.example" });

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log File");
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(emailIntent);
            }
        });
    }

    /**
     * Detaches every row's listener when the view is torn down, so no handler can fire against a
     * dead view. Any row given a listener in onViewStateRestored needs a matching line here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        logEvents.removeOnCheckChangedListener();
        pingNetwork.removeOnCheckChangedListener();
        restartService.removeOnCheckChangedListener();
        integration.removeOnCheckChangedListener();
        unlink.removeOnCheckChangedListener();
        mmsWarning.removeOnCheckChangedListener();
        wifiWarning.removeOnCheckChangedListener();
        checkReVerify.removeOnCheckChangedListener();
        btnEmailLog.removeOnCheckChangedListener();
        lowMemory.removeOnCheckChangedListener();
    }

    /**
     * Nulls the row references once the fragment itself is destroyed. After this,
     * onViewStateRestored must not run again unless onCreateView has reassigned the fields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        logEvents = null;
        pingNetwork = null;
        restartService = null;
        integration = null;
        unlink = null;
        mmsWarning = null;
        wifiWarning = null;
        checkReVerify = null;
        btnEmailLog = null;
        lowMemory = null;
    }
}
