/*
 * Receives the sent-result broadcast for an outgoing SMS and turns the result code into a single
 * success or failure report per MessageID through MessageFacade. Once a result is reported, a
 * refresh broadcast follows; a radio-off failure also sends an SMS failure notice.
 */
package com.midador.endlessjabber.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.klinker.android.send_message.Transaction;
import com.midador.endlessjabber.library.YappyLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SMS_Sent extends BroadcastReceiver {
	/**
	 * MessageIDs already reported. Every part of a long SMS carries the same sent intent, so only
	 * the first part's result is reported for a message.
	 */
	private static final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());
	
	  public SMS_Sent() {
	}

	@Override
	public void onReceive(Context ctx, final Intent intent) 
	{
		// If we are not sure what the MessageID is
		if (!intent.hasExtra("MessageID") || intent.getStringExtra("MessageID") == null || intent.getStringExtra("MessageID").length() == 0) {
			// With no usable id nothing is reported and no refresh broadcast is sent.
			return;
		}
		// Set.add returns false when the id is already present, so a second part of the same
		// message stops here.
		if (!reported.add(intent.getStringExtra("MessageID")))
			return;
		
		// Switch on Result Code
		switch (getResultCode())
		{
			case Activity.RESULT_OK:
				new MessageFacade().Succeded(intent.getStringExtra("MessageID"));
				YappyLogger.d("SMS_Sent", "Message RESULT_OK: " + intent.getStringExtra("Phone"));
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				new MessageFacade().Failed(intent.getStringExtra("MessageID"));
				YappyLogger.d("SMS_Sent", "Message RESULT_ERROR_RADIO_OFF: " + intent.getStringExtra("Phone"));
				// Only the radio-off case sends this failure notice; the other errors report to
				// the server alone.
				ctx.sendBroadcast(new Intent(Transaction.NOTIFY_SMS_FAILURE));
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				new MessageFacade().Failed(intent.getStringExtra("MessageID"));
				YappyLogger.d("SMS_Sent", "Message RESULT_ERROR_NULL_PDU: " + intent.getStringExtra("Phone"));
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				new MessageFacade().Failed(intent.getStringExtra("MessageID"));
				YappyLogger.d("SMS_Sent", "Message sRESULT_ERROR_NO_SERVICE: " + intent.getStringExtra("Phone"));
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				new MessageFacade().Failed(intent.getStringExtra("MessageID"));
				YappyLogger.d("SMS_Sent", "Message RESULT_ERROR_GENERIC_FAILURE: " + intent.getStringExtra("Phone"));
				break;
		}
		// Sent for any result code that reaches here, including codes not listed above, which
		// report nothing to the server.
		ctx.sendBroadcast(new Intent("com.klinker.android.send_message.REFRESH"));
	}
}
