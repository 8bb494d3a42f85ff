/*
 * Keeps one shared list of messenger accounts, read from the local database, and shows it in
 * Android list and drop-down views. RefreshAccounts reconciles that list on the main thread with a
 * fresh set of accounts. It removes accounts that have gone from both the list and the database,
 * updates the ones that match, and inserts new ones. It then repairs the stored selection. The
 * selection is kept in PreferenceStorage as a database row id, with -1 meaning none, and changing
 * it through SetSelectedAccount refreshes the conversation list through MessengerFacade.
 */
package com.midador.yappy.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.yappy.dto.Account;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;

@SuppressLint("InflateParams") public class AccountAdapter extends ArrayAdapter<Account> {
	/**
	 * Shared adapter. getInstance builds it on first use with the application context, and
	 * KillInstance clears it so the next call builds a new one.
	 */
	private static AccountAdapter Instance;
	private Context context;
	private ArrayList<Account> Accounts = new ArrayList<Account>();
	
	private YappyDatabaseHelper dbHelper;
		
	private AccountAdapter(Context context)
	{
		super(context, 0);
		this.context = context;
		
		// In a new instance dbHelper has no value yet, so this branch always runs and the account
		// list is read from the database once per instance.
		if (dbHelper == null)
		{
			dbHelper = new YappyDatabaseHelper(context);		
			Accounts = dbHelper.GetAccounts();
		}
	}
	
	public static AccountAdapter getInstance() {			
		if (Instance == null) {		
			Instance = new AccountAdapter(EJApp.getAppContext());
		}
		
		return Instance;		
	}

	/**
	 * Views still bound to the old adapter keep using it; only later getInstance calls see a
	 * freshly loaded list.
	 */
	public static void KillInstance() {
		if (Instance != null) {
			Instance = null;
		}
	}	

	@Override
	public int getCount() {		
		return Accounts.size();
	}

	@Override
	public Account getItem(int position) {		
		return Accounts.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// Items are identified by database row id, so the id a list reports can be passed straight
		// to SetSelectedAccount.
		return Accounts.get(position).getUniqueRowID();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // A recycled row view is reused as is; a new one is inflated only when the list has none
	    // to offer.
	    if (convertView == null)
	    {
	        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.list_item_account, null);
	    }

		((TextView)convertView.findViewById(R.id.txtTitle)).setText(Accounts.get(position).getNickName());
		((TextView)convertView.findViewById(R.id.txtSubTitle)).setText(Accounts.get(position).getIdentifier());		

