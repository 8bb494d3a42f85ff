/*
 * Collects string constants for preference keys, intent actions and a preference-store name, plus
 * the content URIs for the SMS and MMS providers. MessagingDBHelper uses SMS_STATUS_URI,
 * SMS_STATUS_URI_INBOX and MMS_STATUS_URI for its queries, updates and deletes. The class holds no
 * state or behavior.
 */
package com.midador.endlessjabber;

import android.net.Uri;

public class Preferences {

	/**
	 * The string fields are compile-time constants, so Java copies their values into every class
	 * that reads them, and changing a value requires recompiling those classes. Most key values
	 * equal their field names, but PreferenceStoreName, PROPERTY_REG_ID, PROPERTY_APP_VERSION,
	 * PROPERTY_TOKEN and PROPERTY_APITOKEN do not, so search for a key by its value as well as by
	 * its name.
	 */
	public final static String PreferenceStoreName = "com.midador.endlessjabber";
	public final static String MinSync = "MinSync";
	public final static String PROPERTY_REG_ID = "registration_id";
	public final static String PROPERTY_APP_VERSION = "appVersion";
	public final static String IsTablet = "IsTablet";
	public final static String SentReferrer = "SentReferrer";
	public final static String Referrer = "Referrer";
	public final static String TabletOverride = "TabletOverride";
	public final static String EnableIntegration = "EnableIntegration";
	public final static String IsPro = "IsPro";
	public final static String ShowMMSWarning = "ShowMMSWarning";
	public final static String ShowWifiWarning = "ShowWifiWarning";
	public final static String SelectedAccount = "SelectedAccount";
	public final static String SelectedConversationID = "SelectedConversationID";
	public static final String PROPERTY_TOKEN = "token";
	public static final String PROPERTY_APITOKEN = "apitoken";
	public static final String EmailAddress = "EmailAddress";
	public static final String SyncNotifications = "SyncNotifications";
	public static final String JabberMode = "JabberMode";
	public static final String JabberModePersistNotifications = "JabberModePersistNotifications";
	public static final String AutoYappyHideNotification = "AutoYappyHideNotification";
	public static final String AutoYappyWifi = "AutoYappyWifi";
	public static final String MessengerDisplayNotifications = "MessengerDisplayNotifications";
	public static final String MessengerPlayNotificationSound = "MessengerPlayNotificationSound";
	public static final String MessengerNotificationVibrate = "MessengerNotificationVibrate";
	public static final String MessengerAutoSync = "MessengerAutoSync";
	public static final String MessengerYapMessageDefault = "MessengerYapMessageDefault";
	public static final String MessengerYappyNotificationOnly = "MessengerYappyNotificationOnly";
	public static final String PhoneVerified = "PhoneVerified";
	public static final String SyncOld = "SyncOld";
	public static final String SyncOldWifiOnly = "SyncOldWifiOnly";
	public static final String SyncOldComplete = "SyncOldComplete";
	public static final String LastAccountSyncDate = "LastAccountSyncDate";
	public static final String LastContactSyncDate = "LastContactSyncDate";
	public static final String LastServerMessageDate = "LastServerMessageDate";
	public static final String FirstServerMessageDate = "FirstServerMessageDate";
	public static final String PingNetwork = "PingNetwork";
	public static final String LowMemory = "LowMemory";
	public static final String DontNotifyList = "DontNotifyList";
	public static final String GCMTokenSent = "GCMTokenSent";
	public static final String LogEvents = "LogEvents";
	public static final String EnableMessenger = "EnableMessenger";

	/**
	 * Both action strings extend the package-name value of PreferenceStoreName with ".action." and
	 * a suffix, and the response action adds "Response" to the request action's suffix.
	 */
	public static final String SDK_Intent = "com.midador.endlessjabber.action.extend";
	public static final String SDK_ResponseIntent = "com.midador.endlessjabber.action.extendResponse";
	public static final String SDK_PrefsName = "EndlessJabberSDKPrefs";

	public static final String SentTabletMode = "SentTabletMode";

	/**
	 * These URIs are parsed once at class load and shared; android.net.Uri instances are
	 * immutable, so callers can share them without copying.
	 */
	public static final Uri MMS_SMS_STATUS_URI = Uri.parse("content://mms-sms");
	public static final Uri MMS_STATUS_URI = Uri.parse("content://mms");
	/**
	 * MessagingDBHelper uses SMS_STATUS_URI for all SMS reads, counts and deletes across every
	 * box. It uses SMS_STATUS_URI_INBOX only for marking messages read, which limits that update
	 * to incoming rows.
	 */
	public static final Uri SMS_STATUS_URI = Uri.parse("content://sms");
	public static final Uri SMS_STATUS_URI_INBOX = Uri.parse("content://sms/inbox");

}
