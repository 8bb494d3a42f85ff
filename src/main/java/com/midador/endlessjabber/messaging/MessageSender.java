/*
 * Sends text and media messages through the send_message library's Transaction, and works out
 * which MMSC address to give it. Both sendMessage overloads take the same path: optionally switch
 * on library logging, split the address string into recipients, fill a Settings object, resolve a
 * thread id, attach explicit sent-result intents, then call sendNewMessage. The media overload
 * differs in taking a subject and attachments and in turning long-as-MMS on. Each overload asks
 * getAPN(Context) for the MMSC, which reads the current carriers row first and otherwise falls
 * back to a table keyed by the network's codes. The static mmsc field is the class's one piece of
 * mutable state; it keeps that table result between calls.
 */
package com.midador.endlessjabber.messaging;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.klinker.android.logger.Log;
import com.klinker.android.send_message.DeviceMessageAttachment;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.midador.endlessjabber.MessagingDBHelper;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.library.KlinkerLogger;
import com.midador.endlessjabber.library.SharedLibraryPreferences;
import com.midador.endlessjabber.library.YappyLogger;

import java.util.ArrayList;

import midador.android.provider.ITransactionResponse;

/**
 * Holds only static members. Callers use the two sendMessage overloads to send and getAPN(Context)
 * to read the MMSC; apart from the mmsc cache, nothing is kept between invocations.
 */
public class MessageSender {
    /**
     * Log tag passed to YappyLogger by both send methods.
     */
    private static final String TAG = "MessageSender";

// ------------------------------------------------------------------------ //
    public static void sendMessage(Context context, String toAddress, String message, ITransactionResponse responseCB, String messageID) {
        // Text-only send. toAddress is one string that may hold several numbers, and it is parsed
        // twice: into an array for the Message and the group flag, and into a set-style value for
        // the library's thread lookup. The result is not returned; it comes back through the two
        // broadcasts registered below, which carry messageID so a receiver can match the outcome
        // to its message.
        YappyLogger.d(TAG, "Sending SMS to: " + toAddress);

        // Turns on the send_message library's static debug logging and routes it to KlinkerLogger
        // when the log-events preference is set. This class only ever enables it and never calls
        // setDebug(false), so the flag is not reset here between sends.
        if(SharedLibraryPreferences.GetLogEvents(context)) {
            Log.setDebug(true);
            Log.setLogListener(new KlinkerLogger());
        }

        // The array feeds both the group flag and the Message recipients. The raw toAddress string
        // is kept separately, for the Phone extra and for the set-based thread lookup.
        String[] recipients = Utils.parsePhoneNumbers(toAddress);

        Settings sendSettings = new Settings();
        // Group mode depends only on the recipient count. An address string that parses to two
        // numbers gives length 2, so group is true. One number, or an empty result, gives false.
        sendSettings.setGroup(recipients.length > 1);
        // Delivery reports, splitting and long-as-MMS are off here, and unicode stripping is on.
        // The media overload uses the same values except long-as-MMS, which it turns on.
        sendSettings.setDeliveryReports(false);
        sendSettings.setSplit(false);
        sendSettings.setStripUnicode(true);
        sendSettings.setSendLongAsMms(false);
        // May be null when no MMSC can be found, and it is passed to the settings as is.
        sendSettings.setMmsc(getAPN(context));


        // Every Settings value is filled in before it is handed to the Transaction, the object
        // that performs the send.
        Transaction sendTransaction = new Transaction(context, sendSettings);

        // The constructor without a subject is used and no media is added, unlike the media
        // overload below.
        Message mMessage = new Message(message, recipients);
        // The save flag must be true on every API: the library then writes the outbox row, and
        // with false it sends nothing at all.
        mMessage.setSave(true);

        // The thread id is resolved in two steps. The library's lookup runs on the parsed set of
        // numbers, and MessagingDBHelper runs on the array only when the first returns -1. For
        // example, if the library yields 57, MessagingDBHelper is never consulted. If it yields -1
        // and MessagingDBHelper returns 12, the message goes into thread 12.
        long threadId = com.klinker.android.send_message.Utils.getOrCreateThreadId(context, Utils.parsePhoneNumbersSet(toAddress));
        if(threadId == -1) {
            threadId = MessagingDBHelper.getConversationID(recipients, context);
        }

        // SMS results go to SMS_Sent and MMS results to MmsSentReceiver, both with the MessageID
        // and Phone extras. The per-message data URI keeps the PendingIntents of different sends
        // apart. Phone holds the unparsed address string, so for a group it is the whole list as
        // the caller passed it.
        Intent intent = new Intent("SMS_SENT", Uri.fromParts("msgid", String.valueOf(messageID), null), context, SMS_Sent.class);
        // MessageID is stored as the caller passed it, while the data URI goes through
        // String.valueOf. A null messageID therefore puts the text null into the URI and a null
        // extra into the intent. Two sends with the same messageID build intents that
        // Intent.filterEquals treats as equal, because their action, data and component all match.
        intent.putExtra("MessageID", messageID);
        intent.putExtra("Phone", toAddress);
        sendTransaction.setExplicitBroadcastForSentSms(intent);
        // new Intent(intent) copies the action, data and extras as they stand at this point, so
        // both extras must already be set above. Only the target class is then switched to
        // MmsSentReceiver. An extra added to intent after this line would not appear in the MMS
        // copy.
        sendTransaction.setExplicitBroadcastForSentMms(new Intent(intent).setClass(context, MmsSentReceiver.class));
        // A thread id of -1 never reaches sendNewMessage: if both lookups fail, 0 is passed
        // instead. The library builds the sent PendingIntents from the intents above.
        sendTransaction.sendNewMessage(mMessage, threadId == -1 ? 0 : threadId, null, null);
    }

    /**
     * Media-capable send. It takes the same steps as the text overload, plus a subject, an
     * optional attachment list and long-as-MMS turned on. Passing null for images sends only the
     * text and subject; an empty list has the same effect.
     */
    public static void sendMessage(Context context, String toAddress, String message, String subject, ArrayList<DeviceMessageAttachment> images, ITransactionResponse responseCB, String messageID) {
        YappyLogger.d(TAG, "Sending MMS to: " + toAddress);

        // Same logging switch as the text overload. Either overload can be the first send in the
        // process, so each checks the preference itself.
        if(SharedLibraryPreferences.GetLogEvents(context)) {
            Log.setDebug(true);
            Log.setLogListener(new KlinkerLogger());
        }

        // Parsed as in the text overload. The count again decides group mode, so a single
        // recipient with attachments is still a non-group send.
        String[] recipients = Utils.parsePhoneNumbers(toAddress);

        Settings sendSettings = new Settings();
        sendSettings.setGroup(recipients.length > 1);
        sendSettings.setDeliveryReports(false);
        sendSettings.setSplit(false);
        sendSettings.setStripUnicode(true);
        // The only Settings value that differs from the text overload: long-as-MMS is true here
        // and false there.
        sendSettings.setSendLongAsMms(true);
        // May be null, as in the SMS overload.
        sendSettings.setMmsc(getAPN(context));


        Transaction sendTransaction = new Transaction(context, sendSettings);

        // The three-argument constructor adds the subject, which is passed through exactly as the
        // caller gave it.
        Message mMessage = new Message(message, recipients, subject);
        // Attachments are added in list order, each with the data, type and name read from its
        // DeviceMessageAttachment. A null list skips the loop, and an empty list runs it zero
        // times.
        if(images != null)
            for(DeviceMessageAttachment a : images)
                mMessage.addMedia(a.getFileData(), a.getFileType(), a.getFileName());
        mMessage.setSave(true);

        // The same two-step thread lookup as the text overload. Attachments do not change which
        // conversation the message lands in; only the parsed recipients do.
        long threadId = com.klinker.android.send_message.Utils.getOrCreateThreadId(context, Utils.parsePhoneNumbersSet(toAddress));
        if(threadId == -1) {
            threadId = MessagingDBHelper.getConversationID(recipients, context);
        }

        // The result intents are built exactly as in the text overload. SMS_Sent and
        // MmsSentReceiver therefore see the same MessageID and Phone extras, whichever path the
        // library takes for this message.
        Intent intent = new Intent("SMS_SENT", Uri.fromParts("msgid", String.valueOf(messageID), null), context, SMS_Sent.class);
        intent.putExtra("MessageID", messageID);
        intent.putExtra("Phone", toAddress);
        sendTransaction.setExplicitBroadcastForSentSms(intent);
        sendTransaction.setExplicitBroadcastForSentMms(new Intent(intent).setClass(context, MmsSentReceiver.class));
        // As in the text overload, a thread id of -1 from both lookups becomes 0. The subject and
        // media travel inside mMessage, not in these arguments.
        sendTransaction.sendNewMessage(mMessage, threadId == -1 ? 0 : threadId, null, null);
    }

