/*
 * Runs the messenger screen: a conversation list plus either an open conversation or a new-message
 * composer. These appear as a two-page ViewPager when the layout has a pager, and as two fixed
 * fragment containers when it does not. A navigation drawer holds an account spinner, four action
 * rows, a pro-upgrade row and a toggle for the stored jabber mode. onCreate builds the views, asks
 * for runtime permissions after a short delay, then passes the launch intent through onNewIntent,
 * which reads extras to select an account or conversation and clear notifications. The pager
 * adapter's IsNewConvo flag is shared state: OpenConversation, NewConversation, AfterNewMessage
 * and onBackPressed change it, and the adapter uses it to choose the second fragment.
 */
package com.midador.yappy.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.LayoutUtils;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.adapters.MessagesAdapter;
import com.midador.yappy.adapters.NavDrawerListAdapter;
import com.midador.yappy.dto.Account;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.AvatarLoaderTask;
import com.midador.yappy.utilities.FixedFragmentStatePagerAdapter;
import com.midador.yappy.utilities.NavDrawerItem;
import com.midador.yappy.utilities.NotificationManager;
import com.midador.yappy.utilities.Utils;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses the support FragmentActivity so that the support FragmentManager serves both the pager
 * adapter and the fragment transactions of the two-container layout.
 */
public class MessengerActivity extends FragmentActivity {
	
	// Fragments
	private YappyMessengerPagerAdapter mPagerAdapter;
	/**
	 * Null when the inflated layout has no pager view. The methods below test it to choose between
	 * paging (phone format) and replacing the fragment in the conversation container (tablet
	 * format).
	 */
	private ViewPager mPager;
	/**
	 * Starts true, and onCreate sets it false once a pager is found, so it stays true only for the
	 * layout without a pager.
	 */
	public boolean IsTabletLandscape = true;
	
