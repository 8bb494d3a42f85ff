/*
 * Keeps one shared, in-memory list of the selected account's conversations and serves it to an
 * Android list view, or a subset filtered by participant name or phone while a search is active.
 * Incoming conversation arrays are merged on the handler's thread: entries are removed, updated in
 * place, or added with a temporary random row ID, then written to the database on a background
 * thread before the list is sorted newest first and refreshed. The selection is held as a row ID,
 * mirrored into PreferenceStorage and cached as an object until the selection changes or the list
 * is sorted. Updates for accounts other than the selected one go straight to the database and
 * leave the list untouched.
 */
package com.midador.yappy.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.WakeLockHolder;
import com.midador.endlessjabber.library.RandomGenerator;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Participant;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.AvatarLoaderTask;
import com.midador.yappy.utilities.ServerCommunicator;
import com.midador.yappy.utilities.SoundPlayer;
import com.midador.yappy.utilities.Utils;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversationAdapter extends BaseAdapter {  
	/**
	 * Single shared instance, created lazily by either getInstance overload and dropped by
	 * KillInstance so the next call rebuilds it from the database.
	 */
	private static ConversationAdapter Instance = null;
	private static String TAG = "ConversationAdapter";
	
	private YappyDatabaseHelper dbHelper;
	private ArrayList<Conversation> convos;
	/**
	 * Filtered subset built by SetSearch; while isSearch is true, the count, item, ID and
	 * selection lookups read this list instead of convos.
	 */
	private ArrayList<Conversation> searchConvos;
	private Handler mHandler;
	/**
	 * Cached object whose row ID equals the selected ID; SetSelectedItem and Sort set it to null
	 * so GetSelectedConversation scans the list again.
	 */
	private Conversation selectedConversation;
	// Search fields
	private Boolean isSearch = false;
	
	/**
	 * -1 means the ID has not been read yet; GetSelectedItemID then loads it from
	 * PreferenceStorage.
	 */
	private long selectedItemID = -1;
	/**
	 * Shared pool sized to the core count, used for avatar loading on HONEYCOMB and later.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(Utils.getCoresCount());
	
	/**
	 * Runs once per instance and loads the conversations of whichever account is selected at the
	 * moment of the first getInstance call.
	 */
	private ConversationAdapter()
    {
		if(dbHelper == null)
		{
			dbHelper = new YappyDatabaseHelper(EJApp.getAppContext());
			convos = dbHelper.GetConversations(AccountAdapter.getInstance().GetSelectedAccountID());
			searchConvos = new ArrayList<Conversation>();
		}
    }
	
    /**
     * A handler is stored only when none is set yet, so the first non-null handler passed is kept
     * until KillInstance.
     */
    public static ConversationAdapter getInstance(Handler mHandler)
   {
        if(Instance == null)
       {
    	   Instance = new ConversationAdapter();
       }
       if(Instance.mHandler == null) {
    	   Instance.mHandler = mHandler;
       }
        return Instance;
   }
    
    public static ConversationAdapter getInstance()
   {
        if(Instance == null)
       {
    	   Instance = new ConversationAdapter();
       }
        return Instance;
   }
    
    private void SetSelectedItemID(long selectedItemID)
    {
    	this.selectedItemID = selectedItemID;
    	PreferenceStorage.SetSelectedConversationID(EJApp.getAppContext(), selectedItemID);
    }
    /**
     * The stored preference is read only while the field is still -1; after that the field is
     * returned without reading preferences again.
     */
    private long GetSelectedItemID()
    {
    	if (selectedItemID == -1)
    	{
			selectedItemID = PreferenceStorage.GetSelectedConversationID(EJApp.getAppContext());
    	}
    	return selectedItemID;
    }
    
    public static void KillInstance()
   {
        if(Instance != null)
       {
               Instance = null;
       }
   }
	
	@Override
	public int getCount() {
		if(isSearch)
		{
			return searchConvos.size();
		}
		return convos.size();
	}

	@Override
	public Object getItem(int i) {
		// An index past the end of the active list gives null instead of an exception.
		if(!isSearch && i >= convos.size())
		{
			return null;
		}
		
		if(isSearch)
		{
			if(i >= searchConvos.size())
			{
				return null;
			}
			
			return searchConvos.get(i);
		}
		return convos.get(i);
	}

	@Override
	public long getItemId(int i) {
		if(!isSearch && i >= convos.size())
		{
			return -1;
		}
		if(isSearch)
		{
			if(i >= searchConvos.size())
			{
				return -1;
			}
			return searchConvos.get(i).getUniqueRowID();
		}
		return convos.get(i).getUniqueRowID();
	}
	/**
	 * Scans whichever list is active, so it returns -1 when nothing is selected or when the
	 * selected conversation is not in that list, for example because the search filter excludes
	 * it.
	 */
	public int GetSelectedConversationIndex()
	{
		if(GetSelectedItemID() > -1)
		{
			if(isSearch)
			{
				for(int i = 0; i < searchConvos.size(); i++)
				{
					if(searchConvos.get(i).getUniqueRowID() == GetSelectedItemID())
					{
						return i;
					}
				}
				
			} else 
			{
				for(int i = 0; i < convos.size(); i++)
				{
					if(convos.get(i).getUniqueRowID() == GetSelectedItemID())
					{
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	public void SetSelectedItem(long id)
	{
		YappyLogger.i(TAG, "Changing selected conversation to " + id);
		// GetSelectedConversation still returns the previously selected conversation here, because
		// the ID and cache are replaced only below.
		if(id != GetSelectedItemID())
		{
			MessagesAdapter.getInstance(EJApp.getAppContext()).ReloadMessages(null, false, GetSelectedConversation());
		}		
		SetSelectedItemID(id);
		
		selectedConversation = null;
		// Posts the refresh to the handler without sorting.
		this.NotifyModified(false, true);
		MessengerFacade.NotifyConversationChange();
	}
	
	/**
	 * A last message time of -1 marks a conversation for removal. For the selected account the
	 * merge runs on the handler's thread while the caller blocks on the latch, so this must not be
	 * called on that handler's own thread: the posted runnable could never run while it waits.
	 */
	public void UpdateConversations(final Conversation[] conversations, final String accountIdentifier)
	{
		// Resolved before branching, because both paths use this row ID for removals and
		// additions.
		final long accountID = AccountAdapter.getInstance().getUniqueRowID(accountIdentifier);
		if(AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier().compareTo(accountIdentifier) == 0)
		{
			final CountDownLatch latch = new CountDownLatch(1);
			
			getHandler().post(new Runnable(){
                public void run(){
                	final ArrayList<Conversation> toRemoveList = new ArrayList<Conversation>();
                	final ArrayList<Conversation> toUpdateList = new ArrayList<Conversation>();
                	final ArrayList<Conversation> toAddList = new ArrayList<Conversation>();
        			
        			boolean anyUpdated = false;
        			for (Conversation c : conversations)
        			{
        				boolean exists = false;
        				for (Conversation existing : convos)
        				{
        					if (existing.getUniqueIdentifier().compareTo(c.getUniqueIdentifier()) == 0)
        					{    
        						if(c.getLastMessageTime() == -1)
        						{
        							toRemoveList.add(existing);
        						} else
        						{
	        						// Previous values are saved before being overwritten so the
	        						// checks below can tell whether the selected conversation
	        						// changed.
	        						long prevTime = existing.getLastMessageTime();
	        						long prevViewed = existing.getLastViewed();
	        						existing.setLastViewed(c.getLastViewed());
	        						existing.setHasYappy(c.getHasYappy());
	        						existing.setLastMessageTime(c.getLastMessageTime());
	        						existing.setNumberScheduled(c.getNumberScheduled());
	        						existing.setNumberUnread(c.getNumberUnread());
	        						existing.setNumberUnreadSMS(c.getNumberUnreadSMS());
	        						existing.setHasYappy(c.getHasYappy());
	        						if(c.getParticipants() != null)
	        						{
	        							existing.setParticipants(c.getParticipants());
	        						}
	        						existing.clear();
	        						
	        						toUpdateList.add(existing);
	        						
	        						if(existing.getUniqueRowID() == GetSelectedItemID())
	        						{
	        							if(c.getLastViewed() != prevViewed)
	        							{
	        								MessagesAdapter.getInstance(EJApp.getAppContext()).UpdateLastViewed(c.getLastViewed());
	        							}
	        							// Only a changed last message time on the selected
	        							// conversation sets anyUpdated; for example a previous
	        							// time of 100 and an incoming 120 triggers a message
	        							// refresh, plus a sound when unread is above 0 and the app
	        							// is visible.
	        							if (existing.getUniqueRowID() == GetSelectedItemID() && c.getLastMessageTime() != prevTime)
	        							{
	        								anyUpdated = true;
	        								if(c.getNumberUnread() > 0 && EJApp.isIsVisible())
	        								{
	        									SoundPlayer.PlayIncomingMessageSound();
	        								}
	        							}
	        						}
        						}
        						
        						exists = true;
        					}
        				}
        				// A removal for a conversation the list does not have adds nothing.
        				if (!exists && c.getLastMessageTime() != -1)
        				{
    						// The random ID is temporary and gets replaced by the database row ID
    						// when the write thread adds the conversation.
    						ConvoGenerateUniqueID(c);
    						
    						toAddList.add(c);
    					} 
        			}
        			
        			// Removals and additions are applied only after the scan, so convos is not
        			// changed while it is being iterated.
        			for(Conversation c : toRemoveList)
        			{
        				convos.remove(c);
        			}
        			for(Conversation c : toAddList)
        			{
        				convos.add(c);
        			}
        			if (anyUpdated)
					{
	        			MessengerFacade.RefreshMessages(EJApp.getAppContext());
					}
        			
        			// The writes run on a background-priority thread while this thread polls the
        			// latch every 50 ms, so the sort and refresh below already see the row IDs
        			// from AddConversation.
        			final CountDownLatch writeLatch = new CountDownLatch(1);
        			new Thread(new Runnable()
        			{
        			    @Override
        			    public void run()
        			    {
        			    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                			for(Conversation c : toRemoveList)
                			{
                				dbHelper.RemoveConversation(c, accountID);
                			}
        					for (Conversation c : toUpdateList)
        					{
        						dbHelper.UpdateConversation(c);
        					}
        					for (Conversation c : toAddList)
        					{
                				c.setUniqueRowID(dbHelper.AddConversation(c, accountID));
        					}
        					writeLatch.countDown();
        			    }
        			}).start();
        			while(writeLatch.getCount() > 0)
        			{
        				try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
        			}
        			// Sorts and refreshes directly, since this already runs on the handler's
        			// thread.
        			NotifyModified(true,false);
        			// On a tablet with no selection, the first (newest) conversation is selected, once
        			// the new entries have their row IDs. If the list is empty, the ID is 0.
        			if(GetSelectedConversation() == null && PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && EJApp.isIsVisible())
        			{
        				SetSelectedItem(convos.size() > 0 ? convos.get(0).getUniqueRowID() : 0);
        			}
        			latch.countDown();
                }
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				YappyLogger.e(TAG, "UpdateConversations error", e);
			}
			
		} else 
		{
			// For another account each entry is written to the database directly: removed by
			// identifier, updated if it already exists there, otherwise added.
			for (Conversation c : conversations)
			{
				if(c.getLastMessageTime() == -1)
				{
					dbHelper.RemoveConversation(c.getUniqueIdentifier(), accountID); 
				} else if(dbHelper.conversationExists(accountIdentifier, c.getUniqueIdentifier()))
				{
					dbHelper.UpdateConversation(c);
				} else
				{
					dbHelper.AddConversation(c, accountID);
				}
			}
		}
	}
	
	public ArrayList<Conversation> GetConversations()
	{
		if(isSearch)
		{
			return searchConvos;
		}
		return convos;
	}
	
	/**
	 * Returns the cache if set, otherwise scans the active list for the selected ID and caches the
	 * match; null when nothing is selected or the ID is not in that list.
	 */
	public Conversation GetSelectedConversation()
	{
		if(selectedConversation != null)
		{
			return selectedConversation;
		}
		
		if(GetSelectedItemID() > -1)
		{
			if(isSearch)
			{
				for(Conversation c : searchConvos)
				{
					if(c.getUniqueRowID() == GetSelectedItemID())
					{
						selectedConversation = c;
						return selectedConversation;
					}
				}
			} else
			{
				for(Conversation c : convos)
				{
					if(c.getUniqueRowID() == GetSelectedItemID())
					{
						selectedConversation = c;
						return selectedConversation;
					}
				}
			}
		}
		selectedConversation = null;
		return null;
	}
	
	/**
	 * Draws random values until one matches no row ID in convos; only convos is checked.
	 */
	private void ConvoGenerateUniqueID(Conversation curr)
	{
		long uniqueRowID;
    	do
    	{
    		uniqueRowID = RandomGenerator.randInt(0, Integer.MAX_VALUE - 1);
    		
    		Boolean inUse = false;
    		for(Conversation c : convos)
    		{
    			if(c.getUniqueRowID() == uniqueRowID)
    			{
    				inUse = true;
    				break;
    			}
    		}
    		if(!inUse)
    		{
    			break;
    		}
    	} while(true);
    	
    	curr.setUniqueRowID(uniqueRowID);
	}
	
	/**
	 * With onUiOnly the optional sort and the refresh are posted to the handler; otherwise they
	 * run on the calling thread, which callers choose when they are already on it.
	 */
	public void NotifyModified(final boolean sort, boolean onUiOnly)
	{
		if (onUiOnly)
		{
			getHandler().post(new Runnable(){
                public void run(){
                	if (sort)
        			{
        				Sort();
        			}
        			notifyDataSetChanged();
                }
			});
		} else
		{
			if (sort)
			{
				Sort();
			}
			notifyDataSetChanged();
		}
	}
	
    @Override
	@SuppressLint("InflateParams")
	public View getView(int i, View view, ViewGroup vg) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) EJApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_conversation, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.avatar = view.findViewById(R.id.avatar);
			viewHolder.hasYappy = view.findViewById(R.id.yappyIndicator);
			viewHolder.name = view.findViewById(R.id.name);
			viewHolder.date = view.findViewById(R.id.date);
			viewHolder.unread = view.findViewById(R.id.unread);
			
			view.setTag(viewHolder);
		}
		
		// Reads from the active list, so the index must be in range for that list.
		Conversation convo = isSearch ? searchConvos.get(i) : convos.get(i);
		
		if (convo == null)
		{
			return null;
		}

		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		String names = convo.getFormattedNames();
		
		viewHolder.name.setText(names);
		if(convo.getNumberUnread() == 0)
		{
			viewHolder.unread.setVisibility(View.INVISIBLE);			
		}
		else
		{
			viewHolder.unread.setVisibility(View.VISIBLE);
			viewHolder.unread.setText(String.valueOf(convo.getNumberUnread()));
		}
		viewHolder.date.setText(convo.GetFormattedDateText());
		viewHolder.hasYappy.setVisibility(convo.getHasYappy() ? View.VISIBLE : View.INVISIBLE);
		
		// The avatar is reloaded only when a recycled view is bound to a different row ID, and the
		// old loader is cancelled first so its result does not land on this row. Only the first
		// participant's avatar is loaded.
		if(viewHolder.uniqueRowID != convo.getUniqueRowID())
		{
			viewHolder.uniqueRowID = convo.getUniqueRowID();
			
			if(viewHolder.avatarLoader != null)
			{
				viewHolder.avatarLoader.cancel(true);
				viewHolder.avatarLoader = null;
			}
			viewHolder.avatar.setVisibility(View.INVISIBLE);
		
			if(convo.getParticipants() != null)
			{
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// honeycomb
					viewHolder.avatarLoader = new AvatarLoaderTask(viewHolder.avatar, true).executeOnExecutor(executor, convo.getParticipants()[0].getAvatar());
				} else
				{	
					viewHolder.avatarLoader = new AvatarLoaderTask(viewHolder.avatar, true).execute(convo.getParticipants()[0].getAvatar());
				}
			}
		}
		
		return view;
	}

	/**
	 * Holds the row's views and the row ID it is currently bound to, which starts at 0 for a new
	 * holder.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public ImageView hasYappy;
		public TextView name;
		public TextView date;
		public TextView unread;
		public Boolean shown = false;
		public long uniqueRowID;
		public AsyncTask<String, Void, Bitmap> avatarLoader;
	}

	// Sort the items by last message time, newest first
	private void Sort()
	{
		// Comparing rhs before lhs sorts in descending order: times 5 and 9 put the conversation
		// with 9 first.
		Collections.sort(convos, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				return Long.compare(rhs.getLastMessageTime(), lhs.getLastMessageTime());
			}
		});
		selectedConversation = null;
	}
	
	/**
	 * Searches only the full list, even while a search is active.
	 */
	public Conversation GetConversation(long uniqueRowID)
	{
		Conversation ret = null;
		for(Conversation c : convos)
		{
			if(c.getUniqueRowID() == uniqueRowID)
			{
				ret = c;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * The last message time is read from the database on the calling thread, and the refresh is
	 * posted to the handler. The database update and the server read call then run on a new thread
	 * while a wake lock is held for up to 5000 ms.
	 */
	public void SetRead(final Conversation convo)
	{
		final long lastTime = dbHelper.GetLastMessageDateFromConversation(convo.getUniqueRowID());
		// Reset here, before the thread below stores the conversation.
		convo.setNumberUnread(0);
		getHandler().post(new Runnable(){
            public void run(){
    			NotifyModified(false, false);
            }
		});
		
		Context context = EJApp.getAppContext();
		WakeLockHolder.Hold(context, 5000);
		new Thread(new Runnable()
		{
		    @Override
		    public void run()
		    {
				dbHelper.UpdateConversation(convo);
				new ServerCommunicator(EJApp.getAppContext()).PostRead(AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier(), convo.getUniqueIdentifier(), lastTime);
				WakeLockHolder.Release();
		    }
		}).start();
	}
	
	/**
	 * Loads from the database on the calling thread, then swaps the list and sorts it on the
	 * handler's thread while the caller waits; nothing happens when the selected account ID is
	 * below 0.
	 */
	public void Reload()
	{
		long accountID = AccountAdapter.getInstance().GetSelectedAccountID();
		if(accountID > -1)
		{
			final CountDownLatch latch = new CountDownLatch(1);
			final ArrayList<Conversation> loadedConversations = dbHelper.GetConversations(accountID);
			getHandler().post(new Runnable(){
                public void run(){
                	convos = loadedConversations;
        			NotifyModified(true, false);
        			latch.countDown();
                }
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				YappyLogger.e(TAG, "Reload error", e);
			}
		}
	}
	
	/**
	 * For the selected account only the in-memory list is checked; for any other account the
	 * database is asked.
	 */
	public boolean hasConversation(String accountIdentifier, String convoIdentifier)
	{
		if(AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier().compareTo(accountIdentifier) == 0)
		{
			for (Conversation c : convos)
			{
				if (c.getUniqueIdentifier().compareTo(convoIdentifier) == 0)
				{
					return true;
				}
			}
			return false;
		}
		
		return dbHelper.conversationExists(accountIdentifier, convoIdentifier);
	}
	
	public Conversation GetConversationByID(long uniqueRowID)
	{
		for(int i = 0; i < convos.size(); i++)
		{
			if(convos.get(i).getUniqueRowID() == uniqueRowID)
			{
				return convos.get(i);
			}
		}
		return null;
	}
	
	/**
	 * TextUtils.equals also accepts a null identifier on either side.
	 */
	public Conversation GetConversationByContactIdentifier(String contactIdentifier)
	{
		for(int i = 0; i < convos.size(); i++)
		{
			if(TextUtils.equals(convos.get(i).getUniqueIdentifier(), contactIdentifier))
			{
				return convos.get(i);
			}
		}
		return null;
	}
	
	public void SetSelectedItem(String contactIdentifier)
	{
		for(Conversation c : convos)
		{
			if(c.getUniqueIdentifier().compareTo(contactIdentifier) == 0)
			{
				SetSelectedItem(c.getUniqueRowID());
				break;
			}
		}
	}
	
	/**
	 * The database removal runs on a background thread while the in-memory removal happens at
	 * once. Afterwards the first conversation is selected, or ID 0 when the list is empty.
	 */
	public void deleteSelectedConversation()
	{
		final Conversation toRemove = GetSelectedConversation();
		
		if(toRemove != null)
		{
			new Thread(new Runnable()
			{
			    @Override
			    public void run()
			    {
			    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			    	dbHelper.RemoveConversation(toRemove, AccountAdapter.getInstance().GetSelectedAccountID());
			    }
			}).start();

			convos.remove(toRemove);
		}
		
		SetSelectedItem(convos.size() > 0 ? convos.get(0).getUniqueRowID() : 0);
		NotifyModified(false, false);
	}

	/**
	 * Without a stored handler, each call makes a new handler on the main looper.
	 */
	private Handler getHandler()
	{
		if(mHandler == null)
		{
			return new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}
	
	/**
	 * A null or empty filter turns search off. Otherwise a conversation matches when any
	 * participant's name or raw phone contains the filter as a case-sensitive substring, so "55"
	 * matches the phone "5551234".
	 */
	public void SetSearch(String filter) {
		
		if(filter == null || filter.length() == 0)
		{
			isSearch = false;
		} else
		{
			isSearch = true;
		}
		
		searchConvos.clear();
		
		if(isSearch)
		{
			for(Conversation c : convos)
			{
				boolean include = false;
				for(Participant p : c.getParticipants())
				{
					if(p.getName().contains(filter) || p.getPhoneRaw().contains(filter))
					{
						include = true;
						break;
					}
				}
				
				if(include)
				{
					searchConvos.add(c);
				}
			}
		}
		
		this.notifyDataSetChanged();
	}
}