    /**
     * Returns the MMSC address of the current APN. If it cannot be read from
     * the carriers table, it falls back to a built-in list keyed by the
     * network's MCC/MNC; that result is cached.
     *
     * @param context the calling context (usually Activity or Service)
     * @return the MMSC address, or null if none is known
     */
    public static String getAPN(Context context) {
        // Sources are tried in this order: the current row of the carriers provider, then the
        // cached fallback, then the MCC/MNC table. The fallback is reached only through an
        // exception, which a null cursor or a cursor with no rows also throws.
        try {
            // Queries the telephony carriers provider for rows whose current column is 1, with all
            // columns and no ordering. Any exception thrown by the query itself lands in the catch
            // below, so a query that fails leads to the fallback instead of reaching the caller.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers"), null, "current=1", null, null);

            // A null cursor skips this block and reaches the throw after it, which sends control
            // to the fallback.
            if (cursor != null) {
                try {
                    // Only the first current row is read; any further rows marked current are
                    // ignored. With no rows, moveToFirst is false, the finally still closes the
                    // cursor, and the throw after the block runs.
                    if (cursor.moveToFirst()) {
                        // The column is looked up by name on each call. A value from the carriers
                        // row wins over every other source and is returned without touching the
                        // mmsc cache, so the next call queries the provider again first.
                        String mmscAddress = cursor.getString(cursor.getColumnIndex("mmsc"));
                        if (mmscAddress != null) {
                            return mmscAddress;
                        }
                        // Reached when the current row has a null mmsc value. Throwing here,
                        // rather than returning null, lets the shared catch try the cache and then
                        // the table.
                        throw new Exception();
                    }
                } finally {
                    // Runs on every exit from the inner try, both on the return of mmscAddress and on the
                    // thrown exception. The cursor is therefore closed before the catch block
                    // runs.
                    cursor.close();
                }
            }
            throw new Exception();
        } catch (Exception e) {
            // The cache is checked only after the provider lookup has failed, and only a non-null
            // value counts. Once set, it is returned on every later fallback without looking at
            // the network again, because nothing in this class clears it.
            if(mmsc != null)
                return mmsc;
            // The operator string is read as a three-digit mcc followed by the mnc digits, as the
            // substring calls below assume. For example, 310260 splits into mcc 310 and mnc 260,
            // and 23415 into 234 and 15.
            final String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            // Strings of three characters or fewer, including an empty one, skip the table and end
            // at the final return of null. The check does not test for digits. A non-numeric
            // string makes parseInt throw NumberFormatException, which is raised inside the catch
            // block and so leaves getAPN to its caller.
            if (networkOperator != null && networkOperator.length() > 3) {
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                // parseInt drops leading zeros, so a three-digit mnc of 004 and a two-digit 04
                // both become 4. For example, 310004 and 31004 both look up the pair (310, 4).
                int mnc = Integer.parseInt(networkOperator.substring(3));
                // An mnc of 0 from the operator string is replaced by the resource Configuration's
                // pair, and both mcc and mnc are taken from there, even though only the mnc was 0.
                // Table entries with mnc 0 are therefore matched only when that Configuration pair
                // itself has mnc 0.
                if (mnc == 0) {
                    mcc = context.getResources().getConfiguration().mcc;
                    mnc = context.getResources().getConfiguration().mnc;
                }
                // The result is stored even when the table has no match and returns null. That
                // leaves the cache empty, so the next fallback repeats the lookup.
                mmsc = MessageSender.getAPN(mcc, mnc);
                return mmsc;
            }
        }
        // Reached only when the operator string is null or three characters or fewer. A table miss
        // returns from inside the catch instead.
        return null;
    }

    /**
     * Cache written only by the table fallback and read only on the catch path. A carriers-table
     * result is never stored here. The field is static, so every caller in the process sees the
     * same value.
     */
    private static String mmsc = null;

