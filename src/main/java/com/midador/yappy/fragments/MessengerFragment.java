/*
 * Shows messenger settings as SettingsCheckbox rows, using the same lifecycle order: inflate and
 * look up the rows, set their enabled state and stored values, attach listeners, then detach the
 * listeners and null the fields on teardown. Each listener saves its row's value to preference
 * storage. The messenger toggle acts as a master switch. Turning it on refreshes accounts and the
 * conversation list, and turning it off clears the notification. In both cases the six other rows
 * are then enabled or disabled to match. On tablets the master row is hidden and the dependent
 * rows start out enabled.
 */
package com.midador.yappy.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.customComponents.SettingsCheckbox;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.NotificationManager;

public class MessengerFragment extends Fragment{
    /**
     * messenger is the master toggle and the other rows depend on it. All fields are valid only
     * between onCreateView and onDestroy.
     */
    SettingsCheckbox notifications, notificationsSound, notificationsVibrate, notificationsYappyOnly, backgroundSync, messenger, yapMessage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings_messenger, container, false);

        notifications = rootView.findViewById(R.id.checkNotifications);
        notificationsSound = rootView.findViewById(R.id.checkNotificationsSound);
        notificationsVibrate = rootView.findViewById(R.id.checkNotificationsVibrate);
        notificationsYappyOnly = rootView.findViewById(R.id.checkNotificationsYappyOnly);
        backgroundSync = rootView.findViewById(R.id.checkBackgroundSync);
        messenger = rootView.findViewById(R.id.checkMessenger);
        yapMessage = rootView.findViewById(R.id.checkNotificationsYapMessage);

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Tablets hide the master toggle, and the checks below then treat the dependent rows as
        // enabled.
        if(PreferenceStorage.GetIsTablet(getActivity())){
            messenger.setVisibility(View.GONE);
        }

        // A dependent row starts enabled when the device is a tablet or the messenger is enabled.
        // For example, a phone with the messenger off gives false || false, so the row is
        // disabled.
        notifications.setEnabledB(PreferenceStorage.GetIsTablet(getActivity()) ||PreferenceStorage.GetEnableMessenger(getActivity()));
        notificationsSound.setEnabledB(PreferenceStorage.GetIsTablet(getActivity()) || PreferenceStorage.GetEnableMessenger(getActivity()));
        notificationsVibrate.setEnabledB(PreferenceStorage.GetIsTablet(getActivity()) ||PreferenceStorage.GetEnableMessenger(getActivity()));
        notificationsYappyOnly.setEnabledB(PreferenceStorage.GetIsTablet(getActivity()) ||PreferenceStorage.GetEnableMessenger(getActivity()));
        backgroundSync.setEnabledB(PreferenceStorage.GetIsTablet(getActivity()) ||PreferenceStorage.GetEnableMessenger(getActivity()));

        // Values are loaded after the enabled state and independently of it, so a disabled row
        // still shows its stored value.
        notifications.setChecked(PreferenceStorage.GetMessengerDisplayNotifications(getActivity()));
        notificationsSound.setChecked(PreferenceStorage.GetMessengerPlayNotificationSound(getActivity()));
        notificationsVibrate.setChecked(PreferenceStorage.GetMessengerNotificationVibrate(getActivity()));
        notificationsYappyOnly.setChecked(PreferenceStorage.GetMessengerYappyNotificationOnly(getActivity()));
        backgroundSync.setChecked(PreferenceStorage.GetMessengerAutoSync(getActivity()));
        messenger.setChecked(PreferenceStorage.GetEnableMessenger(getActivity()));
        yapMessage.setChecked(PreferenceStorage.GetYapMessageDefault(getActivity()));

        yapMessage.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveYapMessageDefault(getActivity(), checked);

            }
        });
        // Saves the value, then enables notificationsSound and notificationsYappyOnly only while
        // notifications are on. notificationsVibrate is left unchanged.
        notifications.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveMessengerDisplayNotifications(getActivity(), checked);

                notificationsSound.setEnabledB(checked);
                notificationsYappyOnly.setEnabledB(checked);
            }
        });
        notificationsSound.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveMessengerPlayNotificationSound(getActivity(), checked);

            }
        });
        notificationsVibrate.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveMessengerNotificationVibrate(getActivity(), checked);

            }
        });
        notificationsYappyOnly.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveMessengerYappyNotificationOnly(getActivity(), checked);

            }
        });
        backgroundSync.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveMessengerAutoSync(getActivity(), checked);

            }
        });
        // Saves the value first, then either refreshes accounts and the conversation list (on) or
        // clears the notification (off). Afterwards all six dependent rows follow checked, which
        // overrides any enabled state set earlier by the notifications toggle.
        messenger.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SettingsCheckbox compoundButton, boolean checked) {
                PreferenceStorage.SaveEnableMessenger(getActivity(), checked);

                if(checked){
                    MessengerFacade.RefreshAccounts(getActivity());
                    MessengerFacade.RefreshConversationList();

                }else{
                    NotificationManager.ClearNotification();
                }
                notifications.setEnabledB(checked);
                notificationsSound.setEnabledB(checked);
                notificationsVibrate.setEnabledB(checked);
                notificationsYappyOnly.setEnabledB(checked);
                backgroundSync.setEnabledB(checked);
                yapMessage.setEnabledB(checked);
            }
        });
    }



    /**
     * Detaches the seven listeners attached in onViewStateRestored. The views stay referenced
     * until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        notifications.removeOnCheckChangedListener();
        notificationsSound.removeOnCheckChangedListener();
        notificationsVibrate.removeOnCheckChangedListener();
        notificationsYappyOnly.removeOnCheckChangedListener();
        backgroundSync.removeOnCheckChangedListener();
        messenger.removeOnCheckChangedListener();
        yapMessage.removeOnCheckChangedListener();
    }

    /**
     * Nulls every row reference. After this, the fields can only be used again once onCreateView
     * has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        messenger = null;
        notifications = null;
        notificationsSound = null;
        notificationsVibrate = null;
        notificationsYappyOnly = null;
        backgroundSync = null;
        yapMessage = null;
    }
}
