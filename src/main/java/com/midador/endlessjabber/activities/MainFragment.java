/*
 * Lets the user pick a Google account on the device, saves that choice and the old-message sync
 * settings, then gets tokens in the background and tells the host activity when this setup step is
 * done. onCreateView stores the inflated view and calls SetupActivity, which checks for Play
 * services and wires the account spinner, the sync checkboxes and the Next button. Next saves the
 * preferences, shows a progress dialog and starts an AsyncTask that runs
 * getAndUseAuthTokenBlocking. That loop asks FirebaseInstanceIDService for tokens until both are
 * stored; on success it dismisses the dialog and posts mCallback.onComplete to the main thread,
 * and on failure it sets ExecError, which onPostExecute shows.
 */
package com.midador.endlessjabber.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.FragmentCompleteListener;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SetupTracker;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.services.FirebaseInstanceIDService;

public class MainFragment extends Fragment {

	/**
	 * Request code passed to the Play services resolution dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "MainActivity";
	private ProgressDialog pDialog;
	String mEmail;
	/**
	 * Written by the background token loop and read in onPostExecute; null means no error, and it
	 * is reset before each task starts.
	 */
	private String ExecError;
	String token;
    /**
     * Host activity, set in onAttach; its onComplete moves setup on once both tokens are stored.
     */
    FragmentCompleteListener mCallback;

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here, while attaching, means a host without the listener is rejected before any
        // onComplete call is made.
        try {
        	mCallback = (FragmentCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	/**
	 * Kept after inflation so SetupActivity and RefreshAccounts can find widgets; it stays null
	 * until onCreateView runs.
	 */
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_main, container, false);

		SetupActivity();
		
		return view;
	}	
	
	private void SetupActivity()
	{
		// Clears any phone number that an earlier setup step stored in SetupTracker.
		SetupTracker.setPhone(null);
		
		YappyLogger.d(TAG, "No token found");		
		
		// Test for play services		
		if(!checkPlayServices())
		{
			YappyLogger.d(TAG, "Play services error");
			new AlertDialog.Builder(getActivity())
			.setTitle("Google play error")
			.setMessage("This app requires the Google Play services to be installed on your phone otherwise it will not work properly!")
			.show();

			// Returning here leaves the spinner empty and the Next button without a listener, so
			// setup cannot go on without Play services.
			return;
		}

		// Retrieve all accounts
		final Spinner spinner = view.findViewById(R.id.spinner1);		
		// Only accounts of type com.google are offered; if there are none, the spinner is empty
		// and Next shows the account error, because getSelectedItem returns null.
		final Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
		String[] accountNames = new String[accounts.length];
		for (int i = 0; i < accountNames.length; i++) 
			accountNames[i] = accounts[i].name;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, accountNames);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		final CheckBox old = view.findViewById(R.id.checkSync);
		final CheckBox oldWifi = view.findViewById(R.id.checkSyncWifi);
		
		// Without the checkSync box the Wi-Fi box is never toggled, and Next saves true for both
		// sync settings.
		if (old != null)
			old.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					oldWifi.setEnabled(isChecked);
				}
			});
				
		final Button cmdGo = view.findViewById(R.id.btnNext);
		cmdGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (spinner.getSelectedItem() == null) 
				{
						new AlertDialog.Builder(getActivity())
						.setTitle("Account error")
						.setMessage("Please select an account.")
						.show();
						return;
				}

				// Not cancelable; it is dismissed by the token loop on success or by onPostExecute
				// on error.
				pDialog = ProgressDialog.show(getActivity(), "Please Wait", "Starting setup...", true, false);						
				
				mEmail = (String) spinner.getSelectedItem();

				// Save account 
				PreferenceStorage.SaveEmail(getActivity(), mEmail);
					
			    // Tablet installs skip all old-message sync settings.
			    if (!PreferenceStorage.GetIsTablet(getActivity()))
			    {						    		
			    	Time now = new Time();
			    	now.setToNow();
			    	PreferenceStorage.SaveSyncOld(getActivity(), old != null? old.isChecked() : true);
			    	PreferenceStorage.SaveSyncOldWifiOnly(getActivity(), old != null? oldWifi.isChecked() : true);
			    	PreferenceStorage.SaveSyncOldComplete(getActivity(), false);
			    	
			    	// With old sync unchecked, the current time is stored as the last message
			    	// date; with it checked, or with no checkbox, 0 is stored.
			    	if (old != null && !old.isChecked())
			    		PreferenceStorage.SaveLastMessageDate(getActivity(), now.toMillis(false));
			    	else
			    		PreferenceStorage.SaveLastMessageDate(getActivity(), 0);
			    }
									
				// Now lets ask google to generate the auth token
				getAndUseAuthTokenInAsyncTask();

			}
		});
	}
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS; both failure paths return false, and only a
	 * user-resolvable error also shows the Play services dialog.
	 */
	private Boolean checkPlayServices() 
	{		
		YappyLogger.d(TAG, "Checking play services");

		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog((Activity)getContext(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                YappyLogger.i(TAG, "This device is not supported.");

                return false;
            }
            return false;
        }

        return true;
	}	 
	
