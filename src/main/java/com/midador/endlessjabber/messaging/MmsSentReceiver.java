package com.midador.endlessjabber.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.midador.endlessjabber.library.YappyLogger;

/**
 * Receives the sent-MMS result that MessageSender asks the send_message library to deliver here,
 * and reports it for the MessageID extra, as SMS_Sent does for SMS. The library's own part (marking
 * the MMS row sent and deleting the PDU file) stays in the superclass.
 */
public class MmsSentReceiver extends com.klinker.android.send_message.MmsSentReceiver {

	@Override
	public void onMessageStatusUpdated(Context ctx, Intent intent, int resultCode) {
		String messageID = intent.getStringExtra("MessageID");
		// Without an ID nothing is reported.
		if (messageID == null || messageID.length() == 0)
			return;

		if (resultCode == Activity.RESULT_OK) {
			new MessageFacade().Succeded(messageID);
			YappyLogger.d("MmsSentReceiver", "MMS RESULT_OK: " + intent.getStringExtra("Phone"));
		} else {
			new MessageFacade().Failed(messageID);
			YappyLogger.d("MmsSentReceiver", "MMS failed (" + resultCode + "): " + intent.getStringExtra("Phone"));
		}
	}
}
