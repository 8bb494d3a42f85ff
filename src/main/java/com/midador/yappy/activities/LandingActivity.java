/*
 * Shows the landing screen: a version label, a header that opens a fixed web address in a browser,
 * a link to the settings screen, and a messenger button whose visibility comes from stored
 * preferences. SetupButton runs from onCreate, onNewIntent and onResume, so the button is
 * re-evaluated each time those preferences may have changed. When the launching intent carries the
 * showFromPCMessage extra, the messenger preference is switched on and a chain of five onboarding
 * dialogs starts, at most once per process because of a static flag. The dialogs call each other:
 * Next moves forward and Previous moves back.
 */
package com.midador.yappy.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midador.endlessjabber.LayoutUtils;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SDKIntegration.SDKBroadcaster;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.services.ServiceManager;

public class LandingActivity extends Activity {
    /**
     * Static, so it outlives this activity instance and any recreated one within the same process;
     * once set, the onboarding dialogs are not shown again until the process restarts.
     */
    private static boolean shownAbout = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);

		// Must follow setContentView because it looks up the button in the inflated layout.
		SetupButton();

		TextView version = findViewById(R.id.textVersion);
		try {
			// Flag 0 asks for no extra package details since only versionName is read; if the
			// lookup fails the label keeps whatever text the layout gives it.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText("App version: " + pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException ignore) {}

        // setup the header text for linking to the web client
        LinearLayout layoutText = findViewById(R.id.layoutText);
        layoutText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW on a web URI lets the system choose a browser to open it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger-app.example/web"));
                startActivity(browserIntent);
            }
        });

        TextView status = findViewById(R.id.btnViewStatus);
        status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentSetup = new Intent(LandingActivity.this,SetupActivity.class);
				startActivity(intentSetup);
			}
		});

		LayoutUtils.SetupHeaderLogo(this,findViewById(R.id.completeTitle));

		// let the world know we are here in case any SDKs out there care
		SDKBroadcaster.BroadCastUpdateInfo(getApplicationContext());

		// special handling of a PC message
        onNewIntent(getIntent());
	}

    /**
     * Hides the button only when the device is not marked as a tablet and the messenger preference
     * is off; any other combination shows it. The click listener is set again on each call, which
     * is harmless because the new one replaces the old.
     */
    private void SetupButton(){
        Button button = findViewById(R.id.btnMessenger);
        if(!PreferenceStorage.GetIsTablet(this) && !PreferenceStorage.GetEnableMessenger(this))
            button.setVisibility(View.GONE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intentLaunch = new Intent(getBaseContext(), MessengerActivity.class);
                    // CLEAR_TOP removes any activities above an existing MessengerActivity in the
                    // task, and finish() then drops this screen so Back does not return here.
                    intentLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentLaunch);
                    finish();
                }
            });
        }
    }

    /**
     * Android calls this when the running activity receives a new intent, and onCreate calls it
     * with the launching intent, so both paths share one extras check; an intent with no extras
     * does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if(extras == null)
            return;

        // Runs only when the extra is present and the static flag is still false; the flag is set
        // first so a later intent in the same process skips the dialogs. Saving the messenger
        // preference before SetupButton makes the button visible even on a phone.
        if(extras.containsKey("showFromPCMessage") && !shownAbout){
            shownAbout = true;
            PreferenceStorage.SaveEnableMessenger(this,true);
            SetupButton();
            extras.remove("showFromPCMessage");
            ShowDialog1();
        }
    }

    /**
     * On API 18 and later, Next in this first dialog both shows the welcome dialog and opens the
     * notification listener settings, so the welcome dialog is waiting when the user returns; on
     * older versions the chain starts straight at the welcome dialog.
     */
    private void ShowDialog1(){
        // prompt for notification access on API 18 and up
        if (Build.VERSION.SDK_INT >= 18) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Hello");
            builder.setMessage("First, please give Yappy access to notifications on the 'Notification Access' screen we will pop-up after this message. This will allow us to mark you SMS messages as read when you read them from Yappy.")
                   .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           ShowDialog2();
                           Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                           startActivity(intent);
                       }
                   });
            builder.create().show();
        }
        else
            ShowDialog2();
    }

    private void ShowDialog2(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Welcome to Yappy!");
        builder.setMessage("Yappy is a sophisticated app with a lot of features. We'd like to take a few seconds to explain how it works to ensure you can take full advantage of what it has to offer.")
               .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       ShowDialog3();
                   }
               });
        builder.create().show();
    }

    /**
     * Previous builds a fresh copy of the earlier dialog; an AlertDialog dismisses itself when any
     * of its buttons is clicked, so only one dialog of the chain is showing at a time.
     */
    private void ShowDialog3(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sync");
        builder.setMessage("As soon as you send or receive an SMS text message from this phone, it will be synced with Yappy.\n\nYou can view your conversations, reply, and compose from any browser at \nhttps://www.messenger-app.example/web\nor by installing this app on your Android tablet.\n\nDon't worry, you'll receive a welcome email with all of the links.")
               .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       ShowDialog4();
                   }
               })
               .setNeutralButton("Previous", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       ShowDialog2();
                   }
               });
        builder.create().show();
    }

    private void ShowDialog4() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Messaging");
        builder.setMessage("This app can also act like your SMS messenger with one difference, if the person you are trying to message also has Yappy, your message will be sent securely and instantly to their phone via Yappy instead of SMS!\n\nThis feature is on by default and can be disabled from the settings menu.")
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowDialog5();
                    }
                })
                .setNeutralButton("Previous", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowDialog3();
                    }
                });
        builder.create().show();
    }

    /**
     * Last dialog: Done saves the sync-notifications preference only when
     * Utils.isNotificationsEnabled reports true; otherwise that preference is left as it was.
     */
    private void ShowDialog5() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("That's It");
        builder.setMessage("Oh, and one more thing, the initial sync of your contacts and messages can take a little while depending on your network coverage and data speed.\nYou can check sync and other status information by going to the settings screen at any time.\n\nWelcome again and enjoy Yappy!")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Utils.isNotificationsEnabled(getApplicationContext()))
                            PreferenceStorage.SaveSyncNotifications(getApplicationContext(),true);
                    }
                })
                .setNeutralButton("Previous", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowDialog4();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        // Each return to the foreground checks the synchronization services on the main thread and
        // then re-reads the preferences that control the messenger button.
        super.onResume();

        ServiceManager.checkSynchronizationServices(this,false);

        SetupButton();
    }
}