/**
 * Handles request code 200 only. On success it takes the account name from the result extras and
 * starts token retrieval again; otherwise it dismisses pDialog, which must already be showing, and
 * reports a Play error.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == 200 && resultCode == Activity.RESULT_OK) 
	{
		YappyLogger.d(TAG, "Account selection successfull: " + mEmail);
		
		mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

		getAndUseAuthTokenInAsyncTask();
	}
	else if (requestCode == 200 && resultCode != Activity.RESULT_OK)
	{
		YappyLogger.d(TAG, "Account selection error.");
		pDialog.dismiss();

		new AlertDialog.Builder(getActivity())
		.setTitle("Google play error")
		.setMessage("Google play error occured, please try again later.")
		.show();	
	}
}	

	// Runs the token retrieval off the main thread and reports any error afterwards
	private void getAndUseAuthTokenInAsyncTask() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getAndUseAuthTokenBlocking();
				return null;
			}
	
			@Override
		    protected void onPostExecute(Void result) {					
				if (ExecError != null) {
					pDialog.dismiss();
					new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage(ExecError)
					.show();						
				}
			}				
		};		
		
		// Cleared before execute so that an error from an earlier attempt is not shown again.
		ExecError = null;
		
		task.execute();
	}

    // Blocking token retrieval, retried a few times before giving up
    void getAndUseAuthTokenBlocking() 
    {
    	try 
    	{
    		YappyLogger.d(TAG, "Starting token retrieval from google");
    		
			// Stored tokens are wiped first, so the checks below only pass for values written
			// during this run.
			PreferenceStorage.SaveAPIToken(EJApp.getAppContext(), null);
			PreferenceStorage.SaveToken(EJApp.getAppContext(), null);
			PreferenceStorage.storeRegistrationId(EJApp.getAppContext(), null);

			// i counts failed attempts. Each failure does i++, sleeps 500 ms and then tests i, so
			// three failures give i = 3, about 1.5 s of sleep, and an exit with ExecError set.
			int i = 0;
			while (true)
			{
				// A new service is made on each attempt and onTokenRefresh runs on this background
				// thread; success is judged only by both tokens being present in PreferenceStorage
				// afterwards.
				FirebaseInstanceIDService service = new FirebaseInstanceIDService();
				service.onTokenRefresh();
				
				if (PreferenceStorage.GetToken(EJApp.getAppContext()) != null && PreferenceStorage.GetAPIToken(EJApp.getAppContext()) != null)
				{
					YappyLogger.d(TAG, "Server token reply good");
					
					break;
				}
				else
					i++;
				
				Thread.sleep(500);
				
				if (i >= 3)
				{
					ExecError = "The google auth API is not working properly, please retry again later.";
					break;
				}
			}
			
			if (PreferenceStorage.GetToken(EJApp.getAppContext()) != null && PreferenceStorage.GetAPIToken(EJApp.getAppContext()) != null)
			{
				// On success the dialog is dismissed here, because onPostExecute dismisses it only
				// when ExecError is set.
				if (pDialog != null)
					pDialog.dismiss();
				
				// This runs on the AsyncTask's thread, and the host changes its steps and views, so
				// the callback is posted to the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mCallback.onComplete();
					}
				});
			}
		} 
		catch (Exception e) 
		{
			// Any exception, including an interrupted sleep, becomes this message, which
			// onPostExecute then shows.
			ExecError = "Google auth error, please ensure you have a valid Play Services APK on your device.";			
		}		    	
    	
    	
    }    
    
    /**
     * Rebuilds the spinner adapter from the current Google accounts, the same way SetupActivity
     * does; it needs view, so onCreateView must have run first.
     */
    public void RefreshAccounts()
    {
		final Spinner spinner = view.findViewById(R.id.spinner1);		
		final Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
		String[] accountNames = new String[accounts.length];
		for (int i = 0; i < accountNames.length; i++) 
			accountNames[i] = accounts[i].name;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, accountNames);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);    	
    }
}
