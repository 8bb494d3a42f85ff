/*
 * Sends outgoing SMS and MMS, either directly through MessageSender or by broadcasting to an
 * integrated SDK app, and reports each send result back to the server. SendSMS sends given text,
 * while SendMessageWithPickup first fetches the message from the server by id and then picks the
 * SMS or MMS path. Both pass a new MessageFacade to MessageSender as the ITransactionResponse, so
 * Failed and Succeded are the callbacks that post the outcome for the message id. A static lock
 * and id list make a pickup id run at most once per process.
 */
package com.midador.endlessjabber.messaging;

import android.content.Context;
import android.os.Build;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SDKIntegration.SDKBroadcaster;
import com.midador.endlessjabber.SDKIntegration.SDKHelper;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.WakeLockHolder;
import com.midador.endlessjabber.dto.PickupMessage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.utilities.NotificationManager;
import com.midador.yappy.utilities.ObjectHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import midador.android.provider.ITransactionResponse;

public class MessageFacade implements ITransactionResponse {

	private final static ReentrantLock _locker = new ReentrantLock();
	/**
	 * Pickup ids already handled, read and written only while _locker is held; ids are only ever
	 * added, so a repeated id is ignored for the life of the process.
	 */
	private static final List<String> _pickupIds = new ArrayList<String>();
	public static void SendSMS(final Context ctx, final String phoneNumber, final String message)
	{
		// Keeps the device awake for 5 * 1000 = 5000 ms while the send is started.
		WakeLockHolder.Hold(ctx, 5 * 1000);
		boolean bIntegrated = SDKHelper.IsIntegrated(ctx);
		
		ObjectHolder<Boolean> holder = new ObjectHolder<Boolean>(false);
		boolean bDefaultApp = SDKHelper.IsDefaultApp(ctx, holder, new ObjectHolder<String>(null));
		
		// The direct send is skipped only when all five conditions hold: SDK integrated, SDK sends
		// SMS, default app, holder.param set, and integration enabled; otherwise MessageSender
		// sends it. The broadcast below can fire as well, so one call may both send and broadcast.
		if(!bIntegrated || !SDKHelper.SendSMS(ctx) || !bDefaultApp || !holder.param || !PreferenceStorage.GetEnableIntegration(ctx))
			MessageSender.sendMessage(ctx, phoneNumber, message, new MessageFacade(), null);
		
		if(bIntegrated && (PreferenceStorage.GetEnableIntegration(ctx)))
		{
			SDKBroadcaster.BroadcastSendSMS(ctx, Utils.parsePhoneNumbers(phoneNumber), message, SDKHelper.SendSMS(ctx));
		}
	}
	
	public static void SendMessageWithPickup(final Context ctx, final String msgToPickup, String phoneNumber)
	{
		// Taken before the contains/add pair so that check and insert happen as one step; the lock
		// is held through the server fetch, so pickups run one at a time.
		_locker.lock();
		WakeLockHolder.Hold(ctx, 5 * 1000);
		Boolean bIntegrated = SDKHelper.IsIntegrated(ctx);
		
		ObjectHolder<Boolean> holder = new ObjectHolder<Boolean>(false);
		boolean bDefaultApp = SDKHelper.IsDefaultApp(ctx, holder, new ObjectHolder<String>(null));
		
		try{
			if(!_pickupIds.contains(msgToPickup))
			{
				// The id is recorded before the fetch, so a null result still marks it as handled.
				_pickupIds.add(msgToPickup);
				ServerCommunicator cm = new ServerCommunicator(ctx);
				PickupMessage msg = cm.PickupMessage(msgToPickup);
				if(msg != null)
				{
					// A null body becomes "" so the senders and broadcasts always get a string.
					if(msg.getMessage() == null)
						msg.setMessage("");
					
					// A recipient supplied by the server replaces the phoneNumber argument.
					if (msg.getPhoneToSendTo() != null) {
						phoneNumber = msg.getPhoneToSendTo();
						YappyLogger.i("MessageFacade", "SMS will send to: " + phoneNumber);
					}
					// Goes the MMS way if there are attachments, a non-empty subject, or "|" in
					// the number; for example plain text to "A|B" is still sent as MMS.
					if((msg != null && msg.getMmsAttachments() != null && msg.getMmsAttachments().size() > 0) || (msg != null && msg.getMmsSubject() != null && msg.getMmsSubject().length() > 0) || (phoneNumber != null && phoneNumber.contains("|")))
					{
						if(!bIntegrated || !SDKHelper.SendMMS(ctx) || !bDefaultApp || !holder.param || !PreferenceStorage.GetEnableIntegration(ctx))
							MessageSender.sendMessage(ctx, phoneNumber, msg.getMessage(), msg.getMmsSubject(), msg.getMmsAttachments(), new MessageFacade(), msgToPickup);
						
						if(bIntegrated && PreferenceStorage.GetEnableIntegration(ctx))
						{
							boolean smsSenderApp = PreferenceStorage.GetEnableIntegration(ctx) && SDKHelper.SendMMS(ctx);
							// Unlike smsSenderApp, msgVisible is also true on KitKat or later when
							// the SDK does not send MMS, as long as integration is enabled.
							boolean msgVisible = PreferenceStorage.GetEnableIntegration(ctx) && (SDKHelper.SendMMS(ctx) || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
							SDKBroadcaster.BroadcastSendMMS(ctx, Utils.parsePhoneNumbers(phoneNumber), msg.getMmsSubject(), msg.getMessage(), msg.getMmsAttachments(), msgVisible, smsSenderApp);
						}						
						
						// Warns only on KitKat or later, when integration is off or the SDK is
						// integrated but does not send MMS, and only while the warning preference
						// is on.
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && (!PreferenceStorage.GetEnableIntegration(ctx) || (SDKHelper.IsIntegrated(ctx) && !SDKHelper.SendMMS(ctx))) && PreferenceStorage.GetShowMMSWarning(ctx))
							NotificationManager.createAndroidNotification(ctx, "The MMS message you sent from Yappy will be sent and will be visible online but will not show up in your SMS texting app due to security restrictions in Android 4.4");
						
					}
					else
					{
						if(!bIntegrated || !SDKHelper.SendSMS(ctx) || !bDefaultApp || !holder.param || !PreferenceStorage.GetEnableIntegration(ctx))
							MessageSender.sendMessage(ctx, phoneNumber, msg.getMessage(), new MessageFacade(), msgToPickup);
						
						if(PreferenceStorage.GetEnableIntegration(ctx) && SDKHelper.IsIntegrated(ctx))
						{
							SDKBroadcaster.BroadcastSendSMS(ctx, Utils.parsePhoneNumbers(phoneNumber), msg.getMessage(), SDKHelper.SendSMS(ctx));
						}
					}
				}
			}
		}finally{
			_locker.unlock();
		}
	}

	/**
	 * Runs the server post on a new thread so the caller, such as SMS_Sent.onReceive, returns
	 * without waiting; the app context is used because no context is passed in.
	 */
	@Override
	public void Failed(final String messageID) {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				ServerCommunicator cm = new ServerCommunicator(EJApp.getAppContext());
				cm.PostMessageFailed(messageID);
			}
		}).start();
		
	}
	
	@Override
	public void Succeded(final String messageID)
	{
		new Thread(new Runnable() {			
			@Override
			public void run() {
				ServerCommunicator cm = new ServerCommunicator(EJApp.getAppContext());
				cm.PostMessageSent(messageID);
			}
		}).start();
	}

}