	    return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
	    if (convertView == null)
	    {
	        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.list_item_account_dropdown, null);
	    }
	    
		Account account = Accounts.get(position);

		// Add the account name
		((TextView)convertView.findViewById(R.id.txtTitle)).setText(
		  account.getNickName()			
		  	+ ((account.getIdentifier().length() > 0) ?
		  		" - " + account.getIdentifier() : ""));
		
	    return convertView;
	}
	
	public void RefreshAccounts (Account[] newAccounts)
	{		
		// A null array changes nothing, while an empty array removes every account.
		if (newAccounts == null) return;
		
		// Apply the changes on the main thread
		// All list and DB changes run on the main thread, so Accounts is only changed there and
		// notifyDataSetChanged is called from the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
	        @Override
	        public void run() {
	        	// Removals are collected first because removing from Accounts while iterating it
	        	// would throw ConcurrentModificationException.
	        	ArrayList<Account> toRemove = new ArrayList<Account>();
	    		
	    		for (Account ac : Accounts)
	    		{
	    			Boolean found = false;
	    			for (Account acNew : newAccounts)
	    				if (ac.getUniqueIdentifier().compareTo(acNew.getUniqueIdentifier()) == 0)
	    				{
	    					found = true;
	    					break;
	    				}
	    		
	    			if (!found)
	    				toRemove.add(ac);
	    		}
	    		
	    		// Remove the ones that need removing
	    		for (Account rem : toRemove)
	    		{
	    			// Remove from DB
	    			dbHelper.RemoveAccount(rem.getUniqueRowID());
	    			
	    			// Remove from runtime Accounts list
	    			Accounts.remove(rem);
	    		}
	    		
	    		// Update all the other Accounts
	    		for (Account nac : newAccounts)
	    		{
	    			Boolean accountFound = false;
	    			for (Account acc : Accounts)
	    			{
	    				// Matching is by exact unique identifier, and fields are copied onto the
	    				// existing object so its row id is kept.
	    				if (acc.getUniqueIdentifier().compareTo(nac.getUniqueIdentifier()) != 0) continue;
	    				
	    				accountFound = true;
	    				acc.setAvatarURL(nac.getAvatarURL());
	    				acc.setIsThisDevice(nac.getIsThisDevice());
	    				acc.setNickName(nac.getNickName());
	    				acc.setIdentifier(nac.getIdentifier());
	    				
	    				// Update the DB
	    				dbHelper.UpdateAccount(acc);
	    				break;
	    			}
	    			
	    			if (!accountFound)
	    			{
	    				// Add to DB and runtime list
	    				Accounts.add(nac);
	    				dbHelper.AddAccount(nac);
	    				// The new account gets its row id by looking it up after the insert, so
	    				// later selection checks can find it by row id.
	    				nac.setUniqueRowID(dbHelper.GetAccountID(nac.getUniqueIdentifier()));
	    			}	    				
	    		}
	    		
	    		// Check if currently selected account is still in existence.  If not, clear the selection
	    		if (PreferenceStorage.GetSelectedAccount(context) > -1)	    		
	    		{
	    			Boolean accountStillExists = false;
	    			for (Account acc : Accounts)
	    				if (acc.getUniqueRowID() == PreferenceStorage.GetSelectedAccount(context))
	    				{
	    					accountStillExists = true;
	    					break;
	    				}
	    			
	    			if (!accountStillExists)
	    				PreferenceStorage.SaveSelectedAccount(context, -1L);
	    		}

	    		// No selected account, so find the default device to select as primary
	    		if (PreferenceStorage.GetSelectedAccount(context) == -1)
	    			for (Account acc : Accounts) {
	    				// The first account flagged as this device becomes the selection, and its
	    				// conversations are loaded. If none is flagged, the selection stays -1.
	    				if (acc.getIsThisDevice()) {
	    					// The selection is -1 at this point, so this call saves the new id and
	    					// refreshes the conversation list.
	    					SetSelectedAccount(acc.getUniqueRowID());
	    					break;
	    				}
	    			}			
	    		
	    		// Views are told about the change once, after all list edits and the selection
	    		// repair are done.
	    		notifyDataSetChanged();
	        }
	    });	
	}
	
	public long GetSelectedAccountID() {
		return PreferenceStorage.GetSelectedAccount(context);
	}
	
	/**
	 * Returns -1 when nothing is selected or the selected row id is not in the list.
	 */
	public int GetSelectedAccountPosition() {
		for (int i = 0; i < Accounts.size(); i++) {
			if (Accounts.get(i).getUniqueRowID() == PreferenceStorage.GetSelectedAccount(context)) {
				return i;
			}
		}

		return -1;
	}
	
	public Account GetSelectedAccount() {		
		for (Account a : Accounts)
			if (a.getUniqueRowID() == PreferenceStorage.GetSelectedAccount(context))
				return a;

		// Returns null when no account matches the stored row id, including when the selection is
		// -1.
		return null;
	}
	
	public void SetSelectedAccount(long account) {
		// Only take action if the selection has changed
		if (PreferenceStorage.GetSelectedAccount(context) != account)
		{
			PreferenceStorage.SaveSelectedAccount(context, account);
			MessengerFacade.SetAndRefreshConversationList();
		}
	}

	public long getUniqueRowID(String uniqueidentifier)
	{		
		// Get account with matching identifier and return the UniqueRowID
		for (int i = 0; i < Accounts.size(); i++) {
			// The match here is case-sensitive, and -1 is returned if no account has this
			// identifier.
			if (Accounts.get(i).getUniqueIdentifier().compareTo(uniqueidentifier) == 0) {
				return Accounts.get(i).getUniqueRowID();
			}
		}

		return -1;	
	}
	
	public void SetSelectedAccount(String uniqueIdentifier)
	{
		for (Account account : Accounts) {
			// Unlike getUniqueRowID, this match ignores case, and an unknown identifier leaves the
			// selection unchanged.
			if (account.getUniqueIdentifier().compareToIgnoreCase(uniqueIdentifier) == 0) {
				SetSelectedAccount(account.getUniqueRowID());
				break;
			}
		}		
	}	
}
