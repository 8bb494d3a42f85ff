/*
 * Handles the integrated app's "extendResponse" broadcasts. Only the "UpdateInfo" action changes
 * anything; "MarkAsRead" is accepted and ignored. From the reply's extras it decides whether
 * integration is enabled and records the app's package and capabilities in "EndlessJabberSDKPrefs"
 * for SDKHelper and SDKBroadcaster to read. Integration stays enabled only when the reply says
 * Enabled, names a PackageName, and that package is currently the default SMS app; otherwise the
 * send flags and the package name are removed. All preference changes go through one editor that
 * is committed once at the end of the case.
 */
package com.midador.endlessjabber.SDKIntegration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.ServerCommunicator;

public class SDKReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		if( intent.getAction().equals( "com.midador.endlessjabber.action.extendResponse" ) ){
			Bundle info = intent.getExtras();
			// The intent must carry extras, because info is dereferenced without a null check.
			if( info.containsKey( "Action" ) ){
				String action = info.getString("Action");
				switch (action){
					case "UpdateInfo":
						SharedPreferences.Editor editPrefs = context.getSharedPreferences(
								"EndlessJabberSDKPrefs", Context.MODE_PRIVATE).edit();

						// A reply without an "Enabled" key leaves this false, which takes the
						// removal path below.
						boolean Enabled = false;

						if( info.containsKey( "Enabled" ) ){
							Enabled = info.getBoolean( "Enabled" );

							// Integration only stays enabled for the default SMS app
							if( info.containsKey( "PackageName" ) ){
								editPrefs.putString( SDKHelper.Pref_PackageName, info.getString( "PackageName" ) );
								if( !SDKHelper.IsDefaultSMSApp( context, info.getString( "PackageName" ) ) ){
									Enabled = false;
								}
							}else{
								Enabled = false;
							}
						}

						editPrefs.putBoolean( SDKHelper.Pref_Enabled, Enabled );

						// Removing these keys makes SDKHelper.SendSMS, SendMMS and IntegrationApp
						// fall back to their absent-key defaults. DontDelete, SDKVersion and
						// SupportsMarkAsReadSignal keep whatever values they had before.
						if( !Enabled ){
							editPrefs.remove( SDKHelper.Pref_SendSMS );
							editPrefs.remove( SDKHelper.Pref_SendMMS );
							editPrefs.remove( SDKHelper.Pref_PackageName );
						}else{
							// Bundle.getBoolean returns false when the key is missing, so an app
							// that omits these flags is treated as supporting neither kind of
							// send.
							editPrefs.putBoolean( SDKHelper.Pref_SendSMS, info.getBoolean( SDKHelper.Pref_SendSMS ) );
							editPrefs.putBoolean( SDKHelper.Pref_SendMMS, info.getBoolean( SDKHelper.Pref_SendMMS ) );

							if( info.containsKey( SDKHelper.Pref_DontDelete ) ){
								editPrefs.putBoolean( SDKHelper.Pref_DontDelete, info.getBoolean( SDKHelper.Pref_DontDelete ) );
							}else{
								editPrefs.putBoolean( SDKHelper.Pref_DontDelete, false );
							}

							if( info.containsKey( SDKHelper.Pref_SupportsMarkAsReadSignal ) ){
								editPrefs.putBoolean( SDKHelper.Pref_SupportsMarkAsReadSignal, info.getBoolean( SDKHelper.Pref_SupportsMarkAsReadSignal ) );
							}else{
								editPrefs.putBoolean( SDKHelper.Pref_SupportsMarkAsReadSignal, false );
							}

							// An absent version is stored as 0, which makes BroadcastSendMMS send
							// inline bytes.
							if( info.containsKey( SDKHelper.Pref_SDKVersion ) ){
								editPrefs.putInt( SDKHelper.Pref_SDKVersion, info.getInt( SDKHelper.Pref_SDKVersion ) );
							}else{
								editPrefs.putInt( SDKHelper.Pref_SDKVersion, 0 );
							}

							// A non-empty referral is saved only when no referrer is stored yet,
							// so the first one wins. The server post runs on a new thread, off
							// onReceive's thread. SentReferrer is set only when the post reports
							// success.
							if( info.containsKey( SDKHelper.Pref_Referral) ){
								final String Referral = info.getString( SDKHelper.Pref_Referral );
								if( Referral.length() > 0 ) {
									if( PreferenceStorage.GetReferrer( context ).equalsIgnoreCase( "" ) ) {
										PreferenceStorage.SaveReferrer( context, Referral );

										new Thread( new Runnable() {
											@Override
											public void run() {
												ServerCommunicator sC = new ServerCommunicator( EJApp.getAppContext() );

												Boolean PostStatus = sC.PostReferrerInformation( Referral );
												if( PostStatus ){
													PreferenceStorage.SaveSentReferrer( EJApp.getAppContext(), true );
												}
											}
										} ).start();
									}
								}
							}
						}

						// This single commit applies every put and remove made above.
						editPrefs.commit();
						break;

					case "MarkAsRead":
						break;
				}
			}
		}
	}
}
