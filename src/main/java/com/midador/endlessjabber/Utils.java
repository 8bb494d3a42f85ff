/*
 * Connects local message actions to the integrated app. Read-status updates and deletions first
 * broadcast the change through SDKBroadcaster, then update the local database through
 * MessagingDBHelper. A delete skips the local step when integration is on and the app asked for
 * DontDelete. Contacts arrive as "|"-separated phone numbers, which parsePhoneNumbers splits
 * before conversations are looked up. Unlink resets sync flags, stored preferences, running
 * threads, adapters and the local database, and can then post a notification.
 */
package com.midador.endlessjabber;

import android.content.Context;
import android.provider.Settings;
import android.util.SparseArray;

import com.midador.endlessjabber.SDKIntegration.SDKBroadcaster;
import com.midador.endlessjabber.SDKIntegration.SDKHelper;
import com.midador.endlessjabber.dto.ReadStatus;
import com.midador.endlessjabber.signalR.JabberMode;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.utilities.NotificationManager;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {
	/**
	 * Removes dashes, parentheses, spaces and plus signs. For example, "+1 (555) 123-4567" becomes
	 * "15551234567".
	 */
	public static String StripPhoneNumber(String p){
		return p.replaceAll( "[-() ]", "" ).replace("+","").replace(" ","");
	}

	public static boolean isNotificationsEnabled(Context context){
		String services = Settings.Secure.getString( context.getContentResolver(), "enabled_notification_listeners");
		String pkgName = context.getPackageName();
		// True only when the setting exists and contains this package name. The check is a
		// substring match.
		return !(services == null || !services.contains(pkgName) );
	}

	/**
	 * A conversation ID of -1 means no match. In that case nothing is broadcast and 0 is returned.
	 * Otherwise the result is updateConversation's return value.
	 */
	public static int UpdateReadStatus(Context context, ReadStatus status, SparseArray<ArrayList<String>> groups){
		int ConversationID = MessagingDBHelper.getConversationID(parsePhoneNumbers( status.getContact() ), groups, context);

		if( ConversationID > -1 ){
			long firstUnread = MessagingDBHelper.GetNextUnreadMessage( context, ConversationID, status.getTime() );
			// Example: a status time of 10000 with the next unread message at 10600 moves the time
			// to 10600, while an unread message at 11500 leaves it at 10000. The status object is
			// changed in place, so the caller sees the new time.
			if( firstUnread > status.getTime() && firstUnread - status.getTime() < 1000 ){ // Snap to the next unread message if it is less than a second later
				status.setTime( firstUnread );
			}

			SDKBroadcaster.BroadcastRead( context, status.getTime(), ConversationID );

			return MessagingDBHelper.updateConversation( ConversationID, status.getTime(), context );
		}else{
			return 0;
		}
	}

	/**
	 * Same flow as the overload above, except the conversation is looked up without a groups map.
	 */
	public static int UpdateReadStatus(Context context, ReadStatus status){
		int ConversationID = MessagingDBHelper.getConversationID(parsePhoneNumbers( status.getContact() ), context);

		if( ConversationID > -1 ){
			long firstUnread = MessagingDBHelper.GetNextUnreadMessage( context, ConversationID, status.getTime() );
			if( firstUnread > status.getTime() && firstUnread - status.getTime() < 1000 ){ // Snap to the next unread message if it is less than a second later
				status.setTime( firstUnread );
			}

			SDKBroadcaster.BroadcastRead( context, status.getTime(), ConversationID );

			return MessagingDBHelper.updateConversation( ConversationID, status.getTime(), context );
		}else{
			return 0;
		}
	}

	public static int DeleteThread(Context context, String PhoneNumber){
		int ConversationID = MessagingDBHelper.getConversationID(parsePhoneNumbers( PhoneNumber ), context);

		if( ConversationID > -1 ){
			// IsIntegrated reads the SDK preferences, while BroadcastDelete checks
			// PreferenceStorage.GetEnableIntegration. So the broadcast and the skipped local
			// delete depend on separate settings. When dontDelete is true, the local rows are kept
			// and 0 is returned.
			boolean dontDelete = SDKHelper.IsIntegrated( context ) && SDKHelper.DontDeleteMessage( context );
			SDKBroadcaster.BroadcastDelete( context, ConversationID );

			if( dontDelete ){
				return 0;
			}else {
				return MessagingDBHelper.deleteConversation( ConversationID, context );
			}
		}else{
			return 0;
		}
	}

	/**
	 * The pipe is escaped because split takes a regex. For example, "123|456" gives ["123","456"],
	 * and trailing empty entries are dropped by split.
	 */
	public static String[] parsePhoneNumbers(String s){
		return s.split("\\|");
	}

	/**
	 * Duplicate numbers collapse into one entry, and the original order is lost.
	 */
	public static Set<String> parsePhoneNumbersSet(String s){
		return new HashSet<>(Arrays.asList(parsePhoneNumbers( s )));
	}

	/**
	 * showNotification must not be null, because it is unboxed. status_text is used only when a
	 * notification is shown.
	 */
	public static void Unlink(Context context, String status_text, Boolean showNotification){
		Synchronizer.registered = false;
		Synchronizer.loadedData = false;
		PreferenceStorage.Clear( context );
		JabberMode.Kill( context );
		Synchronizer.KillThreads();
		AccountAdapter.KillInstance();
		ConversationAdapter.KillInstance();

		YappyDatabaseHelper dh = new YappyDatabaseHelper( context );
		dh.KillAll();

		if( showNotification )
			NotificationManager.createAndroidNotification( context, status_text );
	}

	/**
	 * Follows the same rule as DeleteThread: the broadcast is always attempted, and the local SMS
	 * row is deleted only when integration is off or DontDelete is false.
	 */
	public static int DeleteSMS(Context context, int MessageID){

		boolean dontDelete = SDKHelper.IsIntegrated( context ) && SDKHelper.DontDeleteMessage( context );
		SDKBroadcaster.BroadcastDeleteSMS( context, MessageID );

		if( dontDelete ){
			return 0;
		}else {
			return MessagingDBHelper.deleteSMSMessage( MessageID, context );
		}
	}

	/**
	 * Same as DeleteSMS, applied to an MMS message.
	 */
	public static int DeleteMMS(Context context, int MessageID){
		boolean dontDelete = SDKHelper.IsIntegrated( context ) && SDKHelper.DontDeleteMessage( context );
		SDKBroadcaster.BroadcastDeleteMMS( context, MessageID );

		if( dontDelete ){
			return 0;
		}else {
			return MessagingDBHelper.deleteMMSMessage( MessageID, context );
		}
	}
}
