/*
 * Asks a separately installed messaging app to act for this one by sending broadcasts with the
 * action "com.midador.endlessjabber.action.extend" and an "Action" extra that names the request:
 * send an SMS or MMS, mark a conversation read, delete a thread or message, or report its info.
 * Every method except BroadCastUpdateInfo returns without sending anything unless
 * PreferenceStorage.GetEnableIntegration is true. BroadCastUpdateInfo is not gated, so it can ask
 * for info before integration is switched on. AddPackageName targets each intent at the package
 * stored in "EndlessJabberSDKPrefs", the file that SDKReceiver fills from that app's "UpdateInfo"
 * reply.
 */
package com.midador.endlessjabber.SDKIntegration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.klinker.android.send_message.DeviceMessageAttachment;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.sdk.MMSPart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class SDKBroadcaster {
	static final String TAG = "SDKBroadcaster";

	/**
	 * The openUI flag travels in the "Send" extra. PhoneNumbers must be non-null, because the
	 * logging loop below reads its length after the intent has been filled.
	 */
	public static void BroadcastSendSMS(Context context, String[] PhoneNumbers, String message, boolean openUI){
		if( !PreferenceStorage.GetEnableIntegration( context ) )
			return;

		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "SendSMS" );
		intent.putExtra( "Recipients", PhoneNumbers );
		intent.putExtra( "Message", message );
		intent.putExtra( "Send", openUI );
		AddPackageName( context, intent );

		// The recipient string is built only for the log line. For example, {"123","456"} becomes
		// "123 456 ", and trim turns it into "123 456".
		String sReceipients = "";

		for(int i = 0; i < PhoneNumbers.length; i++){
			sReceipients += PhoneNumbers[i] + " ";
		}

		YappyLogger.d( "sdkbroadcaster", "Sending SMS to: " + sReceipients.trim() + " via integrated app" );
		context.sendBroadcast(intent);
	}

	/**
	 * Sends one MMSPart per attachment that has data, followed by a text/plain part that carries
	 * the message body. rawAttach goes in "Save" and openUI goes in "Send".
	 */
	public static void BroadcastSendMMS(Context context, String[] PhoneNumbers, String subj, String message, ArrayList<DeviceMessageAttachment> medias, boolean rawAttach, boolean openUI){
		if( !PreferenceStorage.GetEnableIntegration( context ) )
			return;

		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "SendMMS" );
		intent.putExtra( "Recipients", PhoneNumbers );
		intent.putExtra( "Subject", subj );
		intent.putExtra( "Save", rawAttach );
		intent.putExtra( "Send", openUI );

		ArrayList<MMSPart> parts = new ArrayList<MMSPart>();

		for(DeviceMessageAttachment a : medias){
			MMSPart part = new MMSPart();
			// If the integrated app reported SDK version 1 or higher, each attachment is written
			// to a file under filesDir/mms and passed as a FileProvider URI. Otherwise the bytes
			// go inline in the intent. With version 0, a missing key or a null payload, the inline
			// branch is used.
			if( SDKHelper.Version( context ) >= 1 && a.getFileData() != null ) {
				// Newer SDK versions receive attachments as shared file URIs
				File mmsdata = new File( context.getFilesDir() + File.separator + "mms" );
				if (!mmsdata.exists())
					mmsdata.mkdirs();

				// The file name is a random int, so it can be negative, such as "-42.dat". If a
				// file with that name already exists, it is deleted and overwritten.
				File f = new File( mmsdata, new Random().nextInt() + ".dat" );
				if (f.exists())
					f.delete();

				try (FileOutputStream fos = new FileOutputStream( f )) {
					fos.write( a.getFileData() );
					fos.flush();
				} catch (IOException e) {
					// The attachment is left out rather than shared as a missing or partial file
					continue;
				}

				// The authority string must match a FileProvider declared for this app, and the
				// file must lie within that provider's configured paths.
				Uri attachedURI = FileProvider.getUriForFile( context, "com.midador.yappy.fileprovider", f );
				part.URI = attachedURI.toString();
				// An empty Data array tells the receiver to read the content from the URI instead.
				part.Data = new byte[0];

				// Read access is granted to whichever package is stored under PackageName.
				// IntegrationApp returns "" when no package is stored.
				context.grantUriPermission( SDKHelper.IntegrationApp( context ), attachedURI, Intent.FLAG_GRANT_READ_URI_PERMISSION );
			}else{
				part.Data = a.getFileData();
			}
			part.MimeType = a.getFileType();
			part.Name = a.Name;

			// Attachments with null data are dropped on either branch, so the Parts array can hold
			// fewer entries than medias.
			if( a.getFileData() != null ) {
				parts.add( part );
			}
		}

		// The text part is always appended last, even when message is empty. A null message throws
		// here.
		MMSPart part = new MMSPart();
		part.MimeType = "text/plain";
		part.Name = "text";
		part.Data = message.getBytes();

		parts.add( part );

		intent.putExtra( "Parts", parts.toArray( new MMSPart[parts.size()] ) );

		AddPackageName( context, intent );

		String sReceipients = "";

		for(int i = 0; i < PhoneNumbers.length; i++){
			sReceipients += PhoneNumbers[i] + " ";
		}

		YappyLogger.d( "sdkbroadcaster", "Sendimg MMS to: " + sReceipients.trim() + " via integrated app" );
		context.sendBroadcast(intent);
	}

	public static void BroadcastRead(Context context, long time, int ConversationID){
		if( !PreferenceStorage.GetEnableIntegration( context ) )
			return;

		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "UpdateRead" );
		intent.putExtra( "Time", time );
		intent.putExtra("ConversationID", ConversationID );
		AddPackageName( context, intent );

		context.sendBroadcast(intent);
	}

	public static void BroadcastDelete(Context context, int ConversationID){
		if( !PreferenceStorage.GetEnableIntegration( context ) )
			return;

		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "DeleteThread" );
		intent.putExtra( "ConversationID", ConversationID );
		AddPackageName( context, intent );

		context.sendBroadcast(intent);
	}

	public static void BroadcastDeleteSMS(Context context, int MessageID){
		if( !PreferenceStorage.GetEnableIntegration( context ) )
			return;

		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "DeleteSMSMessage" );
		intent.putExtra( "MessageID", MessageID );
		AddPackageName( context, intent );

		context.sendBroadcast(intent);
	}

	public static void BroadcastDeleteMMS(Context context, int MessageID){
		if( !PreferenceStorage.GetEnableIntegration( context ) )
			return;

		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "DeleteMMSMessage" );
		intent.putExtra( "MessageID", MessageID );
		AddPackageName( context, intent );

		context.sendBroadcast(intent);
	}

	/**
	 * Gated only by the caller, because this broadcast is how the integrated app is asked to send
	 * the "UpdateInfo" reply that enables integration.
	 */
	public static void BroadCastUpdateInfo(Context context){
		YappyLogger.d(TAG, "Broadcasting integration refresh");
		Intent intent = new Intent();
		intent.setAction( "com.midador.endlessjabber.action.extend" );
		intent.putExtra( "Action", "UpdateInfo" );
		AddPackageName( context, intent );

		context.sendBroadcast(intent);
	}

	/**
	 * When a package name is stored, setPackage limits delivery to that package. Without one, the
	 * broadcast reaches any receiver registered for the action.
	 */
	private static void AddPackageName(Context context, Intent intent){
		SharedPreferences prefs = context.getSharedPreferences(
				"EndlessJabberSDKPrefs", Context.MODE_PRIVATE);

		if( prefs.contains( "PackageName" ) ){
			intent.setPackage( prefs.getString( "PackageName", null ) );
		}
	}
}
