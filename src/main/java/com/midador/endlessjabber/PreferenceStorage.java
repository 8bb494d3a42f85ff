/*
 * Keeps the app's settings in static fields backed by one private SharedPreferences file. Most
 * getters check a sentinel (null for Boolean and String, -1 for long), load the key under a shared
 * lock on first use, and then return the cached value. Most savers update the cache first and then
 * commit to disk synchronously. Clear empties the file and resets every cache so the getters fall
 * back to their defaults. The tablet flag combines a stored tri-state override with screen-size,
 * density and telephony checks, and the registration ID is tied to the app's version code so an
 * update makes it read as missing.
 */
package com.midador.endlessjabber;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.midador.endlessjabber.library.ILibraryPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferenceStorage implements ILibraryPreferences {
	private static final String TAG = "PreferenceStorage";
	/**
	 * Cached copies of stored values. For reference types, null means the value has not yet been
	 * read from the preferences file.
	 */
	private static String APIToken = null;
	private static String GCMToken = null;
	private static String Token = null;
	/**
	 * Boxed Boolean so that null can mean not loaded. Getters declared to return primitive boolean
	 * unbox the field after loading it.
	 */
	private static Boolean SyncOld = null;
	private static Boolean SyncOldWifiOnly = null;
	private static Boolean SyncOldComplete = null;
	/**
	 * Long caches use -1 as not loaded, and the stored default is also -1. A key that was never
	 * saved therefore makes its getter read the file again on every call.
	 */
	private static long FirstServerMessageDate = -1;
	private static long LastServerMessageDate = -1;
	private static long LastContactSyncDate = -1;
	private static Boolean LogEvents = null;
	private static Boolean LowMemory = null;
	private static long LastAccountSyncDate = -1;
	private static long SelectedAccount = -1;
	private static Boolean IsPro = null;
	private static Boolean JabberMode = null;
	private static Boolean EnableIntegration = null;
	private static Boolean JabberModePersistNotifications = null;
	private static Boolean ShowMMSWarning = null;
	private static Boolean PhoneVerified = null;
	private static long SelectedConversationID = -1;
	private static Boolean IsTablet = null;
	private static Boolean MessengerDisplayNotifications = null;
	private static Boolean MessengerPlayNotificationSound = null;
	private static Boolean MessengerNotificationVibrate = null;
	private static Boolean MessengerYappyNotificationOnly = null;
	private static Boolean MessengerAutoSync = null;
	private static Boolean MessengerYapMessageDefault = null;
	private static Boolean ShowWifiWarning = null;
	private static Boolean AutoYappyWifi = null;
	private static Boolean AutoYappyHideNotification = null;
	private static Boolean PingNetwork = null;
	/**
	 * Parsed form of the caret-joined DontNotifyList string. It stays null until the first lookup
	 * or add, and ClearDontNotifyList and Clear set it back to null.
	 */
	private static ArrayList<String> DontNotifyList = null;
	private static Boolean SentReferrer = null;
	private static Boolean SyncNotifications = null;
	private static Boolean GCMTokenSent = null;
	private static String EmailAddress = null;
	private static Boolean EnableMessenger = null;
	private static Boolean SentTabletMode = null;

	/**
	 * One monitor shared by every file access in the class. Cache checks happen outside it, so two
	 * threads may both load the same key; each stores the same value read from the file.
	 */
	private static Object locker = new Object();

	/**
	 * On first use this loads key apitoken. A missing key leaves the cache null, so later calls
	 * keep reading the file until a token is saved.
	 */
	public static String GetAPIToken(Context context) {
		if (APIToken == null) {
			synchronized (locker) {
				APIToken = GetPreferences(context).getString("apitoken", null);
			}
		}

		return APIToken;
	}

	public static void SaveAPIToken(Context context, String apiToken) {
		// The cache is set before the write so readers in this process see the new token at once.
		// commit then writes synchronously on the calling thread.
		APIToken = apiToken;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("apitoken", APIToken);
			prefs.commit();
		}
	}

	public static String GetToken(Context context) {
		if (Token == null) {
			synchronized (locker) {
				// Same lazy load as GetAPIToken, under the separate key token.
				Token = GetPreferences(context).getString("token", null);
			}
		}

		return Token;
	}

	public static void SaveToken(Context context, String token) {
		Token = token;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("token", Token);
			prefs.commit();
		}
	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean GetSyncOld(Context context) {
		if (SyncOld == null) {
			synchronized (locker) {
				SyncOld = GetPreferences(context).getBoolean("SyncOld", true);
			}
		}

		return SyncOld;
	}

	/**
	 * Like every saver here, this overwrites the cache without taking the lock; only the file
	 * write is synchronized.
	 */
	public static void SaveEnableMessenger(Context context, boolean enable) {
		EnableMessenger = enable;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("EnableMessenger", EnableMessenger);
			prefs.commit();
		}
	}

	/**
	 * Defaults to true, so the messenger counts as enabled until something saves false.
	 */
	public static boolean GetEnableMessenger(Context context) {
		if (EnableMessenger == null) {
			synchronized (locker) {
				EnableMessenger = GetPreferences(context).getBoolean(
						"EnableMessenger", true);
			}
		}

		return EnableMessenger;
	}

	public static void SaveSyncOld(Context context, boolean syncOld) {
		SyncOld = syncOld;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("SyncOld", syncOld);
			prefs.commit();
		}
	}

	/**
	 * This is an instance method required by ILibraryPreferences, yet it reads the same static
	 * cache that the static SavePingNetwork writes. Its default is true.
	 */
	@Override
	public boolean GetPingNetwork(Context context) {
		if (PingNetwork == null) {
			synchronized (locker) {
				PingNetwork = GetPreferences(context).getBoolean("PingNetwork",
						true);
			}
		}

		return PingNetwork;
	}

	public static void SavePingNetwork(Context context, boolean pingNetwork) {
		PingNetwork = pingNetwork;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("PingNetwork", pingNetwork);
			prefs.commit();
		}
	}

	/**
	 * Defaults to false, unlike GetSyncOld, which defaults to true.
	 */
	public static boolean GetSyncOldWifiOnly(Context context) {
		if (SyncOldWifiOnly == null) {
			synchronized (locker) {
				SyncOldWifiOnly = GetPreferences(context).getBoolean(
						"SyncOldWifiOnly", false);
			}
		}

		return SyncOldWifiOnly;
	}

	public static void SaveSyncOldWifiOnly(Context context,
			boolean syncOldWifiOnly) {
		SyncOldWifiOnly = syncOldWifiOnly;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("SyncOldWifiOnly", syncOldWifiOnly);
			prefs.commit();
		}
	}

	/**
	 * Defaults to false until SaveSyncOldComplete stores true.
	 */
	public static boolean GetSyncOldComplete(Context context) {
		if (SyncOldComplete == null) {
			synchronized (locker) {
				SyncOldComplete = GetPreferences(context).getBoolean(
						"SyncOldComplete", false);
			}
		}

		return SyncOldComplete;
	}

	public static void SaveSyncOldComplete(Context context,
			boolean syncOldComplete) {
		SyncOldComplete = syncOldComplete;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("SyncOldComplete", syncOldComplete);
			prefs.commit();
		}
	}

	/**
	 * Returns -1 when no date has been stored. In that case each call re-reads the file.
	 */
	public static long GetFirstMessageDate(Context context) {
		if (FirstServerMessageDate == -1) {
			synchronized (locker) {
				FirstServerMessageDate = GetPreferences(context).getLong(
						"FirstServerMessageDate", -1);
			}
		}

		return FirstServerMessageDate;
	}

	public static void SaveFirstMessageDate(Context context, long firstMessage) {
		FirstServerMessageDate = firstMessage;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putLong("FirstServerMessageDate", firstMessage);
			prefs.commit();
		}
	}

	/**
	 * The -1 sentinel and default work the same way as in GetFirstMessageDate.
	 */
	public static long GetLastMessageDate(Context context) {
		if (LastServerMessageDate == -1) {
			synchronized (locker) {
				LastServerMessageDate = GetPreferences(context).getLong(
						"LastServerMessageDate", -1);
			}
		}

		return LastServerMessageDate;
	}

	public static void SaveLastMessageDate(Context context, long lastMessage) {
		// This writes the field, not the parameter. The two hold the same value here because the
		// field was just assigned.
		LastServerMessageDate = lastMessage;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putLong("LastServerMessageDate", LastServerMessageDate);
			prefs.commit();
		}
	}

	/**
	 * The getter and saver names differ (GetLastContactSyncDate and SaveContactSyncDate), but both
	 * use key LastContactSyncDate.
	 */
	public static long GetLastContactSyncDate(Context context) {
		if (LastContactSyncDate == -1) {
			synchronized (locker) {
				LastContactSyncDate = GetPreferences(context).getLong(
						"LastContactSyncDate", -1);
			}
		}

		return LastContactSyncDate;
	}

	public static void SaveContactSyncDate(Context context, long contactSync) {
		LastContactSyncDate = contactSync;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putLong("LastContactSyncDate", LastContactSyncDate);
			prefs.commit();
		}
	}

	// GCM BEGIN

	public static void storeRegistrationId(Context context, String regID) {
		// The version code is stored next to the ID so getRegistrationId can detect an app update.
		// If the package lookup throws, nothing is written. No static cache is involved.
		int appVersion = getAppVersion(context);

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("registration_id", regID);
			prefs.putInt("appVersion", appVersion);
			prefs.commit();
		}
	}

	@SuppressLint("NewApi")
	public static String getRegistrationId(Context context) {
		// No cache exists for this value, so each call reads the file twice: once for the ID and
		// once for its version.
		String registrationId = null;
		synchronized (locker) {
			registrationId = GetPreferences(context).getString(
					"registration_id", "");
		}

		// An empty string is the not-registered result. A missing key, an empty stored value or an
		// explicit null all return it before the version check.
		if (registrationId == null || registrationId.length() == 0)
			return "";
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int oldAppVersion = Integer.MIN_VALUE;
		// Integer.MIN_VALUE is the fallback, so an ID stored without an appVersion key is treated
		// as a version change. Example: stored 12 and installed 13 returns an empty string, while
		// the old ID stays in the file until storeRegistrationId overwrites it.
		synchronized (locker) {
			oldAppVersion = GetPreferences(context).getInt("appVersion",
					Integer.MIN_VALUE);
		}

		int appVersion = getAppVersion(context);
		if (oldAppVersion != appVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Get Version code
	 */
	public static int getAppVersion(Context context) {
		// Looks up this package's own PackageInfo with no flags. versionCode is the integer
		// version declared in the manifest.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// The checked lookup failure is rethrown unchecked, so callers need no try block but
			// will crash if the lookup fails.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Every method in the class uses this one private-mode file. All keys therefore share one
	 * namespace, and Clear wipes them all.
	 */
	private static SharedPreferences GetPreferences(Context context) {
		return context.getSharedPreferences("com.midador.endlessjabber",
				Context.MODE_PRIVATE);
	}

	public static boolean GetJabberMode(Context context) {
		if (JabberMode == null) {
			synchronized (locker) {
				// Defaults to false.
				JabberMode = GetPreferences(context).getBoolean("JabberMode",
						false);
			}
		}

		return JabberMode;
	}

	public static void SaveJabberMode(Context context, boolean jabberMode) {
		JabberMode = jabberMode;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("JabberMode", jabberMode);
			prefs.commit();
		}
	}

	public static boolean GetEnableIntegration(Context context) {
		if (EnableIntegration == null) {
			synchronized (locker) {
				// Defaults to true.
				EnableIntegration = GetPreferences(context).getBoolean(
						"EnableIntegration", true);
			}
		}

		return EnableIntegration;
	}

	public static void SaveEnableIntegration(Context context,
			boolean enableIntegration) {
		EnableIntegration = enableIntegration;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("EnableIntegration", enableIntegration);
			prefs.commit();
		}
	}

	public static boolean GetJabberModePersistNotifications(Context context) {
		if (JabberModePersistNotifications == null) {
			synchronized (locker) {
				// Defaults to true.
				JabberModePersistNotifications = GetPreferences(context)
						.getBoolean("JabberModePersistNotifications", true);
			}
		}

		return JabberModePersistNotifications;
	}

	public static void SaveJabberModePersistNotifications(Context context,
			boolean jabberMode) {
		JabberModePersistNotifications = jabberMode;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("JabberModePersistNotifications", jabberMode);
			prefs.commit();
		}
	}

	@Override
	public boolean GetLogEvents(Context context) {
		// Reports only the stored flag. Unlike SaveLogEvents, it does not change the logger's
		// debug setting.
		if (LogEvents == null) {
			synchronized (locker) {
				LogEvents = GetPreferences(context).getBoolean("LogEvents",
						false);
			}
		}

		return LogEvents;
	}

	public static void SaveLogEvents(Context context, boolean logEvents) {
		LogEvents = logEvents;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("LogEvents", logEvents);
			prefs.commit();
		}

		// Besides persisting the flag, this switches the klinker logger's debug output on or off
		// immediately.
		com.klinker.android.logger.Log.setDebug(logEvents);
	}

	public static boolean GetIsPro(Context context) {
		if (IsPro == null) {
			synchronized (locker) {
				// Defaults to false until SaveIsPro stores true.
				IsPro = GetPreferences(context).getBoolean("IsPro", false);
			}
		}

		return IsPro;
	}

	public static void SaveIsPro(Context context, boolean isPro) {
		IsPro = isPro;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("IsPro", isPro);
			prefs.commit();
		}
	}

	public static boolean GetShowMMSWarning(Context context) {
		if (ShowMMSWarning == null) {
			synchronized (locker) {
				// Defaults to true. SaveShowMMSWarning, further down, writes the same key.
				ShowMMSWarning = GetPreferences(context).getBoolean(
						"ShowMMSWarning", true);
			}
		}

		return ShowMMSWarning;
	}

	public static boolean GetLowMemory(Context context) {
		if (LowMemory == null) {
			synchronized (locker) {
				// Defaults to false.
				LowMemory = GetPreferences(context).getBoolean("LowMemory",
						false);
			}
		}

		return LowMemory;
	}

	public static void SaveLowMemory(Context context, boolean lowMemory) {
		LowMemory = lowMemory;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("LowMemory", lowMemory);
			prefs.commit();
		}
	}

	public static void SaveShowMMSWarning(Context context, boolean showMMS) {
		ShowMMSWarning = showMMS;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("ShowMMSWarning", ShowMMSWarning);
			prefs.commit();
		}
	}

	public static boolean GetPhoneVerified(Context context) {
		if (PhoneVerified == null) {
			synchronized (locker) {
				// Defaults to false.
				PhoneVerified = GetPreferences(context).getBoolean(
						"PhoneVerified", false);
			}
		}

		return PhoneVerified;
	}

	public static void SavePhoneVerified(Context context, boolean isVerified) {
		PhoneVerified = isVerified;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("PhoneVerified", isVerified);
			prefs.commit();
		}
	}

	public static long GetLastAccountSyncDate(Context context) {
		if (LastAccountSyncDate == -1) {
			synchronized (locker) {
				// Uses the same -1 sentinel and re-read behaviour as the other long caches.
				LastAccountSyncDate = GetPreferences(context).getLong(
						"LastAccountSyncDate", -1);
			}
		}

		return LastAccountSyncDate;
	}

	public static void SaveLastAccountSyncDate(Context context,
			long accountSyncDate) {
		LastAccountSyncDate = accountSyncDate;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putLong("LastAccountSyncDate", accountSyncDate);
			prefs.commit();
		}
	}

	public static long GetSelectedAccount(Context context) {
		if (SelectedAccount == -1) {
			synchronized (locker) {
				// -1 means no account has been selected yet. It is both the cache sentinel and the
				// stored default.
				SelectedAccount = GetPreferences(context).getLong(
						"SelectedAccount", -1);
			}
		}

		return SelectedAccount;
	}

	public static void SaveSelectedAccount(Context context, long accountId) {
		SelectedAccount = accountId;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putLong("SelectedAccount", accountId);
			prefs.commit();
		}
	}

	public static Boolean GetIsTablet(Context context) {
		if (IsTablet == null) {

			// IsTablet is stored as a long tri-state: -1 means detect automatically, 1 means
			// tablet and 0 means not a tablet.
			long tabletIndicator;
			synchronized (locker) {
				tabletIndicator = GetPreferences(context).getLong("IsTablet",
						-1);
			}

			// Automatic detection runs only while the stored value is -1, which is the case on
			// first run, after SetTabletOverride(false) and after Clear.
			if (tabletIndicator == -1) {
				IsTablet = false;

				// use xlarge as the current indication criteria.
				boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

				if (xlarge) {
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					// The densityDpi reported for the default display must match one of these
					// constants exactly. Any other density leaves the flag false at this step.
					if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
							|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
							|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
							|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
							|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

						// if it was an xlarge screen, and was 1 of these
						// densities, i am fairly confident it is a tablet
						IsTablet = true;
					}
				}

				// there are some types of small tablets still, so checking if
				// telephony is available to see can usually determine that the
				// device is not a tablet.
				if (!IsTablet) {
					// Reached for non-xlarge screens and for xlarge screens with unlisted
					// densities. Example: a large Wi-Fi-only device gets xlarge false, has no
					// telephony feature and ends up as tablet true, stored as 1.
					PackageManager pm = context.getPackageManager();
					// if it does not have telephony, than it is safe to assume
					// that it is a tablet
					IsTablet = !pm
							.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

				}

				// Persisting 0 or 1 means detection runs once. Later calls, even in a new process,
				// take the stored branch below.
				synchronized (locker) {
					SharedPreferences.Editor prefs = GetPreferences(context)
							.edit();
					prefs.putLong("IsTablet", (IsTablet ? 1 : 0));
					prefs.commit();
				}
			} else if (tabletIndicator == 1)
				IsTablet = true;
			else
				IsTablet = false;
		}

		return IsTablet;
	}

	public static void SetTabletOverride(Context context,
			boolean isTabletOverride) {
		// Passing true forces tablet mode. Passing false does not force phone mode: it stores -1
		// and nulls the cache, so the next GetIsTablet reruns detection.
		if (isTabletOverride) {
			IsTablet = true;

			synchronized (locker) {
				SharedPreferences.Editor prefs = GetPreferences(context).edit();
				prefs.putLong("IsTablet", 1);
				prefs.commit();
			}
		} else {
			IsTablet = null;
			synchronized (locker) {
				SharedPreferences.Editor prefs = GetPreferences(context).edit();
				prefs.putLong("IsTablet", -1);
				prefs.commit();
			}
		}
	}

	public static Boolean GetMessengerDisplayNotifications(Context context) {
		if (MessengerDisplayNotifications == null) {
			synchronized (locker) {
				// Defaults to true, like the other messenger notification flags.
				MessengerDisplayNotifications = GetPreferences(context)
						.getBoolean("MessengerDisplayNotifications", true);
			}
		}

		return MessengerDisplayNotifications;
	}

	public static void SaveMessengerDisplayNotifications(Context context,
			Boolean displayNotifications) {
		// The Boolean parameter is unboxed by putBoolean below, so passing null throws there,
		// after the cache has already been set to null.
		MessengerDisplayNotifications = displayNotifications;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("MessengerDisplayNotifications",
					displayNotifications);
			prefs.commit();
		}
	}

	public static Boolean GetMessengerPlayNotificationSound(Context context) {
		if (MessengerPlayNotificationSound == null) {
			synchronized (locker) {
				// Defaults to true.
				MessengerPlayNotificationSound = GetPreferences(context)
						.getBoolean("MessengerPlayNotificationSound", true);
			}
		}

		return MessengerPlayNotificationSound;
	}

	public static void SaveMessengerPlayNotificationSound(Context context,
			Boolean playSound) {
		MessengerPlayNotificationSound = playSound;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("MessengerPlayNotificationSound", playSound);
			prefs.commit();
		}
	}

	public static Boolean GetMessengerNotificationVibrate(Context context) {
		if (MessengerNotificationVibrate == null) {
			synchronized (locker) {
				// Defaults to true.
				MessengerNotificationVibrate = GetPreferences(context)
						.getBoolean("MessengerNotificationVibrate", true);
			}
		}

		return MessengerNotificationVibrate;
	}

	public static void SaveMessengerNotificationVibrate(Context context,
			Boolean notificationVibrate) {
		MessengerNotificationVibrate = notificationVibrate;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("MessengerNotificationVibrate",
					notificationVibrate);
			prefs.commit();
		}
	}

	public static Boolean GetMessengerYappyNotificationOnly(Context context) {
		if (MessengerYappyNotificationOnly == null) {
			synchronized (locker) {
				// The default depends on the device class: true on phones and false on tablets.
				// GetIsTablet takes the same monitor from inside this block, which works because
				// Java intrinsic locks are reentrant. Once this cache is loaded, a later tablet
				// override does not change it until Clear.
				MessengerYappyNotificationOnly = GetPreferences(context)
						.getBoolean("MessengerYappyNotificationOnly",
								!GetIsTablet(context).booleanValue());
			}
		}

		return MessengerYappyNotificationOnly;
	}

	public static void SaveMessengerYappyNotificationOnly(Context context,
			Boolean yappyOnly) {
		MessengerYappyNotificationOnly = yappyOnly;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("MessengerYappyNotificationOnly", yappyOnly);
			prefs.commit();
		}
	}

	public static Boolean GetMessengerAutoSync(Context context) {
		if (MessengerAutoSync == null) {
			synchronized (locker) {
				// Defaults to true.
				MessengerAutoSync = GetPreferences(context).getBoolean(
						"MessengerAutoSync", true);
			}
		}

		return MessengerAutoSync;
	}

	public static void SaveMessengerAutoSync(Context context,
			Boolean autoSyncMessages) {
		MessengerAutoSync = autoSyncMessages;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("MessengerAutoSync", autoSyncMessages);
			prefs.commit();
		}
	}

	public static boolean GetIsInDontNotifyList(Context context, String number) {
		if (DontNotifyList == null) {

			synchronized (locker) {
				String items = GetPreferences(context).getString(
						"DontNotifyList", "");
				// The caret is escaped because split takes a regular expression. For an empty
				// stored string, split returns one empty element, so a freshly loaded list starts
				// as [""].
				DontNotifyList = new ArrayList<String>(Arrays.asList(items
						.split("\\^")));
			}
		}

		// The whole string must match, ignoring case. Numbers are not normalized, so differently
		// formatted numbers count as different entries.
		for (String s : DontNotifyList)
			if (s.compareToIgnoreCase(number) == 0)
				return true;

		return false;
	}

	public static void AddToDontNotifyList(Context context, String number) {
		if (DontNotifyList == null) {
			synchronized (locker) {
				String items = GetPreferences(context).getString(
						"DontNotifyList", "");
				// The list is loaded the same way as in GetIsInDontNotifyList, so the append below
				// extends whatever was stored.
				DontNotifyList = new ArrayList<String>(Arrays.asList(items
						.split("\\^")));
			}
		}

		// The number is appended without checking for an existing entry, so adding the same number
		// twice stores it twice.
		DontNotifyList.add(number);

		// store in prefs
		StringBuilder sb = new StringBuilder();
		// The separator is added only once the builder is non-empty, so an empty first element
		// adds nothing. Example: [""] plus 555 gives "555", and ["555"] plus 777 gives "555^777".
		for (String s : DontNotifyList) {
			if (sb.length() > 0)
				sb.append("^");

			sb.append(s);
		}

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("DontNotifyList", sb.toString());
			prefs.commit();
		}
	}

	public static void ClearDontNotifyList(Context context) {
		// Nulling the cache inside the lock and then removing the key means the next lookup
		// re-reads the file and starts again from the one-empty-element list.
		synchronized (locker) {
			DontNotifyList = null;
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.remove("DontNotifyList");
			prefs.commit();
		}
	}

	public static Boolean GetShowWifiWarning(Context context) {
		if (ShowWifiWarning == null) {
			synchronized (locker) {
				// Defaults to true.
				ShowWifiWarning = GetPreferences(context).getBoolean(
						"ShowWifiWarning", true);
			}
		}

		return ShowWifiWarning;
	}

	public static void SaveShowWifiWarning(Context context, boolean showWifi) {
		ShowWifiWarning = showWifi;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("ShowWifiWarning", ShowWifiWarning);
			prefs.commit();
		}
	}

	public static Boolean GetAutoYappyWiFi(Context context) {
		if (AutoYappyWifi == null) {
			synchronized (locker) {
				// Defaults to true.
				AutoYappyWifi = GetPreferences(context).getBoolean(
						"AutoYappyWifi", true);
			}
		}

		return AutoYappyWifi;
	}

	public static void SaveAutoYappyWiFi(Context context, boolean autoYappy) {
		AutoYappyWifi = autoYappy;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("AutoYappyWifi", AutoYappyWifi);
			prefs.commit();
		}
	}

	public static void SaveReferrer(Context context, String referrer) {
		// The referrer has no cache field; it is written straight to the file.
		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("Referrer", referrer);
			prefs.commit();
		}
	}

	public static String GetReferrer(Context context) {
		// Unlike most getters, this has no cache and reads the file on every call. It returns an
		// empty string when nothing has been saved.
		synchronized (locker) {
			return GetPreferences(context).getString("Referrer", "");
		}
	}

	public static boolean GetSentReferrer(Context context) {
		if (SentReferrer == null) {
			synchronized (locker) {
				// Defaults to false until SaveSentReferrer stores true.
				SentReferrer = GetPreferences(context).getBoolean(
						"SentReferrer", false);
			}
		}

		return SentReferrer;
	}

	public static void SaveSentReferrer(Context context, boolean sentReferrer) {
		SentReferrer = sentReferrer;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("SentReferrer", SentReferrer);
			prefs.commit();
		}
	}

	public static boolean GetAutoYappyHideNotification(Context context) {
		if (AutoYappyHideNotification == null) {
			synchronized (locker) {
				// Defaults to true.
				AutoYappyHideNotification = GetPreferences(context).getBoolean(
						"AutoYappyHideNotification", true);
			}
		}

		return AutoYappyHideNotification;
	}

	public static void SaveAutoYappyHideNotification(Context context,
			boolean hideNotification) {
		AutoYappyHideNotification = hideNotification;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("AutoYappyHideNotification",
					AutoYappyHideNotification);
			prefs.commit();
		}
	}

	public static void SaveSyncNotifications(Context context, boolean syncNot) {
		SyncNotifications = syncNot;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("SyncNotifications", SyncNotifications);
			prefs.commit();
		}
	}

	public static boolean GetSyncNotifications(Context context) {
		if (SyncNotifications == null) {
			synchronized (locker) {
				// Defaults to false.
				SyncNotifications = GetPreferences(context).getBoolean(
						"SyncNotifications", false);
			}
		}

		return SyncNotifications;
	}

	public static boolean GetGCMTokenSent(Context context) {
		if (GCMTokenSent == null) {
			synchronized (locker) {
				// Defaults to false.
				GCMTokenSent = GetPreferences(context).getBoolean(
						"GCMTokenSent", false);
			}
		}

		return GCMTokenSent;
	}

	public static void SaveGCMTokenSent(Context context, boolean gcmTokenSent) {
		GCMTokenSent = gcmTokenSent;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("GCMTokenSent", GCMTokenSent);
			prefs.commit();
		}
	}

	public static boolean GetYapMessageDefault(Context context) {
		if (MessengerYapMessageDefault == null) {
			synchronized (locker) {
				// The getter's name drops the Messenger prefix, but the key and field keep it. The
				// default is true.
				MessengerYapMessageDefault = GetPreferences(context)
						.getBoolean("MessengerYapMessageDefault", true);
			}
		}

		return MessengerYapMessageDefault;
	}

	public static void SaveYapMessageDefault(Context context,
			boolean defaultYapMessage) {
		MessengerYapMessageDefault = defaultYapMessage;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("MessengerYapMessageDefault",
					MessengerYapMessageDefault);
			prefs.commit();
		}
	}

	public static void SetSelectedConversationID(Context context,
			long conversationID) {
		// The name uses Set instead of Save, but it persists the value the same way as the other
		// savers.
		SelectedConversationID = conversationID;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putLong("SelectedConversationID", SelectedConversationID);
			prefs.commit();
		}
	}

	public static long GetSelectedConversationID(Context context) {
		// Uses the same -1 sentinel and re-read behaviour as the other long caches.
		if (SelectedConversationID == -1) {
			synchronized (locker) {
				SelectedConversationID = GetPreferences(context).getLong(
						"SelectedConversationID", -1);
			}
		}

		return SelectedConversationID;
	}

	/**
	 * Removes every key from the shared file and resets the static cache fields, so every getter
	 * reads the cleared file again.
	 */
	public static void Clear(Context context) {
		// The file is cleared with an editor outside the lock. The registration ID and referrer
		// have no cache, so removing them from the file is enough.
		SharedPreferences.Editor prefs = GetPreferences(context).edit();
		prefs.clear();
		prefs.commit();
		// Each cache goes back to its not-loaded sentinel (null or -1), which makes the getters
		// re-read the empty file and return their defaults. A field left out of this list would
		// keep serving its old value.
		synchronized (locker) {
			APIToken = null;
			GCMToken = null;
			Token = null;
			EmailAddress = null;
			SyncOld = null;
			SyncOldWifiOnly = null;
			SyncOldComplete = null;
			LogEvents = null;
			LowMemory = null;
			IsPro = null;
			JabberMode = null;
			EnableIntegration = null;
			JabberModePersistNotifications = null;
			ShowMMSWarning = null;
			PhoneVerified = null;
			// Resetting this together with the cleared IsTablet key makes the next GetIsTablet run
			// detection again.
			IsTablet = null;
			MessengerDisplayNotifications = null;
			MessengerPlayNotificationSound = null;
			MessengerNotificationVibrate = null;
			MessengerYappyNotificationOnly = null;
			MessengerAutoSync = null;
			MessengerYapMessageDefault = null;
			ShowWifiWarning = null;
			AutoYappyWifi = null;
			AutoYappyHideNotification = null;
			PingNetwork = null;
			SentReferrer = null;
			SyncNotifications = null;
			GCMTokenSent = null;
			EnableMessenger = null;
			SentTabletMode = null;
			DontNotifyList = null;
			FirstServerMessageDate = -1;
			LastServerMessageDate = -1;
			LastContactSyncDate = -1;
			LastAccountSyncDate = -1;
			SelectedAccount = -1;
			SelectedConversationID = -1;
		}
	}

	public static boolean SentTabletState(Context context) {
		if (SentTabletMode == null) {
			synchronized (locker) {
				// Defaults to false.
				SentTabletMode = GetPreferences(context).getBoolean(
						"SentTabletMode", false);
			}
		}

		return SentTabletMode;
	}

	public static void SaveSentTabletState(Context context,
			boolean sentTabletState) {
		SentTabletMode = sentTabletState;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putBoolean("SentTabletMode", SentTabletMode);
			prefs.commit();
		}
	}

	public static String GetEmail(Context context) {
		if (EmailAddress == null) {
			synchronized (locker) {
				// Returns null when no address has been stored, and keeps re-reading the file
				// until one is saved.
				EmailAddress = GetPreferences(context).getString(
						"EmailAddress", null);
			}
		}

		return EmailAddress;
	}

	public static void SaveEmail(Context context, String emailAddress) {
		EmailAddress = emailAddress;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("EmailAddress", EmailAddress);
			prefs.commit();
		}
	}

	public static void SaveGCMToken(Context context, String token) {
		// This key, GCMToken, is separate from the registration_id key used by storeRegistrationId
		// and getRegistrationId. The two are stored and read independently.
		GCMToken = token;

		synchronized (locker) {
			SharedPreferences.Editor prefs = GetPreferences(context).edit();
			prefs.putString("GCMToken", GCMToken);
			prefs.commit();
		}
	}

	public static String GetGCMToken(Context context) {
		if (GCMToken == null) {
			synchronized (locker) {
				// Returns null when no token has been saved. Nothing here checks the app version.
				GCMToken = GetPreferences(context).getString("GCMToken", null);
			}
		}

		return GCMToken;
	}

}
