/*
 * Runs first-run onboarding and sends an already registered user straight on to the messenger or
 * landing screen. onCreate and onResume first check stored preferences through MoveOnIfRequired;
 * only when the user is not fully set up does the activity show a step fragment in
 * fragment_container. Fragments report through the FragmentCompleteListener callbacks: onComplete
 * swaps in the next fragment with a slide animation and advances step, while onBack and the system
 * back button walk backward. Leaving the intro also requests a batch of runtime permissions, and
 * any denial shows a dialog that closes the activity. step is the only wizard state kept across
 * recreation.
 */
package com.midador.yappy.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.FragmentCompleteListener;
import com.midador.endlessjabber.LayoutUtils;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.activities.MainFragment;
import com.midador.endlessjabber.activities.PhoneSetupFragment;
import com.midador.endlessjabber.activities.PhoneVerifyFragment;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.yappy.intro.IntroActivityFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Setup wizard whose current step is kept in the field step: 0 shows IntroActivityFragment, 1 MainFragment, 2
 * PhoneSetupFragment and 3 PhoneVerifyFragment. onComplete moves one step forward, while
 * onBackPressed and onBack move one step back.
 */
public class IntroActivity extends FragmentActivity implements FragmentCompleteListener 
{
	/**
	 * Cached so that returning to step 1 reuses the same instance; onCreate recovers it from the
	 * container when recreated at step 1.
	 */
	MainFragment mainFragment;
	/**
	 * Request code passed to requestPermissions in onComplete and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int askForPermissions = 100;
	/**
	 * The intro fragment that onBackPressed restores at step 1; onDestroy clears it, after which
	 * back at step 1 falls through to the default behaviour.
	 */
	IntroActivityFragment firstFragment;
	/**
	 * Hidden at step 0 and visible at every later step.
	 */
	LinearLayout header;
	/**
	 * Saved under the key "step" in onSaveInstanceState and read back in onCreate.
	 */
	int step = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		EJApp.setForegroundAppContext(this.getBaseContext());
		// Runs before super.onCreate and before the layout exists; when it calls finish(), the
		// rest of onCreate still runs, because finish() does not return early from this method.
		MoveOnIfRequired(false);
		
		ServiceManager.checkSynchronizationServices(this.getBaseContext(), false);
		// A window feature must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_main);
		
		// Only non-tablets are locked to portrait.
		if (!PreferenceStorage.GetIsTablet(this)) 
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		TextView title = findViewById(R.id.mainTitle);
		LayoutUtils.SetupActivity_Logo_UserVoice_Analytics(this, title, "MainScreen");
		
		
		header = findViewById(R.id.header);

		// On recreation the fragment manager reattaches the saved fragment, so adding one here
		// would stack a second fragment in the container. The step, the header and the cached
		// fragments are restored instead.
		if (savedInstanceState != null) {
			// getInt returns 0 when the key is absent, which maps to the intro step.
			step = savedInstanceState.getInt("step");
			header.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
			firstFragment = new IntroActivityFragment();
			if (step == 1)
				mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			return;
		}
		// With no token, the wizard starts at the intro. With a token present but the other
		// conditions in MoveOnIfRequired not all met, it starts at phone setup, step 2.
		if (PreferenceStorage.GetToken(this) == null) {
			header.setVisibility(View.GONE);
			firstFragment = new IntroActivityFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
		} else {
			header.setVisibility(View.VISIBLE);
			step = 2;
			firstFragment = new IntroActivityFragment();
			// The local name hides the field, so firstFragment keeps the IntroActivityFragment
			// built just above while the container gets the PhoneSetupFragment.
			PhoneSetupFragment firstFragment = new PhoneSetupFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("step", step);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rechecks each time the activity returns to the foreground, so preferences saved while
		// another screen was on top can still send the user on.
		MoveOnIfRequired(false);
		

	}
	
