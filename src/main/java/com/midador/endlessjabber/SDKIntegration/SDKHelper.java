/*
 * Reads the integration state that SDKReceiver stores in the "EndlessJabberSDKPrefs"
 * SharedPreferences file, using the Pref_ constants below as the shared key names. Every getter
 * returns false, 0 or "" when its key is absent. SendSMS and SendMMS also require, on KitKat and
 * later, that the stored package is the system's default SMS app, so a stored true flag is ignored
 * once another app becomes the default. clearIntegrationInfo wipes the whole file, which resets
 * every getter to its default and stops SDKBroadcaster from targeting a package.
 */
package com.midador.endlessjabber.SDKIntegration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Telephony;

import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.utilities.ObjectHolder;
import com.midador.yappy.utilities.PackageNamer;

public class SDKHelper {
	final static String TAG = "SDKHelper";
	final static String Pref_Enabled = "Enabled";
	final static String Pref_SDKVersion = "SDKVersion";
	final static String Pref_SendSMS = "SendSMS";
	final static String Pref_SendMMS = "SendMMS";
	final static String Pref_PackageName = "PackageName";
	final static String Pref_InterfaceClass = "InterfaceClass";
	final static String Pref_DontDelete = "DontDelete";
	final static String Pref_SupportsMarkAsReadSignal = "SupportsMarkAsReadSignal";
	final static String Pref_Referral = "Referral";

	final static String SDKAction = "Action";
	final static String SDKAction_UpdateInfo = "UpdateInfo";
	final static String SDKAction_MarkAsRead = "MarkAsRead";

	public static boolean IsIntegrated(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
			"EndlessJabberSDKPrefs", Context.MODE_PRIVATE);

		if( prefs.contains( Pref_Enabled ) ){
			return prefs.getBoolean( Pref_Enabled, false );
		}else
			return false;
	}

	/**
	 * Reports through its two holders whether the stored package resolves to an app name, and
	 * through its return value whether that package is the default SMS app. When nothing is stored
	 * or PackageNamer returns null, Installed is set to false and AppName is left unchanged.
	 */
	@SuppressLint("NewApi")
	public static boolean IsDefaultApp(Context context, ObjectHolder<Boolean> Installed, ObjectHolder<String> AppName){
		String IntegrationApp = IntegrationApp( context );
		if( IntegrationApp.compareTo( "" ) == 0 ){
			Installed.param = false;
			return false;
		}

		String appName = PackageNamer.GetAppName( IntegrationApp );
		if( appName == null ) {
			Installed.param = false;
			return false;
		}else{
			Installed.param = true;
			AppName.param = appName;
		}

		// Before KitKat, Telephony.Sms.getDefaultSmsPackage does not exist, so an installed app
		// counts as the default.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ){
			return true;
		}

		return IsDefaultSMSApp( context, IntegrationApp );
	}

	/**
	 * Any exception thrown while reading or comparing the default package is logged and treated as
	 * "not default". The same applies when pkg is null, since compareTo then throws.
	 */
	@SuppressLint("NewApi")
	public static boolean IsDefaultSMSApp(Context context, String pkg){
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultApp = Telephony.Sms.getDefaultSmsPackage( context );
				return defaultApp.compareTo( pkg ) == 0;
			} else {
				return true;
			}
		}catch (Exception e){
			YappyLogger.e( TAG, "IsDefaultSMSApp", e );
		}

		return false;
	}

	/**
	 * Both the stored SendSMS flag and the default-app check must pass. For example, a stored true
	 * on API 21 with a different default SMS app gives false. A NoSuchMethodError from the
	 * Telephony call is swallowed, and the stored flag is used instead.
	 */
	public static boolean SendSMS(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
				"EndlessJabberSDKPrefs", Context.MODE_PRIVATE);
		if( prefs.contains( Pref_SendSMS ) ){
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !IsDefaultSMSApp( context, IntegrationApp( context ) )) {
					return false;
				}
			}catch (NoSuchMethodError e){

			}
			return prefs.getBoolean( Pref_SendSMS, false );
		}else
			return false;
	}

	/**
	 * Follows the same rules as SendSMS, applied to the SendMMS key.
	 */
	public static boolean SendMMS(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
				"EndlessJabberSDKPrefs", Context.MODE_PRIVATE);
		if( prefs.contains( Pref_SendMMS ) ){
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !IsDefaultSMSApp( context, IntegrationApp( context ) )) {
					return false;
				}
			}catch (NoSuchMethodError e){

			}
			return prefs.getBoolean( Pref_SendMMS, false );
		}else
			return false;
	}

	/**
	 * Returns "" when no package is stored. IsDefaultApp relies on that value to detect "not
	 * integrated".
	 */
	public static String IntegrationApp(Context context){
		return context.getSharedPreferences( "EndlessJabberSDKPrefs", Context.MODE_PRIVATE).getString( Pref_PackageName, "" );
	}

	public static boolean DontDeleteMessage(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
				"EndlessJabberSDKPrefs", Context.MODE_PRIVATE);
		if( prefs.contains( Pref_DontDelete ) ){
			return prefs.getBoolean( Pref_DontDelete, false );
		}else
			return false;
	}

	/**
	 * A version of 0, including when the key is absent, makes BroadcastSendMMS send attachment
	 * bytes inline instead of as file URIs.
	 */
	public static int Version(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
				"EndlessJabberSDKPrefs", Context.MODE_PRIVATE);
		if( prefs.contains( Pref_SDKVersion ) ){
			return prefs.getInt( Pref_SDKVersion, 0 );
		}else
			return 0;
	}

	/**
	 * commit writes synchronously, so the preferences are empty by the time this returns.
	 */
	public static void clearIntegrationInfo(Context context){
		SharedPreferences.Editor editPrefs = context.getSharedPreferences(
				"EndlessJabberSDKPrefs", Context.MODE_PRIVATE).edit();
		editPrefs.clear();
		editPrefs.commit();
	}
}
