/*
 * Binds a sync settings screen of eight custom checkboxes to values in PreferenceStorage.
 * onCreateView only looks the boxes up. onViewStateRestored then loads each stored value into its
 * box and sets which boxes are enabled. Only after that does it attach the listeners that write
 * changes back and, for sync and yap mode, schedule a Synchronizer run. The box fields are shared
 * by every method, so the lifecycle order matters: view created, state restored, view destroyed,
 * fragment destroyed, with onDestroyView calling removeOnCheckChangedListener on each box and
 * onDestroy clearing the fields.
 */
package com.midador.yappy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.customComponents.SettingsCheckbox;
import com.midador.endlessjabber.synchronizers.Synchronizer;

public class SyncFragment extends Fragment {
	/**
	 * The eight boxes are found by id in onCreateView and are set to null in onDestroy. The
	 * notifications box acts as a button that opens system settings and has no stored value of its
	 * own.
	 */
	SettingsCheckbox notifications;
	SettingsCheckbox notificationsEnable;
	SettingsCheckbox sync;
	SettingsCheckbox jabber;
	SettingsCheckbox jabberNotification;
	SettingsCheckbox autoYappy;
	SettingsCheckbox autoYappyHideNotification;
	SettingsCheckbox oldWifi;
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_settings_sync, container, false);
	    notifications = view.findViewById(R.id.btnNotifications);
	    notificationsEnable = view.findViewById(R.id.checkSyncNotifications);
	    sync = view.findViewById(R.id.checkSync);
	    oldWifi = view.findViewById(R.id.checkSyncWifi);
	    jabber = view.findViewById(R.id.checkJabberMode);
	    jabberNotification = view.findViewById(R.id.checkJabberModeNotification);
	    autoYappy = view.findViewById(R.id.checkAutoYapMode);
	    autoYappyHideNotification = view.findViewById(R.id.checkHideYapNotification);
	    
	    return  view;
	  }
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	    // Values are loaded after the super call, so stored preferences replace whatever state the
	    // super call restored into the boxes.
	    sync.setChecked(PreferenceStorage.GetSyncOld(getActivity()));
	    oldWifi.setChecked(PreferenceStorage.GetSyncOldWifiOnly(getActivity()));
	    jabber.setChecked(PreferenceStorage.GetJabberMode(getActivity()));
	    jabberNotification.setChecked(PreferenceStorage.GetJabberModePersistNotifications(getActivity()));
	    autoYappy.setChecked(PreferenceStorage.GetAutoYappyWiFi(getActivity()));
	    autoYappyHideNotification.setChecked(PreferenceStorage.GetAutoYappyHideNotification(getActivity()));
	    // The dependent boxes take the enabled state that their listeners give them on a change.
	    oldWifi.setEnabledB(sync.isChecked());
	    // Enabled only when auto-yap and persistent yap notifications are both checked, the same
	    // rule the two listeners below apply on each change.
	    toggleYapHideNotification();
	    // If notification access is currently off, the stored flag is forced to false before it is
	    // read back, so the box is not shown checked while access is missing.
	    if(!Utils.isNotificationsEnabled(getActivity())) {
	    	PreferenceStorage.SaveSyncNotifications(getActivity(), false);
	    }
	    notificationsEnable.setChecked(PreferenceStorage.GetSyncNotifications(getActivity()));
	    
	    // Notification listener access needs API 18 (Android 4.3); below that, the button that
	    // opens those settings is hidden.
	    if(Build.VERSION.SDK_INT < 18) {
	    	notifications.setVisibility(View.GONE);
	    }
	    
	    // Listeners are attached only after every box has been loaded, so the loading calls above
	    // cannot reach these save handlers. This one ignores isChecked: any toggle opens the
	    // system notification-access screen.
	    notifications.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
					startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));				
			}
		});
	    
	    notificationsEnable.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
				public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
				// Both refusal branches reset the box to unchecked and return before the save, so
				// nothing is written. For example, on API 17, turning the box on only shows this
				// dialog.
				if(Build.VERSION.SDK_INT < 18) {
					// too old
					checkbox.setChecked(false);
			        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setMessage("Your OS is too old, only Android 4.3 (Jellybean)" +
			        		" and above supports notification sync, sorry.")
			               .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                	   return;
			                   }
			               });
			        builder.setTitle("Old OS");
			        builder.show();
			        return;
				} else if(!Utils.isNotificationsEnabled(getActivity())) {
					checkbox.setChecked(false);
			        // Here the OK button opens the notification-access settings, so the user can
			        // grant access and then try the box again.
			        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setMessage("In order to enable notification sync, you must" +
			        		" give Yappy notification access.")
			               .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                	   startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
			                   }
			               });
			        builder.setTitle("Must Enable Notificaiton Access");
			        builder.show();
			        return;
				}
				// Reached only on API 18 or later with access granted, so both checking and
				// unchecking are saved.
				PreferenceStorage.SaveSyncNotifications(getActivity(), isChecked);
			}
		});
	    
		sync.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
					PreferenceStorage.SaveSyncOld(getActivity(), isChecked);
					oldWifi.setEnabledB(isChecked); // wifi checkbox only usable while sync is on
					// schedule a resync when sync changes
			    	Synchronizer.KillThreads();
			    	Synchronizer.ScheduleRun();       		
			}        
		});
		
		oldWifi.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
					PreferenceStorage.SaveSyncOldWifiOnly(getActivity(), isChecked);
			}        
		});
		
		jabber.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
				// Both branches save the new mode and schedule a Synchronizer run; they differ
				// only in the toast text.
				if (isChecked) {
					PreferenceStorage.SaveJabberMode(getActivity(), true);
					Synchronizer.ScheduleRun();
					Toast.makeText(getActivity(), "Turning Yap Mode on",Toast.LENGTH_SHORT).show();
				} else {
		            PreferenceStorage.SaveJabberMode(getActivity(), false);
		            Synchronizer.ScheduleRun();
		            Toast.makeText(getActivity(), "Turning Yap Mode off", Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});
		
		jabberNotification.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
					PreferenceStorage.SaveJabberModePersistNotifications(getActivity(), isChecked);
					// Recomputes the hide-notification box. With auto-yap checked, unchecking this
					// box disables it.
					toggleYapHideNotification();
			}        
		});
		
		autoYappy.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
					PreferenceStorage.SaveAutoYappyWiFi(getActivity(), isChecked);
					// Same recomputation from the other side. With persistent notifications
					// checked, unchecking auto-yap disables the hide box.
					toggleYapHideNotification();
			}        
		});
		
		autoYappyHideNotification.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SettingsCheckbox checkbox, boolean isChecked) {
					PreferenceStorage.SaveAutoYappyHideNotification(getActivity(), isChecked);					
			}        
		});
	}
	
	/**
	 * Worked case: auto-yap on and persistent notifications off gives false, so the hide box is
	 * disabled. Turning persistent notifications on makes both conditions true and enables it.
	 */
	private void toggleYapHideNotification() {
		Boolean enabled = false;

		if(autoYappy.isChecked() && jabberNotification.isChecked()) {
			enabled = true;
		}
		autoYappyHideNotification.setEnabledB(enabled);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();	
		// Called on all eight boxes when the view goes away. onViewStateRestored attaches new
		// listeners for the next view.
		notifications.removeOnCheckChangedListener();
		notificationsEnable.removeOnCheckChangedListener();
		sync.removeOnCheckChangedListener();
		oldWifi.removeOnCheckChangedListener();
		jabber.removeOnCheckChangedListener();
		jabberNotification.removeOnCheckChangedListener();
		autoYappy.removeOnCheckChangedListener();
		autoYappyHideNotification.removeOnCheckChangedListener();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after onDestroyView, so the listeners are already removed when the fragment drops
		// its references to the boxes.
		notifications = null;
		notificationsEnable = null;
		sync = null;
		oldWifi = null;
		jabber = null;
		jabberNotification = null;
		autoYappy = null;
		autoYappyHideNotification = null;
	}
	
}