	/**
	 * Moves on only if there is a token, the GCM token was sent, and the phone is verified or the
	 * device is a tablet. Tablets or users with the messenger enabled go to MessengerActivity;
	 * everyone else goes to LandingActivity, which gets the showFromPCMessage extra when asked.
	 * Example: a phone with token, GCM sent, verified and the messenger disabled opens
	 * LandingActivity. When any condition fails, nothing happens and this activity stays.
	 */
	private void MoveOnIfRequired(boolean showFromPCMessage)
	{
		if (PreferenceStorage.GetToken(this) != null && PreferenceStorage.GetGCMTokenSent(this) && (PreferenceStorage.GetPhoneVerified(this) || PreferenceStorage.GetIsTablet(this))) 
		{
			if (PreferenceStorage.GetIsTablet(this) || PreferenceStorage.GetEnableMessenger(this)) 
			{
				Intent i = new Intent(this, MessengerActivity.class);
				// CLEAR_TOP removes activities above the target in its task, and finish() below
				// then drops this one, so back does not return into the wizard.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else {
				Intent i = new Intent(this, LandingActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (showFromPCMessage) 
				{
					i.putExtra("showFromPCMessage", true);
				}
				startActivity(i);
			}
			finish();
		}
	}
	@Override
	@SuppressLint("NewApi")
	public void onComplete() 
	{
		// Step 0 to 1: show MainFragment, reveal the header with a fade-in, then ask for
		// permissions.
		if (step == 0) 
		{
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			// Reused if it already exists, so the same instance comes back after going back and
			// forth.
			if (mainFragment == null) 
			{
				mainFragment = new MainFragment();
			}
			t.replace(R.id.fragment_container, mainFragment, null);
			t.commit();
			step = 1;
			
			header.setVisibility(View.VISIBLE);
			if(Build.VERSION.SDK_INT >= 11)
			{
			    // setAlpha is only available from API 11. The header is made visible but almost
			    // transparent here, so it does not flash at full opacity before the fade-in.
			    header.setAlpha(0.01f);
			}
			// Waits 50 ms on a background thread and then posts back to the main looper, because
			// view and permission calls must run on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() 
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() 
					{
						
						@Override
						public void run() {
							// Looks the title view up again at run time rather than reusing the
							// local from onCreate.
							LayoutUtils.SetupHeaderLogo(IntroActivity.this, findViewById(R.id.mainTitle));
							if(Build.VERSION.SDK_INT >= 11)
							{
								Animation animation = new AlphaAnimation(0.0f, 1.0f);
								animation.setDuration(1000);
								// Alpha goes back to 1 before the 0-to-1 animation starts, so the
								// header stays opaque after the 1000 ms animation ends.
								header.setAlpha(1.0f);
								header.startAnimation(animation);
								
								
							}
							
							
							// Seventeen permissions are checked. If any single one is missing, the
							// whole list is requested again, including those already granted; the
							// answer arrives in onRequestPermissionsResult under
							// askForPermissions.
							if (ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED 
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.RECEIVE_MMS) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getBaseContext(),Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
							{
								ActivityCompat.requestPermissions(IntroActivity.this,
										new String[]{
												Manifest.permission.RECEIVE_BOOT_COMPLETED,
												Manifest.permission.INTERNET,
												Manifest.permission.GET_ACCOUNTS,
												Manifest.permission.WAKE_LOCK,
												Manifest.permission.ACCESS_WIFI_STATE,
												Manifest.permission.CHANGE_WIFI_STATE,
												Manifest.permission.CHANGE_NETWORK_STATE,
												Manifest.permission.ACCESS_NETWORK_STATE,
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
												Manifest.permission.READ_PHONE_STATE,
												Manifest.permission.READ_SMS,
												Manifest.permission.RECEIVE_MMS,
												Manifest.permission.RECEIVE_SMS,
												Manifest.permission.SEND_SMS,
												Manifest.permission.VIBRATE,
												Manifest.permission.READ_CONTACTS,
												Manifest.permission.CALL_PHONE}, askForPermissions);
							}
						}
					});
					
				}
				}).start();
		} else if (step == 1 && !PreferenceStorage.GetIsTablet(this)) {
			// Step 1 to 2 on phones only; a tablet at step 1 reaches the final branch instead.
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			PhoneSetupFragment setup = new PhoneSetupFragment();
			t.replace(R.id.fragment_container, setup, null);
			// If commit throws IllegalStateException, the exception is ignored and step still
			// becomes 2.
			try {
				t.commit();
			} catch (IllegalStateException ex) {
				
			}
			step = 2;
		} else if (step == 2 && !PreferenceStorage.GetIsTablet(this)) {
			// Step 2 to 3 on phones only, showing a new PhoneVerifyFragment.
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			PhoneVerifyFragment setup = new PhoneVerifyFragment();
			t.replace(R.id.fragment_container, setup, null);
			t.commit();
			step = 3;
			
		} else {
			// Reached at step 3, or on a tablet at any step past 0. On a phone the messenger flag
			// is saved as false first, so MoveOnIfRequired(true) opens LandingActivity with
			// showFromPCMessage set, provided its conditions hold. Example: a tablet at step 1
			// goes straight to MessengerActivity once the token and GCM conditions are met.
			if (!PreferenceStorage.GetIsTablet(this)) 
			{
				PreferenceStorage.SaveEnableMessenger(this, false);
			}
			MoveOnIfRequired(true);
		}
		
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Only askForPermissions is handled here; other request codes go to the superclass.
		switch (requestCode) {
			case askForPermissions: 
			{
				// Permissions missing from the result are treated as granted
				Map<String, Integer> perms = new HashMap<>();

				perms.put(Manifest.permission.RECEIVE_BOOT_COMPLETED, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.CHANGE_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.RECEIVE_MMS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
				// permissions[i] is paired with grantResults[i], overwriting the default. Example:
				// if only READ_SMS comes back denied, every other entry stays granted, the else
				// branch runs, and the message becomes "Permissions not granted:READ_SMS ".
				for (int i = 0; i < permissions.length; i++) {
					perms.put(permissions[i], grantResults[i]);
				}
				// Any value other than PackageManager.PERMISSION_GRANTED counts as denied.
				if (perms.get(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.RECEIVE_MMS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					// With everything granted, the synchronization services are checked again with
					// true, unlike the false used in onCreate, and the accounts in mainFragment
					// are refreshed. mainFragment was set in onComplete just before the request
					// was made.
					ServiceManager.checkSynchronizationServices(getApplicationContext(), true);
					mainFragment.RefreshAccounts();
				} else {
					// The flags are computed once, so the list below names each denied permission.
					boolean RECEIVE_BOOT_COMPLETED_OK = perms.get(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED;
					boolean INTERNET_OK = perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
					boolean GET_ACCOUNTS_OK = perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
					boolean WAKE_LOCK_OK = perms.get(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
					boolean ACCESS_WIFI_STATE_OK = perms.get(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
					boolean CHANGE_WIFI_STATE_OK = perms.get(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
					boolean ACCESS_NETWORK_STATE_OK = perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
					boolean WRITE_EXTERNAL_STORAGE_OK = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
					boolean READ_SMS_OK = perms.get(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
					boolean READ_PHONE_STATE_OK = perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
					boolean RECEIVE_MMS_OK = perms.get(Manifest.permission.RECEIVE_MMS) == PackageManager.PERMISSION_GRANTED;
					boolean RECEIVE_SMS_OK = perms.get(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
					boolean SEND_SMS_OK = perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
					boolean VIBRATE_OK = perms.get(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
					boolean READ_CONTACTS_OK = perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
					boolean CALL_PHONE_OK = perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
					String message = "Permissions not granted:";
					// This is the first check, so assigning prefix plus name gives the same result
					// as appending to the prefix.
					if (!RECEIVE_BOOT_COMPLETED_OK) {
						message = "Permissions not granted:" + "RECEIVE_BOOT_COMPLETED ";
					}
					if (!INTERNET_OK) {
						message = message + "INTERNET ";
					}
					if (!GET_ACCOUNTS_OK) {
						message = message + "GET_ACCOUNTS ";
					}
					if (!WAKE_LOCK_OK) {
						message = message + "WAKE_LOCK ";
					}
					if (!ACCESS_WIFI_STATE_OK) {
						message = message + "ACCESS_WIFI_STATE ";
					}
					if (!CHANGE_WIFI_STATE_OK) {
						message = message + "CHANGE_WIFI_STATE ";
					}
					if (!ACCESS_NETWORK_STATE_OK) {
						message = message + "ACCESS_NETWORK_STATE ";
					}
					if (!WRITE_EXTERNAL_STORAGE_OK) {
						message = message + "WRITE_EXTERNAL_STORAGE ";
					}
					if (!READ_PHONE_STATE_OK) {
						message = message + "READ_PHONE_STATE ";
					}
					if (!RECEIVE_MMS_OK) {
						message = message + "RECEIVE_MMS ";
					}
					if (!RECEIVE_SMS_OK) {
						message = message + "RECEIVE_SMS ";
					}
					if (!READ_CONTACTS_OK) {
						message = message + "READ_CONTACTS ";
					}
					if (!CALL_PHONE_OK) {
						message = message + "CALL_PHONE ";
					}
					if (!VIBRATE_OK) {
						message = message + "VIBRATE ";
					}
					if (!SEND_SMS_OK) {
						message = message + "SEND_SMS ";
					}
					if (!READ_SMS_OK) {
						message = message + "READ_SMS ";
					}
					
					// The only exit from the dialog is OK, which finishes the activity, so a
					// denial ends the wizard.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Permission Error");
					builder.setMessage("You must grant all permissions in order for Yappy to work properly. Please restart the app and try again if you wish to continue.\n" + message);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id) 
								{
									IntroActivity.this.finish();
									
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					// Returns before the break; both paths leave the method the same way.
					return;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		
		// Step 1 to 0: hides the header again and puts back the cached intro fragment, sliding in
		// the opposite direction.
		if (firstFragment != null && step == 1) 
		{
			header.setVisibility(View.GONE);
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
			t.replace(R.id.fragment_container, firstFragment, null);
			t.commit();
			step = 0;
		} else if (step == 2) {
			// Going back from phone setup first calls Utils.Unlink; the step 3 paths in
			// onBackPressed and onBack do not.
			Utils.Unlink(this, "", false);
			if (mainFragment == null) 
			{
				mainFragment = new MainFragment();
			}
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			t.replace(R.id.fragment_container, mainFragment, null);
			t.commit();
			step = 1;
		} else if (step == 3) {
			// Step 3 to 2 with a new PhoneSetupFragment; unlike onBack, this commit is not wrapped
			// in a try block.
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			PhoneSetupFragment psf = new PhoneSetupFragment();
			t.replace(R.id.fragment_container, psf, null);
			t.commit();
			step = 2;
		} else {
			super.onBackPressed(); // allows standard use of backbutton for page 1
		}
	}
 
	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onBack() {
		// Only step 3 is handled; at any other step this call does nothing.
		if (step == 3) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			PhoneSetupFragment setup = new PhoneSetupFragment();
			t.replace(R.id.fragment_container, setup, null);
			// As in onComplete, a commit that throws IllegalStateException is ignored and step
			// still drops to 2.
			try {
				t.commit();
			} catch (IllegalStateException ex) {
				
			}
			step = 2;
		}
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Clears both cached fragments when the activity is destroyed.
		firstFragment = null;
		mainFragment = null;
	}

}
