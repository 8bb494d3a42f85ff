/*
 * Runs messenger sync work on one shared background thread and reports progress to registered
 * listeners. Public entry points check or set a busy flag on the caller's thread, then queue a
 * task on the single-thread executor, so tasks run one at a time in submission order. Each task
 * checks the tablet and messenger-enabled preferences, pulls conversations or messages from the
 * server and local database, and passes them to the adapter singletons. Listeners are told when a
 * refresh starts and ends, and those calls also clear the busy flags. Because the flags are
 * cleared only from the worker thread, a second request made while a task is pending is dropped,
 * not queued.
 */
package com.midador.yappy.messenger;

import android.content.Context;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.adapters.MessagesAdapter;
import com.midador.yappy.dto.Account;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Message;
import com.midador.yappy.utilities.NotificationManager;
import com.midador.yappy.utilities.ServerCommunicator;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MessengerFacade {
	public static interface FacadeUpdateListener {
		public void RefreshAccount(Boolean status);

		public void RefreshConversation(Boolean status);

		public void RefreshMessages(Boolean status);

		public void ChangeConversation();
	}

	/**
	 * Having a single worker thread serializes every account, conversation and message task, so
	 * they never overlap.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private static ArrayList<FacadeUpdateListener> facadeRefreshSubscribers = new ArrayList<FacadeUpdateListener>();
	public static Boolean IsConversationRefreshing = false;
	public static Boolean IsMessageRefreshing = false;
	private static String TAG = "Facade";
	/**
	 * Holds the last account task so that RefreshAccounts can tell whether one is still pending.
	 */
	private static Future<?> accountRefresher;
	/**
	 * Set back to true on each conversation change, and set to false only when a server fetch for
	 * older messages returns nothing.
	 */
	public static boolean HasOlder = true;
	/**
	 * Queued first so that the executor's one worker thread runs later tasks at background
	 * priority.
	 */
	public static void Initialize() {
		executor.execute(new Runnable() {

			@Override
			public void run() {

				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			}
		});
	}

	public static void Subscribe(FacadeUpdateListener subscriber) {
		// Guarded by the same lock the Notify methods hold while iterating, so a listener is never
		// added or removed mid-broadcast from another thread.
		synchronized (facadeRefreshSubscribers) {
			facadeRefreshSubscribers.add(subscriber);
		}
	}

	public static void UnSubscribe(FacadeUpdateListener subscriber) {
		synchronized (facadeRefreshSubscribers) {
			facadeRefreshSubscribers.remove(subscriber);
		}
	}

	public static void RefreshAccounts(final Context ctx) {
		YappyLogger.i(TAG, "Refreshing Accounts");
		// A call made while an earlier account task is queued or running is dropped, not queued
		// behind it.
		if (accountRefresher != null && !accountRefresher.isDone()) {
			return;
		}

		// Sent on the caller's thread before the task is queued, so listeners see the start at
		// once.
		NotifyAccountRefresh(true);
		accountRefresher = executor.submit(new Runnable() {

			@Override
			public void run() {

				if (PreferenceStorage.GetAPIToken(ctx) == null) {
					NotifyAccountRefresh(false);
					return;
				}
				// Captured before the network call, so the saved sync date marks when the request
				// began.
				long time = new Date().getTime();
				ServerCommunicator serverCommunicator = new ServerCommunicator(ctx);
				com.midador.yappy.dto.Account[] accounts = serverCommunicator.GetAccounts();
				// A null or empty result leaves the cached accounts and the last sync date
				// unchanged.
				if (accounts != null && accounts.length > 0) {
					AccountAdapter.getInstance().RefreshAccounts(accounts);
					PreferenceStorage.SaveLastAccountSyncDate(ctx, time);
				}

				NotifyAccountRefresh(false);
			}

		});
	}
	
	public static void SetAndRefreshConversationList() {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs only on tablets or when the messenger is enabled; either preference is
				// enough.
				if (!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetEnableMessenger(EJApp.getAppContext()))
					return;

				YappyLogger.i(TAG, "Refreshing and setting conversation list.");
				// Resets HasOlder and tells listeners to switch views before the list is reloaded
				// from local data and then refreshed from the server.
				NotifyConversationChange();
				NotifyConversationRefresh(true);
				ConversationAdapter.getInstance().Reload();
				RefreshConversation();
				NotifyConversationRefresh(false);
			}
		});
	}
	public static void RefreshConversationList() {

		// The flag is set here on the caller's thread and cleared by
		// NotifyConversationRefresh(false) on the worker, so repeat calls are ignored until the
		// queued task ends.
		if (IsConversationRefreshing)
			return;
		IsConversationRefreshing = true;
		if (!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
			IsConversationRefreshing = false;
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				YappyLogger.i(TAG, "Refreshing conversation list");
				NotifyConversationRefresh(true);
				RefreshConversation();
				NotifyConversationRefresh(false);

			}
		});
	}
	/**
	 * Unlike the other refreshes, this one sets no busy flag and sends no listener callbacks; it
	 * only merges server data for the given device.
	 */
	public static void RefreshConversations(final String deviceIdentifier, final ArrayList<String> conversationToRefresh, final ArrayList<String> conversationToGetFull) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetEnableMessenger(EJApp.getAppContext()))
					return;

				YappyLogger.i(TAG, "Refreshing conversations");
				ServerCommunicator serverCommunicator = new ServerCommunicator();
				com.midador.yappy.dto.Conversation[] conversationData = serverCommunicator.GetConversationUpdate(deviceIdentifier, conversationToRefresh, conversationToGetFull);
				if (conversationData != null) {
					ConversationAdapter.getInstance().UpdateConversations(conversationData, deviceIdentifier);
					NotificationManager.NotifyIfneeded();
				}

			}
		});
	}
	public static void RefreshMessages(final Context context) {
		// All three message entry points share IsMessageRefreshing, so a reload, a refresh or an
		// older-page load blocks the others until it ends.
		if (IsMessageRefreshing)
			return;
		IsMessageRefreshing = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {

				// The flag has to be cleared on this early return, since no
				// NotifyMessageRefresh(false) call will follow.
				if (!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
					IsMessageRefreshing = false;
					return;
				}

				YappyLogger.i(TAG, "Refreshing messages");
				NotifyMessageRefresh(true);
				RefreshMessages();
				NotifyMessageRefresh(false);

			}
		});
	}
	public static void RefreshMessages(final Context context, final Conversation conversation) {
		if (IsMessageRefreshing)
			return;
		IsMessageRefreshing = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {

				if (!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
					IsMessageRefreshing = false;
					return;
				}

				YappyLogger.i(TAG, "Refreshing messages");
				NotifyMessageRefresh(true);
				RefreshMessages(conversation);
				NotifyMessageRefresh(false);

			}
		});
	}
	public static void LoadOlderMessages(final Context context, final Conversation conversation) {
		if (IsMessageRefreshing)
			return;
		IsMessageRefreshing = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {

				if (!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
					IsMessageRefreshing = false;
					return;
				}

				YappyLogger.i(TAG, "Loading older messages");
				NotifyMessageRefresh(true);
				GetMoreMessages(conversation);
				NotifyMessageRefresh(false);

			}
		});
	}

	/**
	 * Callbacks run on the calling thread, usually the executor worker, while it holds the
	 * subscriber lock.
	 */
	private static void NotifyAccountRefresh(boolean status) {
		synchronized (facadeRefreshSubscribers) {
			if (facadeRefreshSubscribers.size() > 0) {
				for (int i = 0; i < facadeRefreshSubscribers.size(); i++)
					facadeRefreshSubscribers.get(i).RefreshAccount(status);
			}
		}
	}

	private static void NotifyConversationRefresh(boolean status) {
		// Setting the flag here ties the busy state to the start and end callbacks, so
		// NotifyConversationRefresh(false) is what lets RefreshConversationList run again.
		IsConversationRefreshing = status;
		synchronized (facadeRefreshSubscribers) {
			if (facadeRefreshSubscribers.size() > 0) {
				for (int i = 0; i < facadeRefreshSubscribers.size(); i++)
					facadeRefreshSubscribers.get(i).RefreshConversation(status);
			}
		}
	}

	private static void NotifyMessageRefresh(boolean status) {
		IsMessageRefreshing = status;
		synchronized (facadeRefreshSubscribers) {
			if (facadeRefreshSubscribers.size() > 0) {
				for (int i = 0; i < facadeRefreshSubscribers.size(); i++)
					facadeRefreshSubscribers.get(i).RefreshMessages(status);
			}
		}
	}

	/**
	 * Public, so callers outside the executor can signal a switch. It resets paging so that older
	 * messages can be requested again.
	 */
	public static void NotifyConversationChange() {
		HasOlder = true;
		synchronized (facadeRefreshSubscribers) {
			if (facadeRefreshSubscribers.size() > 0) {
				for (int i = 0; i < facadeRefreshSubscribers.size(); i++)
					facadeRefreshSubscribers.get(i).ChangeConversation();
			}
		}
	}

	/**
	 * Pages backwards by one step of 15. It reads up to 15 local rows from the adapter's last
	 * message date, and asks the server only when the database runs short.
	 */
	private static void GetMoreMessages(Conversation conversation) {
		
		if (conversation == null)
			return;
		String accountId = com.midador.yappy.adapters.AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier();

		long databaseConversationID = conversation.getUniqueRowID();
		long start = MessagesAdapter.getInstance(EJApp.getAppContext()).getLastMessageDate();
		YappyDatabaseHelper dbh = new YappyDatabaseHelper(EJApp.getAppContext());
		// For example, 9 rows back gives 9 < 15, so the server is asked. With 15 rows the server
		// is skipped, and HasOlder stays as it was.
		ArrayList<Message> dbMessages = dbh.GetMessages(databaseConversationID, 15, start);
		if (dbMessages.size() > 0) {
			MessagesAdapter.getInstance(EJApp.getAppContext()).ReloadMessages(dbMessages, false, conversation);
			// Moves the cursor past the rows just loaded, so the server request continues where
			// the local data ended.
			start = MessagesAdapter.getInstance(EJApp.getAppContext()).getLastMessageDate();
		}
		if (dbMessages.size() < 15) {
			ServerCommunicator serverCommunicator = new ServerCommunicator();
			// The date is passed as the second argument, while RefreshMessages passes it as the
			// first.
			com.midador.yappy.dto.Message[] messages = serverCommunicator.GetMessages(-1, start, accountId, conversation.getUniqueIdentifier(), false);
			if (messages != null) {
				ArrayList<com.midador.yappy.dto.Message> messageToLoad = new ArrayList<com.midador.yappy.dto.Message>(Arrays.asList(messages));
				if (messageToLoad != null) {
					// Sorted by time, oldest first, before being handed to the adapter.
					Collections.sort(messageToLoad, new Comparator<Message>() {

						@Override
						public int compare(Message lhs, Message rhs) {
							return Long.compare(lhs.getTime(), rhs.getTime());
						}
					});
					// An empty server page means there is no older history left, so HasOlder turns
					// false.
					if (messageToLoad.size() == 0)
						HasOlder = false;
				}
					
				MessagesAdapter.getInstance(EJApp.getAppContext()).ReloadMessages(messageToLoad, true, conversation);
			}
		}
	}


	/**
	 * Refreshes the conversation currently selected in ConversationAdapter; with no selection it
	 * does nothing.
	 */
	private static void RefreshMessages() {

		Conversation selectedConversation = ConversationAdapter.getInstance().GetSelectedConversation();
		if (selectedConversation == null)
			return;
		RefreshMessages(selectedConversation);
	}

	/**
	 * Fetches messages newer than the last one stored locally for the conversation and appends
	 * them to the adapter.
	 */
	private static void RefreshMessages(Conversation selectedConversation) {
		if (selectedConversation == null)
			return;
		String accountId = com.midador.yappy.adapters.AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier();

		long databaseConversationID = selectedConversation.getUniqueRowID();
		YappyDatabaseHelper dbh = new YappyDatabaseHelper(EJApp.getAppContext());
		// Read before any reload, so the server request starts from the newest stored message.
		long start = dbh.GetLastMessageDate(databaseConversationID);
		// The conversation is compared by reference. When the adapter shows a different
		// conversation object or is empty, it is first filled with the 15 latest stored rows
		// (start -1), so the view has content before the server responds.
		if (MessagesAdapter.getInstance(EJApp.getAppContext()).lastConversation != selectedConversation || MessagesAdapter.getInstance(EJApp.getAppContext()).getCount() == 0) {
			ArrayList<Message> dbMessages = dbh.GetMessages(databaseConversationID, 15, -1);
			MessagesAdapter.getInstance(EJApp.getAppContext()).ReloadMessages(dbMessages, false, selectedConversation);
		}
		ServerCommunicator serverCommunicator = new ServerCommunicator();
		com.midador.yappy.dto.Message[] messages = serverCommunicator
				.GetMessages(start, -1, accountId, selectedConversation.getUniqueIdentifier(), false);
		if (messages != null) {
			ArrayList<com.midador.yappy.dto.Message> messageToLoad = new ArrayList<com.midador.yappy.dto.Message>(Arrays.asList(messages));
			if (messageToLoad != null) {
				Collections.sort(messageToLoad, new Comparator<Message>() {

					@Override
					public int compare(Message lhs, Message rhs) {
						return Long.compare(lhs.getTime(), rhs.getTime());
					}
				});
			}
				
			// Passing true appends to the adapter; the local reload above passes false.
			MessagesAdapter.getInstance(EJApp.getAppContext()).ReloadMessages(messageToLoad, true, selectedConversation);
		}
	}

	private static void RefreshConversation() {

		// An ID of -1 means no account is selected, so no server request is made.
		if (AccountAdapter.getInstance().GetSelectedAccountID() == -1)
			return;

		Account account = AccountAdapter.getInstance().GetSelectedAccount();
		if (account != null) {
			ServerCommunicator serverCommunicator = new ServerCommunicator(EJApp.getAppContext());
			com.midador.yappy.dto.Conversation[] conversationData = serverCommunicator.GetConversations(account.getUniqueIdentifier());

			if (conversationData != null) {
				ConversationAdapter.getInstance().UpdateConversations(conversationData, com.midador.yappy.adapters.AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier());
				// Called only after a successful update, so notifications reflect the merged
				// conversation data.
				NotificationManager.NotifyIfneeded();
			}
		}

	}
}
