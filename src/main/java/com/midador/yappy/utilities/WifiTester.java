/*
 * Detects Wi-Fi networks that keep push pingbacks from arriving. On connected Wi-Fi, SendTest
 * stamps timeSent and schedules two tasks on one background thread: a pingback request after 15
 * seconds and a check after 45 seconds. ReceivedReply resets timeSent to -1, and a check that
 * finds -1 does nothing. Otherwise, if Wi-Fi is still connected, the check warns the user, turns
 * on Yap mode or reports the bad Wi-Fi, depending on preferences. timeSent is volatile because the
 * calling threads and the worker thread share it.
 */
package com.midador.yappy.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.synchronizers.Synchronizer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WifiTester {
	
	/**
	 * A single thread, so the two scheduled tasks never run at the same time.
	 */
	private static final ScheduledExecutorService worker =  Executors.newSingleThreadScheduledExecutor();
	private static volatile long timeSent = -1;
	
	private static String TAG = "WifiTester";
	
	public static void SendTest()
	{
		ConnectivityManager connManager = (ConnectivityManager) EJApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		// Some network must be active first; only then is Wi-Fi itself checked.
		if(mWifi == null || !mWifi.isConnectedOrConnecting())
		{
			return;
		}
		 
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if(mWifi == null)
		{
			return;
		}
		
		
		if(mWifi.getState() != State.CONNECTED)
		{
			return;
		}
		
		//Sent less than a second ago
		if(timeSent != -1 && System.currentTimeMillis() - timeSent < 1000)
		{
			return;
		}
		
		timeSent = System.currentTimeMillis();
		
		final Runnable pingbackCheck = new Runnable() {
			@Override
			public void run() {
				
				// -1 means a reply arrived, or the test ended, before this check ran.
				if(timeSent == -1) return;

				ConnectivityManager connManager = (ConnectivityManager) EJApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				
				NetworkInfo mWifi = connManager.getActiveNetworkInfo();
				if(mWifi == null || !mWifi.isConnectedOrConnecting())
				{
					return;
				}
				
				mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(mWifi == null || mWifi.getState() != State.CONNECTED)
				{
					//No Wi-Fi network
					timeSent = -1;
					return;
				}
				
				//Wi-Fi connected, but pingback not yet received
				//Check if we are already warned, if not warn the user
				if(PreferenceStorage.GetShowWifiWarning(EJApp.getAppContext()) && !PreferenceStorage.GetAutoYappyWiFi(EJApp.getAppContext()))
				{
					YappyLogger.i(TAG, "Wifi pingback not detected, showing notification");
					NotificationManager.createAndroidNotification(EJApp.getAppContext(), "You have connected to a Wi-Fi network that is blocking Google Cloud Messaging (Yappy will not work as expected). Please ask your network admin to open ports 5228-5230 or disconnect from Wi-Fi if you are using Yappy.");
				}
				
				if(PreferenceStorage.GetAutoYappyWiFi(EJApp.getAppContext()))
				{
					YappyLogger.i(TAG, "Bad Wi-Fi detected, turning on Yap Mode");
					PreferenceStorage.SaveJabberMode(EJApp.getAppContext(), true);
					Synchronizer.ScheduleRun();
				}
				
				// Only non-tablet devices with automatic Yap mode off report the bad Wi-Fi to the
				// server.
				if(!PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && !PreferenceStorage.GetAutoYappyWiFi(EJApp.getAppContext()))
					new ServerCommunicator().NotifyBadWifi();
					
				// Resetting here lets a later SendTest start a new test.
				timeSent = -1;
			}
		};
		final Runnable gcmPingbackRequest = new Runnable() {
			@Override
			public void run() {
				ServerCommunicator comm = new ServerCommunicator();
				comm.RequestGCMPingback();
			}
		};
		
		//Wait 15 seconds, then ask for a GCM pingback
		worker.schedule(gcmPingbackRequest, 15, TimeUnit.SECONDS);
		//Wait 45 seconds, then check if pingback was received
		worker.schedule(pingbackCheck, 45, TimeUnit.SECONDS);
	}
	
	/**
	 * Clearing timeSent makes any pending check return without acting.
	 */
	public static void ReceivedReply()
	{
		timeSent = -1;
	}
}
