/*
 * Shows a status screen for the account (Lite or Pro), the connection state, message sync
 * progress, text-app integration and this app's network usage, and offers an in-app subscription
 * upgrade. onCreateView binds the in-app billing service unless the stored preferences already say
 * Pro, and the connection callback reads owned subscriptions to set the account type. A purchase
 * flow started from the upgrade button returns through onActivityResult under request code 1001.
 * While resumed, a Handler loop starts an UpdateSettings task about once a second, which counts
 * messages off the main thread and writes the results into the views.
 */
package com.midador.yappy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.midador.endlessjabber.MessagingDBHelper;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SDKIntegration.SDKHelper;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.customComponents.SettingsCheckbox;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.signalR.HubConnectionFactory;
import com.midador.yappy.utilities.ObjectHolder;
import com.midador.yappy.utilities.Utils;

import java.util.ArrayList;

import com.github.signalr4j.client.ConnectionState;

public class StatusFragment extends Fragment {
	
	View layout;
	SettingsCheckbox upgradeButton;
	/**
	 * View references filled in onCreateView; onDestroy sets most of them to null, so code that
	 * runs late must check layout first.
	 */
	TextView smsAppIntegration, evSMS2, accountType, versionText, totalMessages, syncText, yapText, skippedText, phoneVerified, evSMS, dataSent, dataReceived;
	ProgressBar syncProgress;
	IInAppBillingService mService;
    ServiceConnection mServiceConn;
    TextView emailAddress;
    /**
     * Created with the fragment, on the thread that builds it, and used only to schedule runnable
     * for the periodic refresh.
     */
    Handler handler = new Handler();
	
	/**
	 * True between onPause and onResume; it stops the refresh loop from rescheduling and stops
	 * onPostExecute from touching the views.
	 */
	private boolean hidden = false;
	/**
	 * When true and the billing service reports no subscriptions, the purchase flow starts by
	 * itself as soon as the service connects.
	 */
	private boolean showPurchase = false;
	
	/**
	 * The only path shown that sets the "ShowPurchase" argument, which onCreate reads without a
	 * null check on getArguments().
	 */
	public static StatusFragment newInstance(boolean showPurchase){
		StatusFragment frag = new StatusFragment();
		Bundle args = new Bundle();
		args.putBoolean("ShowPurchase", showPurchase);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showPurchase = getArguments().getBoolean("ShowPurchase");
	}

    /**
     * Starts the purchase flow as if the user tapped the upgrade control, so it needs onCreateView
     * to have run and set upgradeButton.
     */
    public void CallPurchase(){
        upgradeButton.Click();
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_settings_status, container, false);
		
		upgradeButton = (SettingsCheckbox)layout.findViewById(R.id.btnUpgrade);
		smsAppIntegration = (TextView)layout.findViewById(R.id.txtChatIntegration);
		evSMS2 = (TextView)layout.findViewById(R.id.txtESMSadvert2);
		accountType = (TextView)layout.findViewById(R.id.txtAccountType);
		versionText = (TextView)layout.findViewById(R.id.textVersion);
		totalMessages = (TextView)layout.findViewById(R.id.txtTotalmessages);
		syncText = (TextView)layout.findViewById(R.id.txtLeftToSync);
		syncProgress = (ProgressBar)layout.findViewById(R.id.progressBar1);
		yapText = (TextView)layout.findViewById(R.id.txtYapState);
		emailAddress = (TextView) layout.findViewById(R.id.txtEmailAddress);
		skippedText = (TextView)layout.findViewById(R.id.txtSkipped);
		phoneVerified = (TextView)layout.findViewById(R.id.txtPhoneVerified);
		evSMS = (TextView)layout.findViewById(R.id.txtESMSadvert);
		dataSent = (TextView)layout.findViewById(R.id.txtDataSent);
		dataReceived = (TextView)layout.findViewById(R.id.txtDataReceived);
		