	private Handler handler;
	private DrawerLayout drawer;
	/**
	 * Static, so one value is shared by every instance of this activity and survives into a new
	 * instance. DrawerListener writes it; onBackPressed reads it so an open drawer closes before
	 * any other back handling.
	 */
	private static boolean drawerClosed = true;
	private RelativeLayout drawerBody, drawerTopBody;
	private ListView drawerList;
	/**
	 * Set by onNewIntent when an extra selects a conversation. onResume consumes it on non-tablets
	 * to move the pager to the conversation page.
	 */
	private boolean viaIntent = false;
	RelativeLayout proUpgrade;
	/**
	 * Holds the thread that polls for the first account sync, so onPause can interrupt it.
	 */
	private Thread dialogUpdater;
	/**
	 * Holds the first-sync progress dialog so onPause can dismiss it.
	 */
	private ProgressDialog initialSyncDialog;
	/**
	 * Kept in a field so onDestroy can unregister the same observer instance from the shared
	 * AccountAdapter.
	 */
	private DataSetObserver accountObserver;
	SwipeRefreshLayout swipeLayout;
	
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yappy_messenger);
		
		LayoutUtils.ConfigureUserVoice(this);
		
		// Created in both layouts, because the branch without a pager takes its fragments from
		// this adapter's getItem as well.
		mPagerAdapter  = new YappyMessengerPagerAdapter(getSupportFragmentManager());
		mPager = findViewById(R.id.pager);
    	if(mPager != null){
    		// Setup Adapter
    		mPager.setAdapter(mPagerAdapter);
    		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    			@Override
    			public void onPageScrollStateChanged(int arg0) {}
    			
    			@Override
    			public void onPageScrolled(int arg0, float arg1, int arg2) {}
    			
    			@Override
    			public void onPageSelected(int position) {
    				// "Convo" is the string the adapter's getTag returns for position 1. The
    				// lookup gives null until that fragment exists, hence the null checks below.
    				Fragment frag = getSupportFragmentManager().findFragmentByTag("Convo");
    				
    				// Page 0 is the conversation list, so the keyboard is hidden and the
    				// conversation fragment is told it is no longer visible. While IsNewConvo is
    				// set, slot 1 holds a Fragment_NewMessage, so the check keeps the cast to
    				// Fragment_Conversation from running on it.
    				if(position == 0){
    					Utils.hideSoftKeyboard(MessengerActivity.this);
    					if(frag != null && !mPagerAdapter.IsNewConvo){
        					((Fragment_Conversation)frag).SetIsVisible(false);
        				}
    				}else{
    					if(frag != null && !mPagerAdapter.IsNewConvo){
        					((Fragment_Conversation)frag).SetIsVisible(true);
        				}
    				}
    			}
    		});
    		
    		IsTabletLandscape = false;
    	}else{
    		// Initial Fragment Load
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		// Without a pager, both fragments go straight into their containers. IsNewConvo is
    		// still false here, so getItem(1) yields a Fragment_Conversation.
    		transaction.replace(R.id.messageFragment, mPagerAdapter.getItem(0));
    		transaction.replace(R.id.conversationFragment, mPagerAdapter.getItem(1));
    		transaction.commit();
    	}
    	
    	// Created on the main thread during onCreate. Runnables posted to it (the sync dialog
    	// cancel, delayed pager moves, drawer menu actions) therefore run on the UI thread.
    	handler = new Handler();
		
		// Drawer init
		drawer = findViewById(R.id.drawer_layout);
		
		// The shadow is set with Gravity.START only from API 14 up; older versions get no shadow.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		drawer.setDrawerListener(new DrawerListener());
		drawerBody = findViewById(R.id.drawer_body);
		drawerTopBody = findViewById(R.id.drawer_top_body);
		
		final Spinner spinner = findViewById(R.id.device_list);
		// A process-wide singleton shared with onNewIntent and RefreshAvatar, so the spinner shows
		// the same selection the rest of the app uses.
		final AccountAdapter adapter = AccountAdapter.getInstance();
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id, not the position, goes to SetSelectedAccount. The drawer avatar is
				// then reloaded for the new account and the drawer closes.
				adapter.SetSelectedAccount(id);
				RefreshAvatar();
				drawer.closeDrawers();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Starts the spinner on the account the shared adapter already holds as selected.
		spinner.setSelection(adapter.GetSelectedAccountPosition());
		
		// Keeps the spinner matching the adapter when the selected account changes elsewhere, for
		// example from onNewIntent. The comparison stops it from re-selecting the row it already
		// shows. onDestroy unregisters it.
		accountObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				if(spinner.getSelectedItemPosition() != adapter.GetSelectedAccountPosition()){
					spinner.setSelection(adapter.GetSelectedAccountPosition());
				}
			}
		};
		adapter.registerDataSetObserver(accountObserver);
		
		drawerList = findViewById(R.id.action_list);
		
		// The order of these four items fixes the positions SlideMenuClickListener switches on: 0
		// Message from PC, 1 Settings, 2 Help & feedback, 3 About. Reordering here needs the same
		// change there.
		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
		
		navDrawerItems.add(new NavDrawerItem("Message from PC", R.drawable.ic_computer));
		navDrawerItems.add(new NavDrawerItem("Settings", R.drawable.ic_action_settings));
		navDrawerItems.add(new NavDrawerItem("Help & feedback", R.drawable.ic_action_help));
		navDrawerItems.add(new NavDrawerItem("About", R.drawable.ic_info));
		
		NavDrawerListAdapter drawerAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		drawerList.setAdapter(drawerAdapter);
		
		drawerList.setOnItemClickListener(new SlideMenuClickListener());
		
		// Cleared before the onNewIntent call at the end of onCreate, which may set it again.
		viaIntent = false;
		
		proUpgrade = findViewById(R.id.proUpgrade);
		// Pro users never see the upgrade row. OpenDrawer hides it again if the user has become
		// pro since, but nothing shown here makes it visible again.
		if(PreferenceStorage.GetIsPro(this)){
			proUpgrade.setVisibility(View.GONE);
		}else{
			proUpgrade.setVisibility(View.VISIBLE);
			proUpgrade.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The dialog has only a positive button. It opens SetupActivity with the
					// showPurchase extra set to true.
					AlertDialog.Builder builder = new AlertDialog.Builder(MessengerActivity.this);
					builder.setTitle("Yappy Pro - 7 day trial");
					builder.setMessage("Yappy Pro offers you tons of features and extras to enhance your Yappy experience.\n\n" +
										Html.fromHtml("&#8226; Yap Mode<br/>&#8226; Online Search<br/>&#8226; Online Themes<br/>&#8226; Online Scheduler<br/>&#8226; No Online Ads" +
												"<br/>&#8226; XMPP(Jabber) integration<br/>&#8226; Online Analytics<br/>&#8226; Message Signatures<br/>&#8226; Unlimited message retention<br/>") +
										"\n\nWe are a small passionate team and are NOT backed by venture capital. Help us pay for our high end infrastucture so we can" +
										" focus on adding awesome new features!")
							.setPositiveButton(Html.fromHtml("<b>Try free for 7 days now!</b>"), new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                    	Intent purchaseIntent = new Intent(MessengerActivity.this, SetupActivity.class);
			                    	purchaseIntent.putExtra("showPurchase", true);
			                    	// CLEAR_TOP with NEW_TASK makes SetupActivity the top of its
			                    	// task, finishing any activities above an existing instance.
			                    	purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			                    	MessengerActivity.this.startActivity(purchaseIntent);
			                    }
			               });
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
		
		RelativeLayout yapModeLayout = findViewById(R.id.yapMode);
		yapModeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads the stored jabber mode, saves the opposite value and swaps the icon.
				// Turning the mode off schedules a Synchronizer run; turning it on asks
				// ServiceManager to check the synchronization services, passing true.
				ImageView yapIcon = drawer.findViewById(R.id.yapIcon);
				if(PreferenceStorage.GetJabberMode(getBaseContext())){
					PreferenceStorage.SaveJabberMode(getBaseContext(), false);
					Synchronizer.ScheduleRun();
					yapIcon.setImageDrawable(getResources().getDrawable(R.drawable.yap_off));
				}else{
					PreferenceStorage.SaveJabberMode(getBaseContext(), true);
					ServiceManager.checkSynchronizationServices(getBaseContext(), true);
					yapIcon.setImageDrawable(getResources().getDrawable(R.drawable.yap_on));
				}
			}
		});
		
		// A background thread sleeps 200 ms and then posts the permission check to the main
		// looper, so the check and request run on the UI thread after onCreate has returned. If
		// the sleep is interrupted, the stack trace is printed and the check still runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				final Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
				        // If any one of these sixteen permissions is missing, all sixteen are
				        // requested together. The result comes back under
				        // askForPermissions.
				        if(ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
			                || ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.RECEIVE_MMS) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
			            	|| ActivityCompat.checkSelfPermission(MessengerActivity.this.getBaseContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				            // The result arrives in onRequestPermissionsResult under request code
				            // 100.
				            ActivityCompat.requestPermissions(MessengerActivity.this, new String[]{android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest.permission.INTERNET, 
				            									android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.ACCESS_WIFI_STATE,
				            									android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				            						      		android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_MMS,
				            						      		android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.SEND_SMS, android.Manifest.permission.VIBRATE, android.Manifest.permission.READ_CONTACTS,
				            						      		android.Manifest.permission.CALL_PHONE},
				                    				askForPermissions);
				        }
					}
				});
			}
		}).start();
        
		// The launch intent goes through the same handler as later intents, so extras on the first
		// launch select accounts and conversations exactly as re-delivered intents do.
		onNewIntent(getIntent());
	}
	
	/**
	 * Request code shared by the requestPermissions call in onCreate and the matching case in
	 * onRequestPermissionsResult.
	 */
	private static final int askForPermissions = 100;
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 100 is handled here; any other code goes to the superclass.
		switch (requestCode) {
	        case askForPermissions: {
	            // Initial
	            Map<String, Integer> perms = new HashMap<String, Integer>();
	            // Every one of the sixteen permissions is pre-set to GRANTED, so a name absent
	            // from the result arrays counts as granted and the perms.get comparisons below
	            // never unbox a null. For example, if the system returns empty arrays, every
	            // lookup yields GRANTED and no dialog is shown.
	            perms.put(android.Manifest.permission.RECEIVE_BOOT_COMPLETED, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.CHANGE_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.RECEIVE_MMS, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
            	perms.put(android.Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
	            
	            
	            // Fill with results
	            for (int i = 0; i < permissions.length; i++)
	                perms.put(permissions[i], grantResults[i]);
	            
	            // Check that every permission was granted
	            if (perms.get(android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.RECEIVE_MMS) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
	            	|| perms.get(android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
            		|| perms.get(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
            		|| perms.get(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            		
	                // One flag per permission, read back from the merged map, decides which names
	                // the message below lists.
	                boolean canBoot = (perms.get(android.Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED), 
	                		canInternet = (perms.get(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED),
	                		canAccounts = (perms.get(android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED),
	                		canLock = (perms.get(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED),
	                		canWifi = (perms.get(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED),
							canWifiState = (perms.get(android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED),
							canNetworkState = (perms.get(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED),
							canWrite = (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED),
							canPhoneState = (perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED),
							canReadSMS = (perms.get(android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED),
							canMMS = (perms.get(android.Manifest.permission.RECEIVE_MMS) == PackageManager.PERMISSION_GRANTED),
							canSMS = (perms.get(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED),
							canSendSMS = (perms.get(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED),
							canVibrate = (perms.get(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED),
							canContacts = (perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED),
	                		canCall = (perms.get(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
	                
	                
	                
	                // There is no space after the colon, and each denied name is followed by a
	                // space. Names are appended in the order of these checks, not the request
	                // order. If only READ_SMS and SEND_SMS are denied, the text becomes
	                // "Permissions not granted:SEND_SMS READ_SMS ".
	                String permsNotGranted = "Permissions not granted:";
	                if(!canBoot){
	                	permsNotGranted += "RECEIVE_BOOT_COMPLETED ";
	                }
	                if(!canInternet){
	                	permsNotGranted += "INTERNET ";
	                }
	                if(!canAccounts){
	                	permsNotGranted += "GET_ACCOUNTS ";
	                }
	                if(!canLock){
	                	permsNotGranted += "WAKE_LOCK ";
	                }
	                if(!canWifi){
	                	permsNotGranted += "ACCESS_WIFI_STATE ";
	                }
	                if(!canWifiState){
	                	permsNotGranted += "CHANGE_WIFI_STATE ";
	                }
	                if(!canNetworkState){
	                	permsNotGranted += "ACCESS_NETWORK_STATE ";
	                }
	                if(!canWrite){
	                	permsNotGranted += "WRITE_EXTERNAL_STORAGE ";
	                }
	                if(!canPhoneState){
	                	permsNotGranted += "READ_PHONE_STATE ";
	                }
	                if(!canMMS){
	                	permsNotGranted += "RECEIVE_MMS ";
	                }
	                if(!canSMS){
	                	permsNotGranted += "RECEIVE_SMS ";
	                }
	                if(!canContacts){
	                	permsNotGranted += "READ_CONTACTS ";
	                }
	                if(!canCall){
	                	permsNotGranted += "CALL_PHONE ";
	                }
	                if(!canVibrate){
	                	permsNotGranted += "VIBRATE ";
	                }
	                if(!canSendSMS){
	                	permsNotGranted += "SEND_SMS ";
	                }
	                if(!canReadSMS){
	                	permsNotGranted += "READ_SMS ";
	                }
	                
	            		
	                // Pressing OK finishes the activity. The permissions are asked for again only
	                // when onCreate next runs.
	                new AlertDialog.Builder(this)
                           .setTitle("Permission Error")
                            .setMessage("You must grant all permissions in order for Yappy to work properly. Please restart the app and try again if you wish to continue.\n" + permsNotGranted)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
									MessengerActivity.this.finish();
								}
							})
                            .create()
                            .show();
	            }
	        }
	            break;
	        default:
				// Request codes other than 100 get the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Null when the intent carries no extras, in which case nothing below runs.
		Bundle b = intent.getExtras();
		if(b != null){
			if(b.containsKey("SelectedDevice")){
				// The selection changes only when none is selected yet or the identifier differs,
				// ignoring case. That avoids a redundant SetSelectedAccount and the observer callback
				// it triggers.
				if(AccountAdapter.getInstance().GetSelectedAccount() == null || AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier().compareToIgnoreCase(b.getString("SelectedDevice")) != 0)
					AccountAdapter.getInstance().SetSelectedAccount(b.getString("SelectedDevice"));
				// The key is removed from the intent itself, so a later pass over this same Intent
				// object does not apply the selection again.
				intent.removeExtra("SelectedDevice");
			}
				
			
			if(b.containsKey("SelectedConversation")){
				// The conversation is selected by its string identifier before OpenConversation
				// reloads messages for the selected conversation.
				ConversationAdapter.getInstance().SetSelectedItem(b.getString("SelectedConversation"));
				
				// Tells onResume to move the pager to the conversation page on non-tablets.
				viaIntent = true;
				OpenConversation();
				
				if(b.containsKey("NotificationID")){
					// The notification id is stored as a long and narrowed to int before it is
					// cleared.
					NotificationManager.ClearNotification((int)b.getLong("NotificationID"));
				}
				
				intent.removeExtra("SelectedConversation");
			}
			
			if(b.containsKey("ConversationID")){
				// Defaults to -1 when the key's value is not a long. The same number, narrowed to
				// int, is used as the notification id, so clearing the notification and finding
				// the conversation both rely on one value.
				long convoID = b.getLong("ConversationID", -1);
				
				NotificationManager.ClearNotification((int)convoID);
				Conversation convo = ConversationAdapter.getInstance().GetConversationByID(convoID);
				// Marks the conversation read only when it exists and has at least one unread
				// message, so an id that matches nothing, or an already-read conversation, causes
				// no write.
				if(convo != null && convo.getNumberUnread() > 0){
					ConversationAdapter.getInstance().SetRead(convo);
				}
				intent.removeExtra("ConversationID");
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Only a non-tablet with the messenger disabled is sent to LandingActivity, and the rest of
		// onResume is skipped.
		if(!PreferenceStorage.GetIsTablet(this) && !PreferenceStorage.GetEnableMessenger(this)){
			Intent setup = new Intent(MessengerActivity.this, LandingActivity.class);
			setup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setup);
			finish();
			return;
		}
		
		// Paired with setIsVisible(false) in onPause, so the app-wide flag is true only between
		// resume and pause.
		EJApp.setIsVisible(true);
		
		// Ensure drawer is the correct length
		ResizeDrawer(-1);
		
		// Show loading dialog if we are doing the first full account sync
		if(PreferenceStorage.GetLastAccountSyncDate(this) == -1L){
			// The dialog is indeterminate and cannot be cancelled by the user. Only the thread
			// below, or onPause, closes it.
			final ProgressDialog pDialog = ProgressDialog.show(MessengerActivity.this, "Please Wait", "Completing initial setup.\nThis may take a little while if you have a slow internet connection.", true, false);
			// Kept so that onPause can dismiss this dialog if the activity leaves the screen
			// before the sync ends.
			initialSyncDialog = pDialog;
			// Polls the stored sync date every 50 ms after scheduling a run. The dialog is
			// cancelled on the main thread through handler once the date changes from -1. onPause
			// dismisses the dialog and interrupts the thread, which then ends.
			dialogUpdater = new Thread(new Runnable() {
				@Override
				public void run() {
					// A sync run is scheduled before polling starts. An interrupt during a sleep
					// returns at once and leaves the dialog to onPause.
					Synchronizer.ScheduleRun();
					do{
						try { Thread.sleep(50);
						} catch (InterruptedException e) { return; }
					}while(PreferenceStorage.GetLastAccountSyncDate(getApplicationContext()) == -1L);
					// The dialog has to be cancelled on the UI thread, so the cancel is posted to
					// the handler instead of being called from this worker thread.
					handler.post(new Runnable() {
						public void run() {
							pDialog.cancel();
						}
					});
				}
			});
			dialogUpdater.start();
		}
		
		// With messenger auto sync off, the conversation list is refreshed on every resume.
		if(!PreferenceStorage.GetMessengerAutoSync(this))
			MessengerFacade.RefreshConversationList();
		
		if(viaIntent && !PreferenceStorage.GetIsTablet(EJApp.getAppContext())){
			// Cleared before the delayed move, so a later resume without a new intent does not
			// jump to the conversation page again.
			viaIntent = false;
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 50 ms later. It moves to page 1 only when a pager exists and a
					// conversation is selected (index above -1); otherwise the list stays in view.
					if(mPager != null && ConversationAdapter.getInstance().GetSelectedConversationIndex() > -1){
						mPager.setCurrentItem(1);
					}
				}
			}, 50L);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Tells the app the screen is no longer in the foreground, matching the true set in
		// onResume.
		EJApp.setIsVisible(false);
		// The first-sync dialog and its polling thread end here; onResume starts them again while
		// the sync is still pending.
		if(dialogUpdater != null)
			dialogUpdater.interrupt();
		if(initialSyncDialog != null)
			initialSyncDialog.dismiss();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The spinner and this observer leave the shared adapter, which outlives this activity.
		Spinner spinner = findViewById(R.id.device_list);
		spinner.getAdapter().unregisterDataSetObserver(accountObserver);
		spinner.setAdapter(null);
	}
	
	@Override
	public void onBackPressed() {
	    // In the paged layout, back steps one page toward the list. IsNewConvo is cleared first,
	    // so the adapter swaps the composer for a conversation fragment as the pager moves.
	    if(mPager != null && mPager.getCurrentItem() != 0){
	    	if(mPagerAdapter.IsNewConvo)
	    		mPagerAdapter.SetIsNewConvo(false);
	    	
	        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
	    }else{
	    	// On the first page, or without a pager, back closes an open drawer first, then leaves
	    	// an open composer through AfterNewMessage. Only when neither applies does it fall
	    	// through to the default back behaviour.
	    	if(!drawerClosed){
	    		drawer.closeDrawers();
	    		return;
	    	}else if(mPagerAdapter.IsNewConvo){
	    		AfterNewMessage();
	    		return;
	    	}
	    	
	        super.onBackPressed();
	    }
	}
	
	/**
	 * Before opening, it brings the pro row and yap icon up to date with stored preferences, since
	 * they may have changed while the drawer was closed. Below API 14 the drawer is opened by its
	 * view, not by gravity.
	 */
	@SuppressLint("InlinedApi") public void OpenDrawer(int toolbarHeight){
		if(PreferenceStorage.GetIsPro(this)){
			proUpgrade.setVisibility(View.GONE);
		}
		
		ImageView yapIcon = drawer.findViewById(R.id.yapIcon);
		if(!PreferenceStorage.GetJabberMode(getBaseContext())){
			yapIcon.setImageDrawable(getResources().getDrawable(R.drawable.yap_off));
		}else{
			yapIcon.setImageDrawable(getResources().getDrawable(R.drawable.yap_on));
		}
		
		ResizeDrawer(toolbarHeight);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			drawer.openDrawer(Gravity.START);
		else
			drawer.openDrawer(drawerBody);
	}
	/**
	 * Sets the header height to 0.5625 (9/16) of the drawer body's layout width. For a width of
	 * 320 px the header becomes (int)(0.5625 * 320) = 180 px. The width is read from layout
	 * params, not from measurement.
	 */
	private void ResizeDrawer(int toolbarHeight){
		// Ensure drawer is the correct length
		int topHeight = (int) (0.5625f * drawerBody.getLayoutParams().width);
		drawerTopBody.getLayoutParams().height = topHeight;
		drawerTopBody.requestLayout();
	}
	/**
	 * Does nothing when no account is selected. Otherwise it passes the account's unique
	 * identifier, its avatar URL and the string "62" to a new AvatarLoaderTask that loads into the
	 * drawer's avatar view.
	 */
	private void RefreshAvatar(){
		// Set the current Account
		Account currAccount = AccountAdapter.getInstance().GetSelectedAccount();
		if(currAccount != null){
			ImageView avatarView = drawerBody.findViewById(R.id.avatar);
			new AvatarLoaderTask(avatarView, false).execute(currAccount.getUniqueIdentifier(), currAccount.getAvatarURL(), "62");
		}
	}
	/**
	 * Keeps the static drawerClosed flag current for onBackPressed and reloads the avatar each
	 * time the drawer finishes opening.
	 */
	private class DrawerListener implements DrawerLayout.DrawerListener{
		@Override
		public void onDrawerClosed(View drawerView) {
			drawerClosed = true;
		}
 		@Override
		public void onDrawerOpened(View arg0) {
 			drawerClosed = false;
 			RefreshAvatar();
		}
		@Override
		public void onDrawerSlide(View arg0, float arg1) {}
		@Override
		public void onDrawerStateChanged(int arg0) {}
		
	}
	
	private class SlideMenuClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// The drawer is closed at once, and the chosen action runs 150 ms later through the
			// handler. Positions match the order of the list built in onCreate.
			drawer.closeDrawers();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Message from PC
					if(position == 0){
						Intent messageFromPCIntent = new Intent(MessengerActivity.this, MessageFromPCActivity.class);
						MessengerActivity.this.startActivity(messageFromPCIntent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					// Settings
					else if(position == 1){
						Intent settings = new Intent(MessengerActivity.this, SetupActivity.class);
						MessengerActivity.this.startActivity(settings);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					// Help and feedback
					else if(position == 2){
						// Opens the UserVoice help and feedback screen, configured in onCreate
						// through LayoutUtils.ConfigureUserVoice.
						UserVoice.launchUserVoice(MessengerActivity.this);
					}
					// About
					else if(position == 3){
						Intent about = new Intent(MessengerActivity.this, AboutActivity.class);
						MessengerActivity.this.startActivity(about);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
			}, 150L);
		}
		
    }
	
	/**
	 * Pager adapter holding the conversation list and either the conversation
	 * or the new message fragment.
	 */
	private class YappyMessengerPagerAdapter extends FixedFragmentStatePagerAdapter {
		public YappyMessengerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The outer class reads this flag directly. Changes go through SetIsNewConvo, whose
		 * notifyDataSetChanged makes the pager query getItemPosition again and swap the second
		 * page.
		 */
		private boolean IsNewConvo = false;
		public void SetIsNewConvo(boolean newIsConvo){
			IsNewConvo = newIsConvo;
			notifyDataSetChanged();
		}
		
		@Override
		public String getTag(int pos){
			// Position 0 maps to "ConvoList" and 1 to "Convo"; the page-change listener looks up
			// the fragment by "Convo".
			return labels[pos];
		}
		String[] labels = {"ConvoList", "Convo"};

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new fragment. Slot 1 is a Fragment_NewMessage while IsNewConvo is
			// true and a Fragment_Conversation otherwise, so the flag must be set before this is
			// called.
			if(position == 0)
				return new Fragment_ConversationList();
			else{
				if(!IsNewConvo)
					return new Fragment_Conversation();
				else 
					return new Fragment_NewMessage();
			}
		}
		
		@Override
		public int getItemPosition(Object object) {
			// A fragment keeps its slot only when its exact class matches the current state;
			// anything else gets POSITION_NONE, so the pager drops it and calls getItem again.
			// After SetIsNewConvo(true), the live Fragment_Conversation returns POSITION_NONE and
			// getItem(1) supplies a Fragment_NewMessage. Subclasses never match, because the class
			// comparison is exact.
			if(object.getClass().equals(Fragment_ConversationList.class)){
				return 0;
			}else if(object.getClass().equals(Fragment_NewMessage.class) && IsNewConvo){
				return 1;
			}else if(object.getClass().equals(Fragment_Conversation.class) && !IsNewConvo){
				return 1;
			}else{
				return POSITION_NONE;
			}
		}

		@Override
		public int getCount() {
			// Fixed at two pages: the list and one conversation or composer slot.
			return 2;
		}
	}
	
	/**
	 * Reload the messages of the selected conversation and open it
	 */
	public void OpenConversation(){
		// Without a pager and with the composer showing, AfterNewMessage first puts a conversation
		// fragment back in the container. That also clears IsNewConvo, so the direct reload branch
		// below runs.
		if(mPager == null && mPagerAdapter.IsNewConvo)
			AfterNewMessage();
		
		if(mPagerAdapter.IsNewConvo){
			// In the paged layout the flag is cleared, which replaces the composer, and the reload
			// runs 200 ms later through the handler.
			mPagerAdapter.SetIsNewConvo(false); // Notify the adapter of a change
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reload the messages of the selected conversation
					MessagesAdapter.getInstance(getBaseContext()).ReloadMessages(null, false, ConversationAdapter.getInstance().GetSelectedConversation());
				}
			}, 200L);
		}else{
			MessagesAdapter.getInstance(getBaseContext()).ReloadMessages(null, false, ConversationAdapter.getInstance().GetSelectedConversation());
		}
		
		// Open the conversation
		if(mPager != null){
			// Only the paged layout needs to move; in the two-container layout the conversation is
			// already on screen.
			mPager.setCurrentItem(1);
		}
	}
	
	/**
	 * Open a fragment to allow the user to create a new message
	 */
	public void NewConversation(){
		// The flag is set first so that getItem(1), in either layout, yields a
		// Fragment_NewMessage.
		mPagerAdapter.SetIsNewConvo(true);
		if(mPager != null){ // We are on phone format
			mPager.setCurrentItem(1);
		}else{ // We are on tablet format
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			transaction.replace(R.id.conversationFragment, mPagerAdapter.getItem(1));
    		transaction.commit();
		}
	}
	
	/**
	 * After a new message has been sent return to the conversation list
	 */
	public void AfterNewMessage(){
		// The flag is cleared first, so the container gets a new Fragment_Conversation in the
		// two-container layout and the pager swaps out the composer in the paged one.
		mPagerAdapter.SetIsNewConvo(false);
		
		// Close the current fragment
		if(mPager != null){ // We are on phone format
			// In the paged layout, leaving the composer means returning to the list on page 0.
			mPager.setCurrentItem(0);
		}else{ // We are on tablet format
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(R.id.conversationFragment, mPagerAdapter.getItem(1));
    		transaction.commit();
		}
	}
}