    /**
     * Maps an mcc and mnc pair to an MMSC address by testing the branches top to bottom; the first
     * branch whose pair matches returns, and a pair with no branch falls through to null. Each
     * branch tests both codes, so branches for one mcc need not be adjacent, and their order
     * affects the result only if the same pair appears twice. Ranges are not expressed: each mnc
     * needs its own branch with its exact pair.
     */
    private static String getAPN(int mcc, int mnc) {
        // Starts with mcc 452. mnc 0 and 1 return the same value, and the mnc 0 branch is reached
        // only through the Configuration substitution in getAPN(Context).
        if (mcc == 452 && mnc == 7) {
            return "http://mms";
        }
        if ((mcc == 452) && (mnc == 5)) {
            return "http://10.10.128.58/servlets/mms";
        }
        if ((mcc == 452) && (mnc == 4)) {
            return "http://mms.viettelmobile.com.vn/mms";
        }
        if ((mcc == 452) && (mnc == 0)) {
            return "http://203.162.21.114/mmsc";
        }
        if ((mcc == 452) && (mnc == 1)) {
            return "http://203.162.21.114/mmsc";
        }
        if ((mcc == 452) && (mnc == 2)) {
            return "http://mms.vinaphone.vnn.vn:8002";
        }
        // mcc 603 has two entries with distinct values.
        if ((mcc == 603) && (mnc == 1)) {
            return "http://172.025.049.009/servlets/mms";
        }
        if ((mcc == 603) && (mnc == 3)) {
            return "http://10.10.111.1";
        }
        // mcc 734: mnc 1, 2 and 3 return one shared value, while 4 and 6 each have their own.
        if ((mcc == 734) && (mnc == 3)) {
            return "http://expresate.digitel.com.ve";
        }
        if ((mcc == 734) && (mnc == 4)) {
            return "http://mms.movistar.ve";
        }
        if ((mcc == 734) && (mnc == 1)) {
            return "http://expresate.digitel.com.ve";
        }
        if ((mcc == 734) && (mnc == 2)) {
            return "http://expresate.digitel.com.ve";
        }
        if ((mcc == 734) && (mnc == 6)) {
            return "http://mms2.movilnet.com.ve/servlets/mms";
        }
        // A single mcc 370 entry sits between the 734 and 262 groups. Its position has no effect
        // on the result.
        if (mcc == 370 && mnc == 1) {
            return "http://mmr.orangewi.com/servlets/mms";
        }
        // mcc 262 has twelve branches. mnc 2, 4 and 9 share one value; 1 and 6 share another; 7, 8
        // and 11 share a third; 3, 20 and 77 share a fourth; 5 has its own.
        if (mcc == 262 && mnc == 4) {
            return "http://139.7.24.1/servlets/mms";
        }
        if (mcc == 262 && mnc == 3) {
            return "http://mms/eplus/";
        }
        if (mcc == 262 && mnc == 2) {
            return "http://139.7.24.1/servlets/mms";
        }
        if (mcc == 262 && mnc == 1) {
            return "http://mms.t-mobile.de/servlets/mms";
        }
        if (mcc == 262 && mnc == 77) {
            return "http://mms/eplus/";
        }
        if (mcc == 262 && mnc == 20) {
            return "http://mms/eplus/";
        }
        if (mcc == 262 && mnc == 9) {
            return "http://139.7.24.1/servlets/mms";
        }
        if (mcc == 262 && mnc == 11) {
            return "http://10.81.0.7:8002";
        }
        if (mcc == 262 && mnc == 6) {
            return "http://mms.t-mobile.de/servlets/mms";
        }
        if (mcc == 262 && mnc == 5) {
            return "http://mms/eplus";
        }
        if (mcc == 262 && mnc == 8) {
            return "http://10.81.0.7:8002";
        }
        if (mcc == 262 && mnc == 7) {
            return "http://10.81.0.7:8002";
        }
        // mcc 748: mnc 1 and 3 share a value, while 7 and 10 each differ.
        if (mcc == 748 && mnc == 7) {
            return "http://mmsc.movistar.com.uy";
        }
        if (mcc == 748 && mnc == 10) {
            return "http://mms.ctimovil.com.uy";
        }
        if (mcc == 748 && mnc == 3) {
            return "http://mmsc.mms.ancelutil.com.uy";
        }
        if (mcc == 748 && mnc == 1) {
            return "http://mmsc.mms.ancelutil.com.uy";
        }
        // mcc 238: 1 and 10 share, 20 and 30 share, and 6 and 77 each stand alone.
        if (mcc == 238 && mnc == 77) {
            return "http://mms.telenor.dk";
        }
        if (mcc == 238 && mnc == 6) {
            return "http://mms.3.dk";
        }
        if (mcc == 238 && mnc == 10) {
            return "http://mmsc.tdc.dk:8002";
        }
        if (mcc == 238 && mnc == 1) {
            return "http://mmsc.tdc.dk:8002";
        }
        if (mcc == 238 && mnc == 20) {
            return "http://mms.telia.dk";
        }
        if (mcc == 238 && mnc == 30) {
            return "http://mms.telia.dk";
        }
        // From here to the mcc 255 block, branches for mcc 310 and 311 are interleaved. Because
        // every branch checks both codes, pairs such as (311, 390) and (310, 390) never collide,
        // and each returns its own value.
        if (mcc == 311 && mnc == 390) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 310 && mnc == 420) {
            return "http://mms.gocbw.com:8088/mms";
        }
        if (mcc == 310 && mnc == 410) {
            return "http://mmsc.cingular.com";
        }
        if (mcc == 311 && mnc == 370) {
            return "http://mmsc.gci.csky.us:6672";
        }
        if (mcc == 310 && mnc == 390) {
            return "http://mms.celloneet.com/servlets/mms";
        }
        if (mcc == 310 && mnc == 380) {
            return "http://mmsc.cingular.com/";
        }
        if (mcc == 310 && mnc == 330) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if (mcc == 310 && mnc == 320) {
            return "http://mms.cellonenation.net/mms/";
        }
        // mcc 311 with mnc 270 through 289 is covered by one branch per code, spread over this and
        // the following branches. All twenty return the same value, so a new mnc in that range
        // needs its own branch with that value.
        if (mcc == 311 && mnc == 289) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 288) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 287) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 286) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 285) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 284) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 283) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 282) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 281) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 280) {
            return "http://mms.vtext.com/servlets/mms";
        }
        // (310, 310) returns the same value as (310, 330), (310, 290), (310, 270) and several more
        // 310 entries below. Each shared value is written out again for every pair.
        if (mcc == 310 && mnc == 310) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if (mcc == 311 && mnc == 279) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 278) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 271) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if (mcc == 311 && mnc == 270) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 273)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 272)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 275)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 274)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 277)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 276)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 280)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 290)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 270)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 250)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 260)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 230)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 311) && (mnc == 210)) {
            return "172.16.0.37:8514";
        }
        if ((mcc == 310) && (mnc == 240)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 220)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 311) && (mnc == 190)) {
            return "http://mms.cellular1.net/ecit/mms.php";
        }
        if ((mcc == 310) && (mnc == 200)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 311) && (mnc == 180)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 210)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 680)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 660)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 610)) {
            return "http://mmsc.westlinkcom.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 580)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 570)) {
            return "http://mms.cellonenation.net/mms/";
        }
        // (310, 500), (310, 560) and (310, 590) share one value.
        if ((mcc == 310) && (mnc == 590)) {
            return "http://mmsc";
        }
        if ((mcc == 310) && (mnc == 560)) {
            return "http://mmsc";
        }
        // mcc 311 with mnc 480 through 489 again has one branch per code, and all ten return one
        // value. 486 and 487, and 488 and 489, appear in swapped order, which has no effect.
        if ((mcc == 311) && (mnc == 480)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 481)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 482)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 483)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 484)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 485)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 487)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 486)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 489)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 311) && (mnc == 488)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        // (310, 530) and (310, 770) share a value, as do (310, 120), (311, 870) and (311, 880).
        if ((mcc == 310) && (mnc == 530)) {
            return "http://mmsc.iwireless.dataonair.net:6672";
        }
        if ((mcc == 310) && (mnc == 480)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 490)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 500)) {
            return "http://mmsc";
        }
        if ((mcc == 310) && (mnc == 440)) {
            return "http://mms.cellonenation.net/mms/";
        }
        if ((mcc == 310) && (mnc == 130)) {
            return "http://mms.iot1.com/amarillo/mms.php";
        }
        if ((mcc == 311) && (mnc == 100)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 120)) {
            return "http://mms.sprintpcs.com";
        }
        if ((mcc == 311) && (mnc == 110)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 160)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 311) && (mnc == 120)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 150)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 170)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 80)) {
            return "http://mms.iot1.com/corr/mms.php";
        }
        if ((mcc == 310) && (mnc == 70)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 100)) {
            return "208.254.124.11:8514";
        }
        if ((mcc == 310) && (mnc == 90)) {
            return "http://mms.edgemobile.net/mmsc";
        }
        // 310 mnc 4, 5, 10, 12 and 13 all share one value. Under the leading-zero rule, an
        // operator string of 310004 or 31004 reaches the first of these.
        if ((mcc == 310) && (mnc == 4)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 10)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 12)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 5)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 13)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        // (310, 16), (310, 90) and (310, 840) share one value.
        if ((mcc == 310) && (mnc == 16)) {
            return "http://mms.edgemobile.net/mmsc";
        }
        if ((mcc == 310) && (mnc == 27)) {
            return "http://mms.metropcs.net/mmsc";
        }
        if ((mcc == 310) && (mnc == 26)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 23)) {
            return "http://pix.cellularsouth.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 30)) {
            return "http://mms.myblue.com/servlets/mms";
        }
        if ((mcc == 310) && (mnc == 840)) {
            return "http://mms.edgemobile.net/mmsc";
        }
        if ((mcc == 310) && (mnc == 880)) {
            return "http://mms.iot1.com/advantage/mms.php";
        }
        if ((mcc == 311) && (mnc == 870)) {
            return "http://mms.sprintpcs.com";
        }
        if ((mcc == 311) && (mnc == 880)) {
            return "http://mms.sprintpcs.com";
        }
        if ((mcc == 310) && (mnc == 910)) {
            return "mms.firstcellular.net/mmsc";
        }
        if ((mcc == 310) && (mnc == 770)) {
            return "http://mmsc.iwireless.dataonair.net:6672";
        }
        if ((mcc == 310) && (mnc == 800)) {
            return "http://mms.msg.eng.t-mobile.com/mms/wapenc";
        }
        if ((mcc == 310) && (mnc == 960)) {
            return "208.254.124.11:8514";
        }
        // 310 mnc 980 and 990 share the value of (310, 410). Two more 310 entries come later,
        // after the mcc 244 block.
        if ((mcc == 310) && (mnc == 980)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 990)) {
            return "http://mmsc.cingular.com";
        }
        // mcc 255: 3 and 5 share, while 1, 2, 6 and 7 each have their own value.
        if ((mcc == 255) && (mnc == 7)) {
            return "http://10.212.1.4/mms/wapenc";
        }
        if ((mcc == 255) && (mnc == 6)) {
            return "http://mms.life.com.ua/cmms/post";
        }
        if ((mcc == 255) && (mnc == 3)) {
            return "http://mms.kyivstar.net";
        }
        if ((mcc == 255) && (mnc == 2)) {
            return "http://mms/";
        }
        if ((mcc == 255) && (mnc == 5)) {
            return "http://mms.kyivstar.net";
        }
        if ((mcc == 255) && (mnc == 1)) {
            return "http://mmsc:8002";
        }
        // mcc 214: 3 and 9 share, and 5 and 7 share; 1, 4, 19 and 21 stand alone.
        if ((mcc == 214) && (mnc == 21)) {
            return "http://jazztelmms.com:8081";
        }
        if ((mcc == 214) && (mnc == 1)) {
            return "http://mmsc.vodafone.es/servlets/mms";
        }
        if ((mcc == 214) && (mnc == 3)) {
            return "http://mms.orange.es";
        }
        if ((mcc == 214) && (mnc == 4)) {
            return "http://mms";
        }
        if ((mcc == 214) && (mnc == 5)) {
            return "http://mms.movistar.com";
        }
        if ((mcc == 214) && (mnc == 7)) {
            return "http://mms.movistar.com";
        }
        if ((mcc == 214) && (mnc == 9)) {
            return "http://mms.orange.es";
        }
        if ((mcc == 214) && (mnc == 19)) {
            return "http://217.18.32.180:8080";
        }
        // mcc 602 has two distinct entries.
        if ((mcc == 602) && (mnc == 2)) {
            return "http://mms.vodafone.com.eg/servlets/mms";
        }
        if ((mcc == 602) && (mnc == 1)) {
            return "http://10.7.13.24:8002";
        }
        // mcc 248: 1 and 3 share a value, and 2 differs.
        if ((mcc == 248) && (mnc == 3)) {
            return "http://mms.emt.ee/servlets/mms";
        }
        if ((mcc == 248) && (mnc == 2)) {
            return "http://194.204.2.10";
        }
        if ((mcc == 248) && (mnc == 1)) {
            return "http://mms.emt.ee/servlets/mms";
        }
        // mcc 466: 1 and 99 share a value, while 88, 89, 92, 93 and 97 each differ.
        if ((mcc == 466) && (mnc == 99)) {
            return "http://mms";
        }
        if ((mcc == 466) && (mnc == 97)) {
            return "http://mms.catch.net.tw";
        }
        if ((mcc == 466) && (mnc == 88)) {
            return "http://mms.kgtmms.net.tw/mms/wapenc";
        }
        if ((mcc == 466) && (mnc == 92)) {
            return "http://mms.emome.net:8002";
        }
        if ((mcc == 466) && (mnc == 89)) {
            return "http://auroramms";
        }
        if ((mcc == 466) && (mnc == 93)) {
            return "http://mms.mobeelife.net/mms/wapenc";
        }
        if ((mcc == 466) && (mnc == 1)) {
            return "http://mms";
        }
        // mcc 234 and 235 are mixed in this run. 234/2 and 234/11 share; 234/30, 235/1 and 235/2
        // share; 234/20 and 235/94 share; 234/31 and 234/32 share. More 234 entries follow later:
        // two after mcc 290, and one on its own after mcc 425.
        if ((mcc == 234) && (mnc == 2)) {
            return "http://mmsc.mms.o2.co.uk:8002";
        }
        if ((mcc == 234) && (mnc == 10)) {
            return "http://mmsc.mediamessaging.co.uk:8002";
        }
        if ((mcc == 234) && (mnc == 11)) {
            return "http://mmsc.mms.o2.co.uk:8002";
        }
        if ((mcc == 234) && (mnc == 15)) {
            return "http://mms.vodafone.co.uk/servlets/mms";
        }
        if ((mcc == 234) && (mnc == 20)) {
            return "http://mms.um.three.co.uk:10021/mmsc";
        }
        if ((mcc == 234) && (mnc == 30)) {
            return "http://mmsc.t-mobile.co.uk:8002";
        }
        if ((mcc == 234) && (mnc == 32)) {
            return "http://mms.virginmobile.co.uk:8002";
        }
        if ((mcc == 235) && (mnc == 1)) {
            return "http://mmsc.t-mobile.co.uk:8002";
        }
        if ((mcc == 234) && (mnc == 31)) {
            return "http://mms.virginmobile.co.uk:8002";
        }
        if ((mcc == 234) && (mnc == 34)) {
            return "http://mms.orange.co.uk/";
        }
        if ((mcc == 234) && (mnc == 33)) {
            return "http://mms.orange.co.uk";
        }
        if ((mcc == 235) && (mnc == 2)) {
            return "http://mmsc.t-mobile.co.uk:8002";
        }
        if ((mcc == 235) && (mnc == 94)) {
            return "http://mms.um.three.co.uk:10021/mmsc";
        }
        // mcc 208: 15 and 16 share, 21 and 88 share, and 10, 11 and 13 share.
        if ((mcc == 208) && (mnc == 88)) {
            return "http://mms.bouyguestelecom.fr/mms/wapenc";
        }
        if ((mcc == 208) && (mnc == 16)) {
            return "http://mms.free.fr";
        }
        if ((mcc == 208) && (mnc == 15)) {
            return "http://mms.free.fr";
        }
        if ((mcc == 208) && (mnc == 21)) {
            return "http://mms.bouyguestelecom.fr/mms/wapenc";
        }
        if ((mcc == 208) && (mnc == 2)) {
            return "http://mms.orange.fr/";
        }
        if ((mcc == 208) && (mnc == 1)) {
            return "http://mms.orange.fr";
        }
        if ((mcc == 208) && (mnc == 13)) {
            return "http://mms1";
        }
        if ((mcc == 208) && (mnc == 11)) {
            return "http://mms1";
        }
        if ((mcc == 208) && (mnc == 10)) {
            return "http://mms1";
        }
        // (901, 31) and (647, 0) return one value. As with other mnc 0 entries, the second needs
        // the Configuration pair to supply that 0.
        if ((mcc == 901) && (mnc == 31)) {
            return "http://mms.orange.re/";
        }
        if ((mcc == 647) && (mnc == 0)) {
            return "http://mms.orange.re/";
        }
        // mcc 542 has two distinct entries.
        if ((mcc == 542) && (mnc == 1)) {
            return "http://pxt.vodafone.net.fj/pxtsend";
        }
        if ((mcc == 542) && (mnc == 2)) {
            return "http://mms.digicelpacific.com:8990";
        }
        // mcc 244: 3, 4 and 13 share a value, while 5, 10, 21 and 91 each differ.
        if ((mcc == 244) && (mnc == 10)) {
            return "http://mms.song.fi";
        }
        if ((mcc == 244) && (mnc == 4)) {
            return "http://mmsc.dnafinland.fi/";
        }
        if ((mcc == 244) && (mnc == 3)) {
            return "http://mmsc.dnafinland.fi/";
        }
        if ((mcc == 244) && (mnc == 5)) {
            return "http://mms.elisa.fi";
        }
        if ((mcc == 244) && (mnc == 12)) {
            return "http://mmsc.dnafinland.fi";
        }
        if ((mcc == 244) && (mnc == 13)) {
            return "http://mmsc.dnafinland.fi/";
        }
        if ((mcc == 244) && (mnc == 21)) {
            return "http://mms.saunalahti.fi:8002";
        }
        if ((mcc == 244) && (mnc == 91)) {
            return "http://mms.sonera.fi:8002";
        }
        // Two more mcc 310 entries, 370 and 470, sit apart from the main 310 run. They share the
        // value of (310, 410).
        if ((mcc == 310) && (mnc == 370)) {
            return "http://mmsc.cingular.com";
        }
        if ((mcc == 310) && (mnc == 470)) {
            return "http://mmsc.cingular.com";
        }
        // mcc 202 has four distinct entries. Single entries for mcc 627, 340 and 290 follow.
        if ((mcc == 202) && (mnc == 10)) {
            return "http://192.168.200.95/servlets/mms";
        }
        if ((mcc == 202) && (mnc == 9)) {
            return "http://mms.myq.gr";
        }
        if ((mcc == 202) && (mnc == 1)) {
            return "195.167.65.220:8002";
        }
        if ((mcc == 202) && (mnc == 5)) {
            return "http://mms.vodafone.gr";
        }
        if ((mcc == 627) && (mnc == 1)) {
            return "http://192.168.17.34/servlets/mms";
        }
        if ((mcc == 340) && (mnc == 1)) {
            return "http://193.251.160.246/servlets/mms";
        }
        if ((mcc == 290) && (mnc == 1)) {
            return "http://mms.tele.gl/mms/wapenc";
        }
        // Two more mcc 234 entries, 55 and 50. Their values differ from each other and from the
        // earlier 234 run.
        if ((mcc == 234) && (mnc == 55)) {
            return "http://mmsc.gprs.cw.com/";
        }
        if ((mcc == 234) && (mnc == 50)) {
            return "http://mms.surfmail.com/mmsc";
        }
        // mcc 226: 3, 4 and 6 share, while 1 and 10 differ.
        if ((mcc == 226) && (mnc == 10)) {
            return "http://wap.mms.orange.ro:8002";
        }
        if ((mcc == 226) && (mnc == 6)) {
            return "http://mmsc1.mms.cosmote.ro:8002";
        }
        if ((mcc == 226) && (mnc == 1)) {
            return "http://multimedia/servlets/mms";
        }
        if ((mcc == 226) && (mnc == 4)) {
            return "http://mmsc1.mms.cosmote.ro:8002";
        }
        if ((mcc == 226) && (mnc == 3)) {
            return "http://mmsc1.mms.cosmote.ro:8002";
        }
        // mcc 232 has thirteen branches grouped by shared values: 1, 2 and 9; 5, 6 and 12; 3 and
        // 4; 10, 14 and 16. 7 and 11 stand on their own.
        if ((mcc == 232) && (mnc == 2)) {
            return "http://mmsc.A1.net";
        }
        if ((mcc == 232) && (mnc == 1)) {
            return "http://mmsc.A1.net";
        }
        if ((mcc == 232) && (mnc == 6)) {
            return "http://mmsc.one.at/mms/wapenc";
        }
        if ((mcc == 232) && (mnc == 5)) {
            return "http://mmsc.one.at/mms/wapenc";
        }
        if ((mcc == 232) && (mnc == 4)) {
            return "http://mmsc.t-mobile.at/servlets/mms";
        }
        if ((mcc == 232) && (mnc == 3)) {
            return "http://mmsc.t-mobile.at/servlets/mms";
        }
        if ((mcc == 232) && (mnc == 7)) {
            return "http://relay.mms.telering.at";
        }
        if ((mcc == 232) && (mnc == 9)) {
            return "http://mmsc.A1.net";
        }
        if ((mcc == 232) && (mnc == 10)) {
            return "http://mmsc";
        }
        if ((mcc == 232) && (mnc == 11)) {
            return "http://mmsc.bob.at";
        }
        if ((mcc == 232) && (mnc == 12)) {
            return "http://mmsc.one.at/mms/wapenc";
        }
        if ((mcc == 232) && (mnc == 14)) {
            return "http://mmsc";
        }
        if ((mcc == 232) && (mnc == 16)) {
            return "http://mmsc";
        }
        // mcc 722 lists both two- and three-digit mnc forms: 34, 340 and 341 share a value. An
        // operator string of 72234 (mnc 34) and one of 722340 (mnc 340) therefore reach the same
        // address. 310, 320 and 330 share another value, and 7 stands alone.
        if ((mcc == 722) && (mnc == 330)) {
            return "http://mms.ctimovil.com.ar";
        }
        if ((mcc == 722) && (mnc == 320)) {
            return "http://mms.ctimovil.com.ar";
        }
        if ((mcc == 722) && (mnc == 310)) {
            return "http://mms.ctimovil.com.ar";
        }
        if ((mcc == 722) && (mnc == 341)) {
            return "http://mms.personal.com/";
        }
        if ((mcc == 722) && (mnc == 340)) {
            return "http://mms.personal.com/";
        }
        if ((mcc == 722) && (mnc == 7)) {
            return "http://mms.tmovil.cl/";
        }
        if ((mcc == 722) && (mnc == 34)) {
            return "http://mms.personal.com/";
        }
        // A single mcc 363 entry, then mcc 427 with two distinct entries.
        if ((mcc == 363) && (mnc == 1)) {
            return "http://mms.setar.aw";
        }
        if ((mcc == 427) && (mnc == 2)) {
            return "http://mms.vodafone.com.qa/mmsc";
        }
        if ((mcc == 427) && (mnc == 1)) {
            return "http://mmsr.qtelmma.qa";
        }
        // mcc 505 has twelve branches in four shared groups: 3, 7, 38 and 88; 1, 11, 71 and 72; 2
        // and 90; 6 and 12.
        if ((mcc == 505) && (mnc == 3)) {
            return "http://pxt.vodafone.net.au/pxtsend";
        }
        if ((mcc == 505) && (mnc == 2)) {
            return "http://mmsc.optus.com.au:8002/";
        }
        if ((mcc == 505) && (mnc == 1)) {
            return "http://mmsc.telstra.com:8002";
        }
        if ((mcc == 505) && (mnc == 7)) {
            return "http://pxt.vodafone.net.au/pxtsend";
        }
        if ((mcc == 505) && (mnc == 6)) {
            return "http://mmsc.three.net.au:10021/mmsc";
        }
        if ((mcc == 505) && (mnc == 11)) {
            return "http://mmsc.telstra.com:8002";
        }
        if ((mcc == 505) && (mnc == 12)) {
            return "http://mmsc.three.net.au:10021/mmsc";
        }
        if ((mcc == 505) && (mnc == 38)) {
            return "http://pxt.vodafone.net.au/pxtsend";
        }
        if ((mcc == 505) && (mnc == 72)) {
            return "http://mmsc.telstra.com:8002";
        }
        if ((mcc == 505) && (mnc == 71)) {
            return "http://mmsc.telstra.com:8002";
        }
        if ((mcc == 505) && (mnc == 90)) {
            return "http://mmsc.optus.com.au:8002/";
        }
        if ((mcc == 505) && (mnc == 88)) {
            return "http://pxt.vodafone.net.au/pxtsend";
        }
        // mcc 400 and mcc 218 follow, with each entry distinct within its mcc.
        if ((mcc == 400) && (mnc == 1)) {
            return "http://mms.azercell.com/cMMSC/post";
        }
        if ((mcc == 400) && (mnc == 2)) {
            return "http://mms.bakcell.com/mms/wapenc";
        }
        if ((mcc == 400) && (mnc == 4)) {
            return "http://mmsc";
        }
        if ((mcc == 218) && (mnc == 90)) {
            return "http://mms.bhmobile.ba/cmmsc/post";
        }
        if ((mcc == 218) && (mnc == 3)) {
            return "http://mms.gprs.eronet.ba/mms/wapenc";
        }
        // mcc 268 and mcc 424 have three and two distinct entries, and (268, 1) returns the same
        // value as (424, 2).
        if ((mcc == 268) && (mnc == 3)) {
            return "http://mmsc:10021/mmsc";
        }
        if ((mcc == 268) && (mnc == 6)) {
            return "http://mmsc";
        }
        if ((mcc == 268) && (mnc == 1)) {
            return "http://mms/servlets/mms";
        }
        if ((mcc == 424) && (mnc == 3)) {
            return "http://mms.du.ae";
        }
        if ((mcc == 424) && (mnc == 2)) {
            return "http://mms/servlets/mms";
        }
        // Single entries for mcc 330 and 276. After them, in mcc 283, 1 and 10 share a value and 5
        // differs.
        if ((mcc == 330) && (mnc == 11)) {
            return "http://mmsg.claropr.com:1021/mmsc";
        }
        if ((mcc == 276) && (mnc == 2)) {
            return "http://mmsc.vodafone.al";
        }
        if ((mcc == 283) && (mnc == 5)) {
            return "http://mms.vivacell.am/mmsc";
        }
        if ((mcc == 283) && (mnc == 1)) {
            return "http://mms/";
        }
        if ((mcc == 283) && (mnc == 10)) {
            return "http://mms/";
        }
        // A single mcc 652 entry, then mcc 257 with three distinct entries.
        if ((mcc == 652) && (mnc == 2)) {
            return "http://10.0.0.242/servlets/mms";
        }
        if ((mcc == 257) && (mnc == 1)) {
            return "http://mms.velcom.by/servlets/mms";
        }
        if ((mcc == 257) && (mnc == 2)) {
            return "http://mmsc";
        }
        if ((mcc == 257) && (mnc == 4)) {
            return "http://mms.life.com.by/mmsc/";
        }
        // mcc 724: 2, 3 and 4 share; 5 and 7 share; 6, 10 and 11 share; 15, 32, 33 and 34 share.
        if ((mcc == 724) && (mnc == 2)) {
            return "http://mms.tim.br";
        }
        if ((mcc == 724) && (mnc == 7)) {
            return "http://mms.claro.com.br";
        }
        if ((mcc == 724) && (mnc == 10)) {
            return "http://termnat.vivomms.com.br:8088/mms";
        }
        if ((mcc == 724) && (mnc == 3)) {
            return "http://mms.tim.br";
        }
        if ((mcc == 724) && (mnc == 4)) {
            return "http://mms.tim.br";
        }
        if ((mcc == 724) && (mnc == 5)) {
            return "http://mms.claro.com.br";
        }
        if ((mcc == 724) && (mnc == 6)) {
            return "http://termnat.vivomms.com.br:8088/mms";
        }
        if ((mcc == 724) && (mnc == 15)) {
            return "http://mms.ctbccelular.com.br/was";
        }
        if ((mcc == 724) && (mnc == 16)) {
            return "null";
        }
        if ((mcc == 724) && (mnc == 11)) {
            return "http://termnat.vivomms.com.br:8088/mms";
        }
        if ((mcc == 724) && (mnc == 33)) {
            return "http://mms.ctbccelular.com.br/was";
        }
        if ((mcc == 724) && (mnc == 34)) {
            return "http://mms.ctbccelular.com.br/was";
        }
        if ((mcc == 724) && (mnc == 31)) {
            return "null";
        }
        if ((mcc == 724) && (mnc == 32)) {
            return "http://mms.ctbccelular.com.br/was";
        }
        if ((mcc == 724) && (mnc == 19)) {
            return "null";
        }
        if ((mcc == 724) && (mnc == 23)) {
            return "null";
        }
        if ((mcc == 724) && (mnc == 24)) {
            return "null";
        }
        // mcc 520: 25 and 99 share, while 1, 15 and 18 differ.
        if ((mcc == 520) && (mnc == 1)) {
            return "http://mms.mobilelife.co.th";
        }
        if ((mcc == 520) && (mnc == 15)) {
            return "http://mms.tot3g.net:8002";
        }
        if ((mcc == 520) && (mnc == 18)) {
            return "http://mms.dtac.co.th:8002";
        }
        if ((mcc == 520) && (mnc == 25)) {
            return "http://mms.trueworld.net:8002";
        }
        if ((mcc == 520) && (mnc == 99)) {
            return "http://mms.trueworld.net:8002";
        }
        // mcc 302 has sixteen branches. 64, 610, 640 and 690 share a value; so do 86, 220, 221,
        // 360, 361, 653 and 657; and so do 500 and 510. 320, 370 and 490 each stand alone. The
        // two-digit 64 is reached by the operator string 30264.
        if ((mcc == 302) && (mnc == 653)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        if ((mcc == 302) && (mnc == 657)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        if ((mcc == 302) && (mnc == 640)) {
            return "http://mms.bell.ca/mms/wapenc";
        }
        if ((mcc == 302) && (mnc == 610)) {
            return "http://mms.bell.ca/mms/wapenc";
        }
        if ((mcc == 302) && (mnc == 510)) {
            return "http://media.videotron.com/";
        }
        if ((mcc == 302) && (mnc == 500)) {
            return "http://media.videotron.com/";
        }
        if ((mcc == 302) && (mnc == 490)) {
            return "http://mms.windmobile.ca";
        }
        if ((mcc == 302) && (mnc == 690)) {
            return "http://mms.bell.ca/mms/wapenc";
        }
        if ((mcc == 302) && (mnc == 64)) {
            return "http://mms.bell.ca/mms/wapenc";
        }
        if ((mcc == 302) && (mnc == 86)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        if ((mcc == 302) && (mnc == 370)) {
            return "http://mms.fido.ca";
        }
        if ((mcc == 302) && (mnc == 320)) {
            return "http://mms.mobilicity.net";
        }
        if ((mcc == 302) && (mnc == 360)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        if ((mcc == 302) && (mnc == 361)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        if ((mcc == 302) && (mnc == 220)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        if ((mcc == 302) && (mnc == 221)) {
            return "http://aliasredirect.net/proxy/mmsc";
        }
        // mcc 286 and mcc 284 follow, with three and two distinct entries.
        if ((mcc == 286) && (mnc == 1)) {
            return "http://mms.turkcell.com.tr/servlets/mms";
        }
        if ((mcc == 286) && (mnc == 2)) {
            return "http://217.31.233.18:6001/MM1Servlet";
        }
        if ((mcc == 286) && (mnc == 3)) {
            return "http://mms.avea.com.tr/servlets/mms";
        }
        if ((mcc == 284) && (mnc == 3)) {
            return "http://mmsc.vivatel.bg";
        }
        if ((mcc == 284) && (mnc == 1)) {
            return "http://mmsc/";
        }
        // mcc 426: 1 and 5 share, while 2 and 4 differ.
        if ((mcc == 426) && (mnc == 1)) {
            return "http://192.168.36.10/servlets/mms";
        }
        if ((mcc == 426) && (mnc == 2)) {
            return "http://172.18.83.129";
        }
        if ((mcc == 426) && (mnc == 4)) {
            return "http://mms.viva.com.bh:38090";
        }
        if ((mcc == 426) && (mnc == 5)) {
            return "http://192.168.36.10/servlets/mms";
        }
        // Two mcc 417 entries, then a single mcc 342 entry.
        if ((mcc == 417) && (mnc == 2)) {
            return "http://10.11.161.138/:10021/mmsc";
        }
        if ((mcc == 417) && (mnc == 1)) {
            return "http://mymms.syriatel.com/";
        }
        if ((mcc == 342) && (mnc == 750)) {
            return "http://mme.digiceljamaica.com/servlets/mms";
        }
        // mcc 470 has three entries, each with its own value.
        if ((mcc == 470) && (mnc == 7)) {
            return "http://mms.waridtel.com.bd/index.jsp";
        }
        if ((mcc == 470) && (mnc == 2)) {
            return "http://192.168.23.4/was";
        }
        if ((mcc == 470) && (mnc == 3)) {
            return "http://";
        }
        // mcc 206 with four distinct entries, then mcc 528 with two.
        if ((mcc == 206) && (mnc == 20)) {
            return "http://mmsc.base.be";
        }
        if ((mcc == 206) && (mnc == 1)) {
            return "http://mmsc.proximus.be/mms";
        }
        if ((mcc == 206) && (mnc == 5)) {
            return "http://mmsc.telenet.be";
        }
        if ((mcc == 206) && (mnc == 10)) {
            return "http://mmsc.mobistar.be";
        }
        if ((mcc == 528) && (mnc == 11)) {
            return "http://mms.dst.com.bn/mmsc";
        }
        if ((mcc == 528) && (mnc == 2)) {
            return "http://mms.bmobile.com.bn/was";
        }
        // (350, 1) and (338, 50) share one value.
        if ((mcc == 350) && (mnc == 1)) {
            return "http://mms.digicelgroup.com";
        }
        if ((mcc == 338) && (mnc == 50)) {
            return "http://mms.digicelgroup.com";
        }
        // mcc 230: 1, 3 and 99 share, and 2 differs. mcc 280 follows with two distinct entries.
        if ((mcc == 230) && (mnc == 99)) {
            return "http://mms";
        }
        if ((mcc == 230) && (mnc == 3)) {
            return "http://mms";
        }
        if ((mcc == 230) && (mnc == 2)) {
            return "http://mms.o2active.cz:8002";
        }
        if ((mcc == 230) && (mnc == 1)) {
            return "http://mms";
        }
        if ((mcc == 280) && (mnc == 10)) {
            return "http://mms.mtn.com.cy/mmsc";
        }
        if ((mcc == 280) && (mnc == 1)) {
            return "http://mmsc.cyta.com.cy";
        }
        // mcc 240: 4, 6, 8 and 9 share, while 1, 7 and 10 differ.
        if ((mcc == 240) && (mnc == 9)) {
            return "http://mms";
        }
        if ((mcc == 240) && (mnc == 10)) {
            return "http://mms.springmobil.se";
        }
        if ((mcc == 240) && (mnc == 7)) {
            return "http://mmsc.tele2.se";
        }
        if ((mcc == 240) && (mnc == 8)) {
            return "http://mms";
        }
        if ((mcc == 240) && (mnc == 6)) {
            return "http://mms";
        }
        if ((mcc == 240) && (mnc == 4)) {
            return "http://mms";
        }
        if ((mcc == 240) && (mnc == 1)) {
            return "http://mmss/";
        }
        // mcc 525: 2 and 7 share, 5 and 6 share, and 3 stands alone.
        if ((mcc == 525) && (mnc == 3)) {
            return "http://mmsgw:8002";
        }
        if ((mcc == 525) && (mnc == 2)) {
            return "http://mms.singtel.com:10021/mmsc";
        }
        if ((mcc == 525) && (mnc == 7)) {
            return "http://mms.singtel.com:10021/mmsc";
        }
        if ((mcc == 525) && (mnc == 6)) {
            return "http://mms.starhubgee.com.sg:8002/";
        }
        if ((mcc == 525) && (mnc == 5)) {
            return "http://mms.starhubgee.com.sg:8002/";
        }
        // mcc 293 has three distinct entries.
        if ((mcc == 293) && (mnc == 64)) {
            return "http://www.mms.t-2.net:8002";
        }
        if ((mcc == 293) && (mnc == 40)) {
            return "http://mmc";
        }
        if ((mcc == 293) && (mnc == 70)) {
            return "http://mms.tusmobil.si:8002";
        }
        // mcc 231: 2 and 4 share, 1 and 5 share, and 6 stands alone.
        if ((mcc == 231) && (mnc == 6)) {
            return "http://mms.o2world.sk:8002";
        }
        if ((mcc == 231) && (mnc == 2)) {
            return "http://mms";
        }
        if ((mcc == 231) && (mnc == 5)) {
            return "http://imms.orange.sk";
        }
        if ((mcc == 231) && (mnc == 4)) {
            return "http://mms";
        }
        if ((mcc == 231) && (mnc == 1)) {
            return "http://imms.orange.sk";
        }
        // Two mcc 612 entries and one mcc 220 entry, all distinct.
        if ((mcc == 612) && (mnc == 3)) {
            return "http://172.20.6.1/servlets/mms";
        }
        if ((mcc == 612) && (mnc == 5)) {
            return "http://mms.mtn.ci/mms/wapenc";
        }
        if ((mcc == 220) && (mnc == 5)) {
            return "http://mmsc.vipmobile.rs/";
        }
        // mcc 228: 2 and 12 share, while 1 and 3 differ.
        if ((mcc == 228) && (mnc == 1)) {
            return "http://mms.natel.ch:8079";
        }
        if ((mcc == 228) && (mnc == 2)) {
            return "http://mmsc.sunrise.ch";
        }
        if ((mcc == 228) && (mnc == 12)) {
            return "http://mmsc.sunrise.ch";
        }
        if ((mcc == 228) && (mnc == 3)) {
            return "http://192.168.151.3:8002";
        }
        // mcc 250 has twenty branches. 1, 4, 10, 13, 39, 50, 92 and 93 share one value; 11, 28, 44
        // and 99 share another; 7 and 15 share a third. 2, 3, 12, 16, 17 and 20 each have their
        // own.
        if ((mcc == 250) && (mnc == 92)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 93)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 99)) {
            return "http://mms/";
        }
        if ((mcc == 250) && (mnc == 28)) {
            return "http://mms/";
        }
        if ((mcc == 250) && (mnc == 39)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 44)) {
            return "http://mms/";
        }
        if ((mcc == 250) && (mnc == 50)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 7)) {
            return "http://172.24.120.135/mms/wapenc";
        }
        if ((mcc == 250) && (mnc == 3)) {
            return "http://10.0.3.50";
        }
        if ((mcc == 250) && (mnc == 4)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 1)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 2)) {
            return "http://mmsc:8002";
        }
        if ((mcc == 250) && (mnc == 16)) {
            return "http://mmsc.vntc.ru/was";
        }
        if ((mcc == 250) && (mnc == 15)) {
            return "http://172.24.120.135/mms/wapenc";
        }
        if ((mcc == 250) && (mnc == 13)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 12)) {
            return "http://mmsc/mms";
        }
        if ((mcc == 250) && (mnc == 11)) {
            return "http://mms/";
        }
        if ((mcc == 250) && (mnc == 10)) {
            return "http://mmsc";
        }
        if ((mcc == 250) && (mnc == 20)) {
            return "http://mmsc.tele2.ru";
        }
        if ((mcc == 250) && (mnc == 17)) {
            return "http://mms";
        }
        // mcc 732 has three distinct entries.
        if ((mcc == 732) && (mnc == 111)) {
            return "http://mms.ola.com.co";
        }
        if ((mcc == 732) && (mnc == 101)) {
            return "http://mms.comcel.com.co/mms/";
        }
        if ((mcc == 732) && (mnc == 103)) {
            return "mmsc.colombiamovil.com.co";
        }
        // mcc 460: 0, 2 and 7 share, and 1 and 6 share. The mnc 0 entry is reached only through
        // the Configuration substitution.
        if ((mcc == 460) && (mnc == 1)) {
            return "http://mmsc.myuni.com.cn";
        }
        if ((mcc == 460) && (mnc == 2)) {
            return "http://mmsc.monternet.com";
        }
        if ((mcc == 460) && (mnc == 0)) {
            return "http://mmsc.monternet.com";
        }
        if ((mcc == 460) && (mnc == 6)) {
            return "http://mmsc.myuni.com.cn";
        }
        if ((mcc == 460) && (mnc == 7)) {
            return "http://mmsc.monternet.com";
        }
        // mcc 420 has three distinct entries.
        if ((mcc == 420) && (mnc == 1)) {
            return "http://mms.net.sa:8002";
        }
        if ((mcc == 420) && (mnc == 3)) {
            return "http://10.3.3.133:9090/was";
        }
        if ((mcc == 420) && (mnc == 4)) {
            return "http://10.122.200.12:8002";
        }
        // mcc 730: 1 and 10 share, and 3 differs.
        if ((mcc == 730) && (mnc == 10)) {
            return "http://mmsc.entelpcs.cl";
        }
        if ((mcc == 730) && (mnc == 3)) {
            return "http://mms.clarochile.cl";
        }
        if ((mcc == 730) && (mnc == 1)) {
            return "http://mmsc.entelpcs.cl";
        }
        // mcc 247 and 270 follow. Within mcc 246 the four entries are distinct, and (246, 81)
        // returns the same value as the mcc 311 range above.
        if ((mcc == 247) && (mnc == 5)) {
            return "http://mmsc";
        }
        if ((mcc == 247) && (mnc == 2)) {
            return "http://mmsc.tele2.lv/";
        }
        if ((mcc == 270) && (mnc == 77)) {
            return "http://mms.tango.lu";
        }
        if ((mcc == 270) && (mnc == 99)) {
            return "http://mms.orange.lu";
        }
        if ((mcc == 246) && (mnc == 81)) {
            return "http://mms.vtext.com/servlets/mms";
        }
        if ((mcc == 246) && (mnc == 2)) {
            return "http://mmsc";
        }
        if ((mcc == 246) && (mnc == 1)) {
            return "http://mms.omnitel.net:8002/";
        }
        if ((mcc == 246) && (mnc == 3)) {
            return "http://mmsc.tele2.lt/";
        }
        // mcc 606: mnc 0 and 1 differ, and the 0 entry again depends on the Configuration pair. A
        // single mcc 646 entry follows.
        if ((mcc == 606) && (mnc == 1)) {
            return "http://almadar.mms/servlets/mms";
        }
        if ((mcc == 606) && (mnc == 0)) {
            return "http://62.240.62.180:80";
        }
        if ((mcc == 646) && (mnc == 2)) {
            return "http://10.152.10.70.38090";
        }
        // mcc 297: 2 and 4 share, and 1 differs. Single entries for mcc 294 and 610 follow.
        if ((mcc == 297) && (mnc == 4)) {
            return "http://192.168.180.100/servlets/mms";
        }
        if ((mcc == 297) && (mnc == 2)) {
            return "http://192.168.180.100/servlets/mms";
        }
        if ((mcc == 297) && (mnc == 1)) {
            return "http://mm.vor.promonte.com";
        }
        if ((mcc == 294) && (mnc == 1)) {
            return "http://mms.t-mobile.com.mk";
        }
        if ((mcc == 610) && (mnc == 2)) {
            return "http://10.109.6.2/servlets/mms";
        }
        // mcc 604 has an mnc 1 entry and an mnc 0 entry; the 0 entry is reachable only through the
        // Configuration pair.
        if ((mcc == 604) && (mnc == 1)) {
            return "http://mms:8002";
        }
        if ((mcc == 604) && (mnc == 0)) {
            return "http://mms.meditel.ma:8088/mms";
        }
        // mcc 334 pairs 2 with 20 and 3 with 30, each pair sharing one value.
        if ((mcc == 334) && (mnc == 2)) {
            return "http://mms.itelcel.com/servlets/mms";
        }
        if ((mcc == 334) && (mnc == 3)) {
            return "http://mms.movistar.mx";
        }
        if ((mcc == 334) && (mnc == 30)) {
            return "http://mms.movistar.mx";
        }
        if ((mcc == 334) && (mnc == 20)) {
            return "http://mms.itelcel.com/servlets/mms";
        }
        // mcc 502 has nine branches: 1, 11 and 18 share; 12 and 17 share; 13 and 19 share; 10 and
        // 16 share.
        if ((mcc == 502) && (mnc == 1)) {
            return "http://10.30.3.11/servlets/mms";
        }
        if ((mcc == 502) && (mnc == 17)) {
            return "http://172.16.74.100:10021/mmsc";
        }
        if ((mcc == 502) && (mnc == 18)) {
            return "http://10.30.3.11/servlets/mms";
        }
        if ((mcc == 502) && (mnc == 19)) {
            return "http://mms.celcom.net.my";
        }
        if ((mcc == 502) && (mnc == 13)) {
            return "http://mms.celcom.net.my";
        }
        if ((mcc == 502) && (mnc == 16)) {
            return "http://mms.digi.com.my/servlets/mms";
        }
        if ((mcc == 502) && (mnc == 10)) {
            return "http://mms.digi.com.my/servlets/mms";
        }
        if ((mcc == 502) && (mnc == 11)) {
            return "http://10.30.3.11/servlets/mms";
        }
        if ((mcc == 502) && (mnc == 12)) {
            return "http://172.16.74.100:10021/mmsc";
        }
        // mcc 455: 1 and 4 share, and 3 and 5 share. The mnc 0 entry is reached only through the
        // Configuration pair.
        if ((mcc == 455) && (mnc == 1)) {
            return "http://mms.wap.ctm.net:8002";
        }
        if ((mcc == 455) && (mnc == 0)) {
            return "http://mms.smartone.com.mo/dmog/mo";
        }
        if ((mcc == 455) && (mnc == 5)) {
            return "http://10.30.15.51:10021/mmsc";
        }
        if ((mcc == 455) && (mnc == 4)) {
            return "http://mms.wap.ctm.net:8002";
        }
        if ((mcc == 455) && (mnc == 3)) {
            return "http://10.30.15.51:10021/mmsc";
        }
        // mcc 621 has three distinct entries.
        if ((mcc == 621) && (mnc == 50)) {
            return "http://mms.gloworld.com/mmsc";
        }
        if ((mcc == 621) && (mnc == 60)) {
            return "http://10.71.170.30:38090/was";
        }
        if ((mcc == 621) && (mnc == 30)) {
            return "http://10.199.212.8/servlets/mms";
        }
        // mcc 204: 8, 10, 12, 18 and 69 share, while 2, 4, 16 and 20 each differ.
        if ((mcc == 204) && (mnc == 69)) {
            return "http://mp.mobiel.kpn/mmsc";
        }
        if ((mcc == 204) && (mnc == 12)) {
            return "http://mp.mobiel.kpn/mmsc";
        }
        if ((mcc == 204) && (mnc == 16)) {
            return "http://t-mobilemms";
        }
        if ((mcc == 204) && (mnc == 18)) {
            return "http://mp.mobiel.kpn/mmsc";
        }
        if ((mcc == 204) && (mnc == 20)) {
            return "http://mms.orange.nl:8002";
        }
        if ((mcc == 204) && (mnc == 10)) {
            return "http://mp.mobiel.kpn/mmsc";
        }
        if ((mcc == 204) && (mnc == 8)) {
            return "http://mp.mobiel.kpn/mmsc";
        }
        if ((mcc == 204) && (mnc == 4)) {
            return "http://mmsc.mms.vodafone.nl";
        }
        if ((mcc == 204) && (mnc == 2)) {
            return "http://mmsc.tele2.nl";
        }
        // A single mcc 546 entry. After it, mcc 530 maps 0, 3, 5 and 6 to one value and 1 and 2 to
        // another.
        if ((mcc == 546) && (mnc == 1)) {
            return "http://mms.mobitag.nc/mmsc/";
        }
        if ((mcc == 530) && (mnc == 5)) {
            return "http://lsmmsc.xtra.co.nz";
        }
        if ((mcc == 530) && (mnc == 6)) {
            return "http://lsmmsc.xtra.co.nz";
        }
        if ((mcc == 530) && (mnc == 1)) {
            return "http://pxt.vodafone.net.nz/pxtsend";
        }
        if ((mcc == 530) && (mnc == 2)) {
            return "http://pxt.vodafone.net.nz/pxtsend";
        }
        if ((mcc == 530) && (mnc == 3)) {
            return "http://lsmmsc.xtra.co.nz";
        }
        if ((mcc == 530) && (mnc == 0)) {
            return "http://lsmmsc.xtra.co.nz";
        }
        // mcc 242: 1 and 12 share, and 5 and 22 share; 2, 3 and 4 each differ.
        if ((mcc == 242) && (mnc == 2)) {
            return "http://mms/";
        }
        if ((mcc == 242) && (mnc == 1)) {
            return "http://mmsc/";
        }
        if ((mcc == 242) && (mnc == 4)) {
            return "http://mmsc.tele2.no";
        }
        if ((mcc == 242) && (mnc == 3)) {
            return "mmsc.tele2.no";
        }
        if ((mcc == 242) && (mnc == 5)) {
            return "http://mms.nwn.no";
        }
        if ((mcc == 242) && (mnc == 12)) {
            return "http://mmsc/";
        }
        if ((mcc == 242) && (mnc == 22)) {
            return "http://mms.nwn.no";
        }
        // Two mcc 422 entries with distinct values.
        if ((mcc == 422) && (mnc == 3)) {
            return "http://10.128.240.16/servlets/mms";
        }
        if ((mcc == 422) && (mnc == 2)) {
            return "http://mmsc.omanmobile.com:10021/mmsc";
        }
        // mcc 260: 2 and 34 share, 3 and 5 share, and 6 and 98 share; 1 and 12 differ.
        if ((mcc == 260) && (mnc == 34)) {
            return "http://mms.era.pl/servlets/mms";
        }
        if ((mcc == 260) && (mnc == 3)) {
            return "http://mms.aster.pl";
        }
        if ((mcc == 260) && (mnc == 5)) {
            return "http://mms.aster.pl";
        }
        if ((mcc == 260) && (mnc == 6)) {
            return "http://10.10.28.164/mms/wapenc";
        }
        if ((mcc == 260) && (mnc == 12)) {
            return "http://mms.cyfrowypolsat.pl:8002/";
        }
        if ((mcc == 260) && (mnc == 2)) {
            return "http://mms.era.pl/servlets/mms";
        }
        if ((mcc == 260) && (mnc == 1)) {
            return "http://mms.fmgmobile.pl:8002/";
        }
        if ((mcc == 260) && (mnc == 98)) {
            return "http://10.10.28.164/mms/wapenc";
        }
        // mcc 515 has three distinct entries.
        if ((mcc == 515) && (mnc == 5)) {
            return "http://mmscenter.suncellular.com.ph";
        }
        if ((mcc == 515) && (mnc == 2)) {
            return "http://192.40.100.22:10021/mmsc";
        }
        if ((mcc == 515) && (mnc == 3)) {
            return "http://10.102.61.238:8002";
        }
        // mcc 410 has five distinct entries.
        if ((mcc == 410) && (mnc == 7)) {
            return "http://10.4.0.132/servlets/MMS";
        }
        if ((mcc == 410) && (mnc == 6)) {
            return "http://mmstelenor";
        }
        if ((mcc == 410) && (mnc == 4)) {
            return "10.81.6.11";
        }
        if ((mcc == 410) && (mnc == 3)) {
            return "http://www.ufone.com";
        }
        if ((mcc == 410) && (mnc == 1)) {
            return "http://mms";
        }
        // mcc 454 has sixteen branches in five shared groups: 0, 2, 10 and 18; 4, 5 and 14; 6, 15
        // and 17; 12 and 13; 16 and 29. 3 and 19 stand alone, and mnc 0 again needs the
        // Configuration pair.
        if ((mcc == 454) && (mnc == 29)) {
            return "http://mmsc.mms.pccwmobile.com:8002/";
        }
        if ((mcc == 454) && (mnc == 15)) {
            return "http://mms.smartone-vodafone.com/server";
        }
        if ((mcc == 454) && (mnc == 16)) {
            return "http://mmsc.mms.pccwmobile.com:8002/";
        }
        if ((mcc == 454) && (mnc == 13)) {
            return "http://mms.peoples.com.hk/mms";
        }
        if ((mcc == 454) && (mnc == 14)) {
            return "http://10.30.15.51:10021/mmsc";
        }
        if ((mcc == 454) && (mnc == 19)) {
            return "http://3gmms.pccwmobile.com:8080/was";
        }
        if ((mcc == 454) && (mnc == 17)) {
            return "http://mms.smartone-vodafone.com/server";
        }
        if ((mcc == 454) && (mnc == 18)) {
            return "http://192.168.58.171:8002/";
        }
        if ((mcc == 454) && (mnc == 5)) {
            return "http://10.30.15.51:10021/mmsc";
        }
        if ((mcc == 454) && (mnc == 6)) {
            return "http://mms.smartone-vodafone.com/server";
        }
        if ((mcc == 454) && (mnc == 12)) {
            return "http://mms.peoples.com.hk/mms";
        }
        if ((mcc == 454) && (mnc == 10)) {
            return "http://192.168.58.171:8002/";
        }
        if ((mcc == 454) && (mnc == 2)) {
            return "http://192.168.58.171:8002/";
        }
        if ((mcc == 454) && (mnc == 4)) {
            return "http://10.30.15.51:10021/mmsc";
        }
        if ((mcc == 454) && (mnc == 3)) {
            return "http://mms.um.three.com.hk:10021/mmsc";
        }
        if ((mcc == 454) && (mnc == 0)) {
            return "http://192.168.58.171:8002/";
        }
        // mcc 655: 2, 10 and 12 share, while 1 and 7 differ.
        if ((mcc == 655) && (mnc == 1)) {
            return "http://mmsc.vodacom4me.co.za/";
        }
        if ((mcc == 655) && (mnc == 2)) {
            return "http://mms.mtn.co.za/mms/wapenc";
        }
        if ((mcc == 655) && (mnc == 7)) {
            return "http://mms.cmobile.co.za";
        }
        if ((mcc == 655) && (mnc == 12)) {
            return "http://mms.mtn.co.za/mms/wapenc";
        }
        if ((mcc == 655) && (mnc == 10)) {
            return "http://mms.mtn.co.za/mms/wapenc";
        }
        // mcc 219 and mcc 216 follow, with three distinct entries each.
        if ((mcc == 219) && (mnc == 10)) {
            return "http://mms.vipnet.hr/servlets/mms";
        }
        if ((mcc == 219) && (mnc == 2)) {
            return "http://mmsc.tele2.hr";
        }
        if ((mcc == 219) && (mnc == 1)) {
            return "http://mms.t-mobile.hr/servlets/mms";
        }
        if ((mcc == 216) && (mnc == 1)) {
            return "http://mmsc.pgsm.hu/";
        }
        if ((mcc == 216) && (mnc == 30)) {
            return "http://mms.t-mobile.hu/servlets/mms";
        }
        if ((mcc == 216) && (mnc == 70)) {
            return "http://mms.vodafone.hu/servlets/mms";
        }
        // mcc 510: 1 and 21 share, while 8, 10, 11 and 89 differ.
        if ((mcc == 510) && (mnc == 21)) {
            return "http://mmsc.indosat.com";
        }
        if ((mcc == 510) && (mnc == 11)) {
            return "http://mmc.xl.net.id/servlets/mms";
        }
        if ((mcc == 510) && (mnc == 10)) {
            return "http://mms.telkomsel.com";
        }
        if ((mcc == 510) && (mnc == 8)) {
            return "http://mmsc.AXIS";
        }
        if ((mcc == 510) && (mnc == 1)) {
            return "http://mmsc.indosat.com";
        }
        if ((mcc == 510) && (mnc == 89)) {
            return "http://mmsthree.co.id";
        }
        // mcc 272 has four distinct entries.
        if ((mcc == 272) && (mnc == 1)) {
            return "http://www.vodafone.ie/mms";
        }
        if ((mcc == 272) && (mnc == 2)) {
            return "http://mmsc.mms.o2.ie:8002";
        }
        if ((mcc == 272) && (mnc == 3)) {
            return "http://mms.mymeteor.ie";
        }
        if ((mcc == 272) && (mnc == 5)) {
            return "http://mms.um.3ireland.ie:10021/mmsc";
        }
        // mcc 425 pairs 3 with 16 and leaves 2 alone.
        if ((mcc == 425) && (mnc == 2)) {
            return "http://mms.cellcom.co.il";
        }
        if ((mcc == 425) && (mnc == 3)) {
            return "http://mmsu.pelephone.net.il";
        }
        if ((mcc == 425) && (mnc == 16)) {
            return "http://mmsu.pelephone.net.il";
        }
        // One more mcc 234 entry, separate from the other 234 runs. Its place in the chain does
        // not change the result.
        if ((mcc == 234) && (mnc == 58)) {
            return "http://mms.manxpronto.net:8002";
        }
        // From here to the mcc 274 block, branches for mcc 404 and 405 are interleaved. A lookup
        // for either code walks past every earlier branch of the other. Most pairs here repeat one
        // of a small set of values.
        if ((mcc == 404) && (mnc == 751)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        // 405 mnc 750 through 756 share the value of (404, 751).
        if ((mcc == 405) && (mnc == 755)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 754)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 753)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 752)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 751)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 750)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 756)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        // 405 mnc 800 through 812, plus 818 and 819, share one value. 799, among them, has a
        // different value.
        if ((mcc == 405) && (mnc == 807)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 806)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 805)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 804)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 811)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 810)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 809)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 808)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 812)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 819)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 818)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 799)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 802)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 803)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 800)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 801)) {
            return "http://mmsc/mmrelay.app";
        }
        // (405, 70) shares a value with (405, 799) and with several 404 entries below, among them
        // 4, 7 and 12.
        if ((mcc == 405) && (mnc == 70)) {
            return "http://10.4.42.21:8002/";
        }
        // 404 mnc 2, 3, 10, 16, 90 and 92 through 98 share one value.
        if ((mcc == 404) && (mnc == 92)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 91)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 404) && (mnc == 94)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 93)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 96)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 95)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 67)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 98)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 66)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 97)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        // 405 mnc 52 through 56 share that same value, interleaved with 404 entries.
        if ((mcc == 405) && (mnc == 53)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 84)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 52)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        // 404 mnc 9, 18, 83 and 85 share a value with 405 mnc 1, 3, and 5 through 23. 405 mnc 16
        // has no branch and falls through to null.
        if ((mcc == 404) && (mnc == 83)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 55)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 86)) {
            return "http://mms1.hutchworld.co.in/mms/";
        }
        if ((mcc == 405) && (mnc == 54)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 85)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 88)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 56)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 87)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 90)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 89)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 1)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 2)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 4)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 3)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 5)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 7)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 10)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 9)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 12)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 11)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 14)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 13)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 16)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 15)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 18)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 17)) {
            return "http://mmsc/mmrelay.app";
        }
        // 404 mnc 34, 38, 51, 53, 54, 55, 57, 58, 59, 62, 64, 66, 71 through 77 and 79 through 81
        // share one value, as does (405, 856). 52 and 56 sit among them with different values.
        if ((mcc == 404) && (mnc == 55)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 404) && (mnc == 56)) {
            return "http://10.4.42.21:8002/";
        }
        // 405 mnc 25 through 47 all share one value except 28, which has its own.
        if ((mcc == 405) && (mnc == 25)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 57)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 26)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 58)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 27)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 51)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 20)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 52)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 21)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 53)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 22)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 54)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 23)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 32)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 64)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 33)) {
            return "http://mmsc/";
        }
        if ((mcc == 405) && (mnc == 34)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 66)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 35)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 59)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 28)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 60)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 29)) {
            return "http://mmsc/";
        }
        if ((mcc == 405) && (mnc == 30)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 62)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 31)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 72)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 41)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 71)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 40)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 74)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 43)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 73)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 42)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 68)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 37)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 67)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 36)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 70)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 39)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 69)) {
            return "http://172.16.39.140/mms/";
        }
        if ((mcc == 405) && (mnc == 38)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 80)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 404) && (mnc == 79)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 404) && (mnc == 82)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 51)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 404) && (mnc == 81)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 404) && (mnc == 76)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 45)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 75)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 44)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 78)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 47)) {
            return "http://mmsc/";
        }
        if ((mcc == 404) && (mnc == 77)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 46)) {
            return "http://mmsc/";
        }
        // 404 mnc 17, 25, 28, 29, 33, 35, 37, 41, 42, 68 and 91 share one value.
        if ((mcc == 404) && (mnc == 25)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 404) && (mnc == 24)) {
            return "http://10.4.42.21:8002/";
        }
        // 404 mnc 21, 27, 43 and 46 share one value.
        if ((mcc == 404) && (mnc == 21)) {
            return "http://mms.bplmobile.com:8080";
        }
        if ((mcc == 404) && (mnc == 22)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 19)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 404) && (mnc == 20)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 33)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 404) && (mnc == 34)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 3)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 31)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 1)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 29)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 404) && (mnc == 30)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 27)) {
            return "http://mms.bplmobile.com:8080";
        }
        if ((mcc == 404) && (mnc == 28)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 404) && (mnc == 42)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 11)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 41)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 10)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 40)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 9)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 8)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 38)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 7)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 37)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 6)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 36)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 5)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 4)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 404) && (mnc == 35)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 404) && (mnc == 50)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 19)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 49)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 18)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 17)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 46)) {
            return "http://mms.bplmobile.com:8080";
        }
        if ((mcc == 405) && (mnc == 15)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 45)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        if ((mcc == 405) && (mnc == 14)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 44)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 13)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 404) && (mnc == 43)) {
            return "http://mms.bplmobile.com:8080";
        }
        if ((mcc == 405) && (mnc == 12)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        // 405 mnc 912, 913, 914, 917, 927 and 929 share one value, and 908 through 911 share
        // another.
        if ((mcc == 405) && (mnc == 917)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 929)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 927)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 914)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 912)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 913)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 910)) {
            return "http://10.200.200.3:8514";
        }
        if ((mcc == 405) && (mnc == 911)) {
            return "http://10.200.200.3:8514";
        }
        if ((mcc == 405) && (mnc == 908)) {
            return "http://10.200.200.3:8514";
        }
        if ((mcc == 405) && (mnc == 909)) {
            return "http://10.200.200.3:8514";
        }
        // 405 mnc 855, 860, 861, 867, 868, 875 and 881 share one value. 871 and 874 share the
        // value of the low 405 mnc run above.
        if ((mcc == 405) && (mnc == 868)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 869)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 870)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 871)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 872)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 873)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 874)) {
            return "http://mms.rcom.co.in:6081/mms";
        }
        if ((mcc == 405) && (mnc == 875)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 880)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 881)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 853)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 852)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 855)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 854)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 857)) {
            return "http://mmsc/";
        }
        if ((mcc == 405) && (mnc == 856)) {
            return "http://10.7.236.11:8514";
        }
        if ((mcc == 405) && (mnc == 859)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 858)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 861)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 860)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 863)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 862)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 865)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 864)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 867)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 866)) {
            return "http://100.1.201.171:10021/mmsc";
        }
        // 405 mnc 845 through 853 share one value, split between this run and the 852 and 853
        // branches above. 844 differs.
        if ((mcc == 405) && (mnc == 846)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 847)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 844)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 845)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 850)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 851)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 848)) {
            return "http://10.4.42.21:8002/";
        }
        if ((mcc == 405) && (mnc == 849)) {
            return "http://10.4.42.21:8002/";
        }
        // The last 405 entries: 820, 821, 822, 827 and 834 share one value, and 824 shares the
        // value of 405 mnc 750 through 756.
        if ((mcc == 405) && (mnc == 822)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 821)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 820)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 827)) {
            return "http://mmsc/mmrelay.app";
        }
        if ((mcc == 405) && (mnc == 824)) {
            return "http://mms1.live.vodafone.in/mms/";
        }
        if ((mcc == 405) && (mnc == 834)) {
            return "http://mmsc/mmrelay.app";
        }
        // mcc 274: 1 and 8 share, 2 and 3 share, and 11 differs.
        if ((mcc == 274) && (mnc == 8)) {
            return "http://mms.simi.is/servlets/mms";
        }
        if ((mcc == 274) && (mnc == 1)) {
            return "http://mms.simi.is/servlets/mms";
        }
        if ((mcc == 274) && (mnc == 2)) {
            return "http://mmsc.vodafone.is";
        }
        if ((mcc == 274) && (mnc == 3)) {
            return "http://mmsc.vodafone.is";
        }
        if ((mcc == 274) && (mnc == 11)) {
            return "http://mmsc.nova.is";
        }
        // mcc 222 has four distinct entries.
        if ((mcc == 222) && (mnc == 99)) {
            return "http://mms.fastweb.it/mms/wapenc";
        }
        if ((mcc == 222) && (mnc == 88)) {
            return "http://mms.wind.it";
        }
        if ((mcc == 222) && (mnc == 1)) {
            return "http://mms.noverca.it/";
        }
        if ((mcc == 222) && (mnc == 10)) {
            return "http://mms.vodafone.it/servlets/mms";
        }
        // All twenty mcc 440 branches return the same value, so the mnc only decides whether any
        // match is found. An unlisted mnc, such as 10, falls through to null.
        if ((mcc == 440) && (mnc == 94)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 93)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 92)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 90)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 98)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 97)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 96)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 95)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 41)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 42)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 40)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 45)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 46)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 43)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 44)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 47)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 48)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 4)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 6)) {
            return "http://mms/";
        }
        if ((mcc == 440) && (mnc == 20)) {
            return "http://mms/";
        }
        // mcc 416 has three distinct entries, followed by a single mcc 639 entry.
        if ((mcc == 416) && (mnc == 3)) {
            return "http://mms.umniah.com/";
        }
        if ((mcc == 416) && (mnc == 1)) {
            return "http://mms.jo.zain.com";
        }
        if ((mcc == 416) && (mnc == 77)) {
            return "http://172.16.1.96/servlets/mms";
        }
        if ((mcc == 639) && (mnc == 5)) {
            return "http://10.4.16.22/servlets/mms";
        }
        // mcc 450: 2, 4 and 8 share one value, and 3, 5 and 11 share another.
        if ((mcc == 450) && (mnc == 4)) {
            return "http://mmsc.ktfwing.com:9082";
        }
        if ((mcc == 450) && (mnc == 3)) {
            return "http://omms.nate.com:9082/oma_mms";
        }
        if ((mcc == 450) && (mnc == 2)) {
            return "http://mmsc.ktfwing.com:9082";
        }
        if ((mcc == 450) && (mnc == 8)) {
            return "http://mmsc.ktfwing.com:9082";
        }
        if ((mcc == 450) && (mnc == 5)) {
            return "http://omms.nate.com:9082/oma_mms";
        }
        if ((mcc == 450) && (mnc == 11)) {
            return "http://omms.nate.com:9082/oma_mms";
        }
        // mcc 419 has three distinct entries, followed by a single mcc 401 entry.
        if ((mcc == 419) && (mnc == 4)) {
            return "http://172.16.128.80:38090/was";
        }
        if ((mcc == 419) && (mnc == 2)) {
            return "http://mms.zain";
        }
        if ((mcc == 419) && (mnc == 3)) {
            return "http://action.wataniya.com";
        }
        if ((mcc == 401) && (mnc == 2)) {
            return "http://mms.kcell.kz/post";
        }
        // mcc 415: 1 and 3 share a value. These are the last pairs the chain tests.
        if ((mcc == 415) && (mnc == 3)) {
            return "http://mms.mic1.com.lb";
        }
        if ((mcc == 415) && (mnc == 1)) {
            return "http://mms.mic1.com.lb";
        }

        // Reached when no branch matched. getAPN(Context) stores and returns this null, which
        // leaves the cache empty, so the next fallback runs the whole chain again. For example,
        // (999, 1) tests every branch above before arriving here.
        return null;
    }
}