		// Tablets show only account, version, connection and traffic rows, so the message, sync
		// and integration rows and their banners are hidden.
		if(PreferenceStorage.GetIsTablet(getActivity()))
		{
			evSMS.setVisibility(View.GONE);
			evSMS2.setVisibility(View.GONE);
			smsAppIntegration.setVisibility(View.GONE);
			phoneVerified.setVisibility(View.GONE);
			totalMessages.setVisibility(View.GONE);
			syncText.setVisibility(View.GONE);
			skippedText.setVisibility(View.GONE);
			syncProgress.setVisibility(View.GONE);
			
			TextView banner = (TextView)layout.findViewById(R.id.IntegrtionBanner1);
			View seperator = layout.findViewById(R.id.IntegrtionBanner2);
			TextView banner2 = (TextView)layout.findViewById(R.id.SyncBanner1);
			View seperator2 = layout.findViewById(R.id.SyncBanner2);
			
			banner.setVisibility(View.GONE);
			seperator.setVisibility(View.GONE);
			banner2.setVisibility(View.GONE);
			seperator2.setVisibility(View.GONE);
		}
		
		 // The callbacks run on the main thread, so onServiceConnected can update accountType and
		 // upgradeButton directly.
		 mServiceConn = new ServiceConnection() {
		       @Override
		       public void onServiceDisconnected(ComponentName name) {
		           mService = null;
		       }

		       @Override
		       public void onServiceConnected(ComponentName name, 
		          IBinder service) {
		           mService = IInAppBillingService.Stub.asInterface(service);
		           
		           try
		           {
			           // Asks billing API version 3 for owned items of type "subs"; the null
			           // continuation token means only the first page of results is read.
			           Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "subs", null);
			    	    int response = ownedItems.getInt("RESPONSE_CODE");
			    	    // A RESPONSE_CODE of 0 is the billing API's OK result; on any other code
			    	    // the account label is left unchanged.
			    	    if (response == 0) {
			    	       ArrayList<String> ownedSkus = 
			    	          ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			    	       
			    	       for (int i = 0; i < ownedSkus.size(); ++i) {
			    	          
			    	    	  final String item = ownedSkus.get(i); 
			    	    	  // Each owned purchase's data string is posted to the server on its
			    	    	  // own background-priority thread, one thread per item.
			    	    	  new Thread(new Runnable(){
	                                @Override
	                                public void run(){
	                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
	                                    ServerCommunicator server = new ServerCommunicator(getActivity());
	                                    server.PostPurchaseInfo(PreferenceStorage.GetToken(getActivity()), item);
	                                }
			    	    	  }).start();
			    	       }
			    	       
			    	    // No owned subscriptions means Lite; one or more means Pro, and that fact
			    	    // is saved so that later views skip the billing bind.
			    	    if(ownedSkus.size() == 0)
			    	    	{
					    		accountType.setText("Account Type: Lite");
					    		if(showPurchase)
					    		{
                                    upgradeButton.Click();
					    		}
			    	    	}else
			    	    	{
			    	    		accountType.setText("Account Type: Pro");
			    	    		upgradeButton.setVisibility(View.GONE);
			    	    		PreferenceStorage.SaveIsPro(getActivity(), true);
			    	    	}
			    	    }
		           }catch (RemoteException e) {
						e.printStackTrace();
					}catch(Exception e)
		    	      {
		    	    	  YappyLogger.e("StatusFragment", e);
		    	      }
		       }
		  };
		 
		// A stored Pro flag skips binding and leaves the upgrade listener unset, so the purchase
		// flow cannot start in that case.
		if(PreferenceStorage.GetIsPro(getActivity()))
    	{
    		accountType.setText("Account Type: Pro");
    		upgradeButton.setVisibility(View.GONE);
    	}else
    	{
			// Binding happens only when Utils returns an explicit intent; otherwise mService stays
			// null and a tap on the upgrade control shows the toast below.
			Intent serviceIntent = Utils.getExplicitIapIntent(getActivity());
			if(serviceIntent != null) {
                getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
            upgradeButton.setOnCheckedChangeListener(new SettingsCheckbox.OnSettingsCheckboxCheckedChangeListener() {

                @Override
                public void onCheckedChanged(SettingsCheckbox checkbox, boolean ischecked) {
                    if(mService != null)
                    {
                        try {
                            // Requests a buy intent for SKU "subpro2" as a subscription with an
                            // empty developer payload, using billing API version 3.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), "subpro2", "subs", "");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            try {
                                // Request code 1001 has to match the check in onActivityResult;
                                // starting from the Fragment sends the result back to this
                                // fragment.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else
                    {
                        // Reached when the service never bound or has disconnected, since
                        // onServiceDisconnected clears mService.
                        Toast.makeText(getActivity(), "Unable to start Google Billing service,  please upgrade from the website", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    	}
		
		try {
			  // If the package lookup fails, the exception is swallowed and versionText keeps its
			  // layout text.
			  PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			  String version = pInfo.versionName;
			  
			  versionText.setText("App version: " + version);
			} catch (PackageManager.NameNotFoundException e) {
			}
		
		if(!PreferenceStorage.GetIsTablet(getActivity()))
		{
			RefreshIntegrationStatus();
		}
		
		return layout;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
    	if(requestCode == 1001)
		{
			// Counts as a purchase only on RESULT_OK with a billing RESPONSE_CODE of 0 (0 is also
			// the default when the extra is missing) and with purchase data present.
			if (resultCode == Activity.RESULT_OK && dataIntent != null && dataIntent.getIntExtra("RESPONSE_CODE", 0) == 0
					&& dataIntent.getStringExtra("INAPP_PURCHASE_DATA") != null) {
				String purchaseData = dataIntent.getStringExtra("INAPP_PURCHASE_DATA");
				try {
	                // The Pro flag is saved on the main thread before the server post starts, so
	                // the next refresh already shows Pro even if the post fails.
	                PreferenceStorage.SaveIsPro(getActivity(), true);
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            ServerCommunicator server = new ServerCommunicator(getActivity());
                            server.PostPurchaseInfo(PreferenceStorage.GetToken(getActivity()), purchaseData);
                        }
                    }).start();

	                Toast.makeText(getActivity(), "Thanks for upgrading to Yappy Pro!", Toast.LENGTH_LONG).show();
	        		accountType.setText("Account Type: Pro");
	        		upgradeButton.setVisibility(View.GONE);
				}catch(Exception e)
				{
					Toast.makeText(getActivity(), "ERROR: Failed to purchase subscription", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Returns "Off" when the mode preference is disabled, "Connecting" when no hub connection
     * exists yet, and otherwise maps the connection's state to a label, with "Unknown" for any
     * other state.
     */
    private String getjabberState()
    {
    	if(!PreferenceStorage.GetJabberMode(getActivity()))
    		return "Off";
    	else
    	{
    		String yapText = "";
    		
    		if(HubConnectionFactory.getInstance().getHubConnection() == null)
        	{
        		yapText = "Connecting";
        	}else
        	{
        		if(HubConnectionFactory.getInstance().getHubConnection() != null)
        			if(HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Disconnected)
        				yapText = "Disconnected";
        			else if(HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Connecting)
        				yapText = "Connecting";
        			else if(HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Reconnecting)
        				yapText = "Reconnecting";
        			else if(HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Connected)
        				yapText = "Connected";
        			else
        				yapText = "Unknown";
        		else
        			yapText = "Unknown";
        	}
    		
    		return yapText;
    	}
    }
    
    /**
     * The lint suppression covers setCompoundDrawablesRelative, an API 17 call that is guarded by
     * SDK_INT checks below.
     */
    @SuppressLint("NewApi")
	private void RefreshIntegrationStatus()
    {
    	// Reads integration state on the calling thread; it is called only from onCreateView and
    	// only on non-tablets.
    	if(PreferenceStorage.GetEnableIntegration(getActivity()))
    	{
			boolean integrated = SDKHelper.IsIntegrated(getActivity());
			ObjectHolder<Boolean> isDefaultOut = new ObjectHolder<Boolean>(false);
			ObjectHolder<String> appNameOut = new ObjectHolder<String>(null);
			// The boolean result and the isDefaultOut flag are used separately: the flag decides
			// whether an app name is shown at all, and the result decides whether " [OFF]" is
			// added and the stored integration is cleared.
			boolean isDefault = SDKHelper.IsDefaultApp(getActivity(), isDefaultOut, appNameOut);
			
	    	// For example, when the flag is true but the call returns false, the row reads the app
	    	// name plus " [OFF]" and the saved integration info is cleared.
	    	if(integrated && isDefaultOut.param)
			{
	    		if(!isDefault)
	    			SDKHelper.clearIntegrationInfo(getActivity());
	    		
			    smsAppIntegration.setText("Text app integration: " + appNameOut.param + (isDefault?"":" [OFF]"));
			    
			    // Adds the integrated app's icon at 50×50 px at the row's end; any lookup failure
			    // is swallowed and leaves the row without an icon.
			    if(Build.VERSION.SDK_INT >= 17)
				{
					try
					{
						Drawable icon = getActivity().getPackageManager().getApplicationIcon(SDKHelper.IntegrationApp(getActivity()));
						icon.setBounds(0, 0, 50, 50);
						smsAppIntegration.setCompoundDrawablesRelative(null, null, icon, null);
						smsAppIntegration.setCompoundDrawablePadding(20);
					}catch(Exception x){}
				}
			}
	    	
	    	// Once an app is shown as integrated, the promo rows are hidden and the row's bottom
	    	// margin is set to 0 to close the gap they leave.
	    	if(integrated && isDefaultOut.param)
	    	{
	    		evSMS.setVisibility(View.GONE);
	    		evSMS2.setVisibility(View.GONE);
	    		
	    		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) smsAppIntegration.getLayoutParams();
		    	params.bottomMargin = 0;
	    	}
	    	else
	    	{
	    		// Without a usable integration the stored info is cleared and the second promo row
	    		// opens a dialog about a suggested texting app.
	    		smsAppIntegration.setText("SMS app integration: None");
	    		SDKHelper.clearIntegrationInfo(getActivity());
	    		
	    		evSMS2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder.setMessage("EvolveSMS is a powerful texting replacement app that makes talking to your friends quick, fun and easy! It's been designed from the bottom up with the newest Android guidelines in mind to look beautiful and just plain work. Feel completely immersed in the app with a design that flows freely between, you, all your friends, and Android.")
						.setPositiveButton("Try it now!",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								try {
						               // Opens the store listing through the market scheme and
						               // falls back to the web store page when no activity handles
						               // that scheme.
						               getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.klinker.android.evolve_sms")));
							    } catch (ActivityNotFoundException anfe) {
							               getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.klinker.android.evolve_sms")));
							    }
							}
						  }).setNegativeButton("Maybe later",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						  });
						alertDialogBuilder.setIcon(R.drawable.esms);
						alertDialogBuilder.setTitle("EvolveSMS Integration");
						
						alertDialogBuilder.show();
					}
	    		});
	    	}
    	}else if(!PreferenceStorage.GetIsTablet(getActivity()))
    	{
	    	// Integration turned off on a phone: the row says Disabled, any icon is removed, and
	    	// both promo rows are hidden.
	    	smsAppIntegration.setText("SMS app integration: Disabled");
	    	if(Build.VERSION.SDK_INT >= 17)
			{
	    		smsAppIntegration.setCompoundDrawablesRelative(null, null, null, null);
			}

	    	evSMS.setVisibility(View.GONE);
    		evSMS2.setVisibility(View.GONE);
    	}
    }
    
    @Override
	public void onPause() {
		super.onPause();
		hidden = true;
	}
    
    @Override
	public void onResume() {
		super.onResume();
		hidden = false;
		
		// Each resume starts a new loop 100 ms later; onPause only sets hidden, so the posted
		// runnable stops itself on its next run.
		handler.postDelayed(runnable, 100);
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Detaches the upgrade listener so the view no longer holds this fragment once the view
    	// hierarchy is gone.
    	upgradeButton.removeOnCheckChangedListener();
    	layout = null;
    	upgradeButton = null;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Unbinds only when a service instance is held; the connection is then cleared.
    	if (mService != null) {
            getActivity().unbindService(mServiceConn);
            mServiceConn = null;
        }
    	
    	// Stops the refresh loop from rescheduling, even if a run was already posted.
    	closed = true;
    	
    	layout = null;
    	upgradeButton = null;
    	smsAppIntegration = null;
    	evSMS2 = null;
    	accountType = null;
    	versionText = null;
    	totalMessages = null;
    	syncText = null;
    	syncProgress = null;
    	yapText = null;
    	skippedText = null;
    	phoneVerified = null;
    	evSMS = null;
    }
    
    boolean closed = false;
    
    /**
     * Each run starts one UpdateSettings task and then reposts itself every 1000 ms while resumed,
     * attached and not destroyed; the task still starts on the last run, and onPostExecute drops
     * its results.
     */
    private Runnable runnable = new Runnable(){
		@Override
		public void run() {
			new UpdateSettings().execute();
			if(!hidden && getActivity() != null && !closed)
				handler.postDelayed(this, 1000);
		}
    };
    
    /**
     * Computes status text and counts in doInBackground and applies them in onPostExecute on the
     * main thread; the fields carry values between the two.
     */
    private class UpdateSettings extends AsyncTask<Void, Void, Void>
    {
    	String messagesOnPhone;
    	String syncQueue;
    	String verified;
    	String skipped;
    	String jabberState;
    	int progress;
    	/**
    	 * -1 stays when TrafficStats reports the per-uid counters as unsupported, and
    	 * onPostExecute then hides that row.
    	 */
    	long bytesReceived = -1;
    	long bytesSent = -1;
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Any exception in the counting block is swallowed, leaving the fields null or 0
				// and so blank text in the views.
				jabberState = "Yap Mode: " + getjabberState();
				
				if(!PreferenceStorage.GetIsTablet(getActivity()))
				{
					int count = MessagingDBHelper.getCount(getActivity());
					int queue = 0;
					Time now = new Time();
					now.setToNow();
					long currentLong = now.toMillis(false);
					// Lite accounts only sync messages newer than this (14 days back)
					long twoWeeksAgo = currentLong - 1209600000L;
					
					
					// When old messages are synced, the queue counts messages older than the first
					// synced date (or older than now when none is stored); Lite counts only those
					// within the last 14 days, i.e. 14×86,400,000 = 1,209,600,000 ms.
					if(PreferenceStorage.GetSyncOld(getActivity()))
					{
						long syncedDate = PreferenceStorage.GetFirstMessageDate(getActivity());
						if(syncedDate == -1)
							syncedDate = currentLong;
						
						if(PreferenceStorage.GetIsPro(getActivity()))
							queue += MessagingDBHelper.getCountOlderThan(syncedDate, getActivity());
						else
							queue += MessagingDBHelper.getCountOlderThanNewerThan(syncedDate, twoWeeksAgo, getActivity());
					}
					// Newer messages: Pro counts everything after the last synced date. Lite uses
					// now when none is stored and never goes back past 14 days; a last date of 20
					// days ago is moved up to 14 days ago.
					if(PreferenceStorage.GetIsPro(getActivity()))
					{
						long syncedDate = PreferenceStorage.GetLastMessageDate(getActivity());
						queue += MessagingDBHelper.getCountNewerThan(syncedDate, getActivity());
					}
					else
					{
						long syncedDate = PreferenceStorage.GetLastMessageDate(getActivity());
						if(syncedDate == -1)
							syncedDate = currentLong;
						if(syncedDate < twoWeeksAgo)
						{
							syncedDate = twoWeeksAgo;
						}
						
						queue += MessagingDBHelper.getCountNewerThan(syncedDate, getActivity());
					}
					
					messagesOnPhone = "Messages on phone: " + String.format("%,d", count);
					syncQueue = "Sync queue: " + String.format("%,d", queue);
					verified = "Phone Number: " + (PreferenceStorage.GetPhoneVerified(getActivity()) ? "Verified" : "Not Verified");
					
					// For Lite, messages older than 14 days are left out of count so the progress
					// bar measures only what Lite can sync.
					if(!PreferenceStorage.GetIsPro(getActivity()))
					{
						int tooOld = MessagingDBHelper.getCountOlderThan(twoWeeksAgo, getActivity());
						count -= tooOld;
						skipped = "Skipped: " + String.format("%,d", tooOld) + " - Lite syncs only last 14 days";
					}
					
					// Percent already synced, e.g. count 800 and queue 200 gives (600/800)×100 =
					// 75; when count is 0 the division gives NaN and the cast gives 0.
					progress = (int)((((double)(count - queue))/(double)count)*100d);
					
				}
			}catch(Exception r){};
			
			// Counters cover all traffic of this app's uid since boot, not just this screen.
			bytesReceived = TrafficStats.getUidRxBytes(Process.myUid());
		    bytesSent = TrafficStats.getUidTxBytes(Process.myUid());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			try
			{
				// A null layout means the view was destroyed while the task ran, so no view is
				// touched.
				if(layout == null)
					return;
				
				// Results are dropped when the fragment is paused or not visible; the next loop
				// run produces fresh ones.
				if(isVisible() && !hidden)
				{
					yapText.setText(jabberState);
					
					// The Pro check repeats here so that a purchase saved since onCreateView hides
					// the upgrade control and skipped row without a reload.
					if(PreferenceStorage.GetIsPro(getActivity()))
					{
						accountType.setText("Account Type: Pro");
						upgradeButton.setVisibility(View.GONE);
						skippedText.setVisibility(View.GONE);
					}
					else if(PreferenceStorage.GetSyncOld(getActivity()))
					{
						skippedText.setVisibility(View.VISIBLE);
						skippedText.setText(skipped);
					}
					
					if(!PreferenceStorage.GetIsTablet(getActivity()))
					{
						totalMessages.setText(messagesOnPhone );
						syncText.setText(syncQueue);
						syncProgress.setProgress(progress);
						phoneVerified.setText(verified);
					}
					
					// The email row shows only when a stored email exists; the preference is read
					// twice.
					if(PreferenceStorage.GetEmail(getActivity()) != null){
						emailAddress.setVisibility(View.VISIBLE);
						emailAddress.setText("Email: " + PreferenceStorage.GetEmail(getActivity()));
					} else {
						emailAddress.setVisibility(View.GONE);
					}
					
					if(bytesReceived == -1)
	            	{
	            		dataReceived.setVisibility(View.GONE);
	            	}else
	            	{
	            		dataReceived.setVisibility(View.VISIBLE);
	            		
	            		double received = (double)bytesReceived;
	                    // Divides by 1,048,576 (1024×1024) for mebibytes, e.g. 3,145,728 bytes
	                    // shows as "3.00 MB".
	                    received = (double)(received/1048576);
	            		
	            		dataReceived.setText("Data Received: " + String.format("%.2f", received) + " MB");
	            	}
					
					if(bytesSent == -1)
	            	{
	            		dataSent.setVisibility(View.GONE);
	            	}
	            	else
	            	{
	            		dataSent.setVisibility(View.VISIBLE);
	            		
	            		double sent = (double)bytesSent;
	                    sent = (double)(sent/1048576);
	            		
	            		dataSent.setText("Data Sent: " + String.format("%.2f", sent) + " MB");
	            	}
				}
			}catch(Exception e){}
		}
    }
}
