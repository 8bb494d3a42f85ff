package com.midador.endlessjabber;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.klinker.android.send_message.DeviceMessageAttachment;
import com.midador.endlessjabber.dto.DeviceMessage;
import com.midador.endlessjabber.library.YappyLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads SMS and MMS rows from the telephony providers into DeviceMessage objects. Lookup failures
 * are logged and give null.
 */
public class ContentProviderHelper {

    private static final String TAG = "ContentProviderHelper";

    /**
     * Returns null if the cursor is null, no row has this id, or anything throws, for example a
     * non-numeric id. The cursor is always closed.
     */
    public static DeviceMessage getSmsMessage(String id, Context context) {

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor_ = contentResolver.query(Preferences.SMS_STATUS_URI, null, "_id = ?", new String[]{id}, null);

        if (cursor_ != null) {
            try {
                if (cursor_.moveToFirst()) {
                    DeviceMessage message = new DeviceMessage();

                    String type = cursor_.getString(cursor_.getColumnIndex("type"));
                    String body = cursor_.getString(cursor_.getColumnIndex("body"));
                    String address = Utils.StripPhoneNumber(cursor_.getString(cursor_.getColumnIndex("address")));
                    String addressId = cursor_.getString(cursor_.getColumnIndex("thread_id"));

                    // Replaces the thread id with the conversation's '|'-joined numbers. A null
                    // result here ends in the catch below, so the method returns null.
                    addressId = ContentProviderHelper.getConversationPhoneNumbers(addressId, context);

                    message.setMessageId(Integer.parseInt(id));
                    // SMS type 2 is sent and 5 is failed; both count as outgoing.
                    message.setFromMe(type.equalsIgnoreCase("2") || type.equalsIgnoreCase("5")); // Sent messages
                    message.setAddress(address);
                    message.setMessage(body);
                    message.setTime(cursor_.getLong(cursor_.getColumnIndex("date")));
                    message.setIsRead(cursor_.getString(cursor_.getColumnIndex("read")).equalsIgnoreCase("1"));
                    message.setIsFailed(type.equalsIgnoreCase("5"));

                    // Two or more numbers mean a group thread. A single number leaves the group
                    // flag at its default.
                    if (addressId.contains("|")) {
                        message.setIsGroupMessage(true);
                        message.setGroupAddresses(addressId);
                    }

                    return message;
                }
            }
                catch (Exception ex)
                {
                    YappyLogger.e(TAG, "Error in SMS sync", ex);
                }
                finally {
                cursor_.close();
            }
        }

        return null;
    }

    public static DeviceMessage getMmsMessage(String id, Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        // m_type 130 (a notification indication) is excluded, so a row is found only for a
        // retrieved or sent MMS.
        Cursor cursor_ = contentResolver.query(Preferences.MMS_STATUS_URI, null, "_id = ? and m_type != 130", new String[]{id}, null);

        if (cursor_ != null) {
            Cursor cursor = null;
            try {
                if (cursor_.moveToFirst()) {
                    DeviceMessage message = new DeviceMessage();

                    message.setMessageId(Integer.parseInt(id));

                    message.setIsMMS(true);
                    message.setMmsSubject(cursor_.getString(cursor_.getColumnIndex("sub")));
                    // MMS dates are stored in seconds
                    message.setTime(cursor_.getLong(cursor_.getColumnIndex("date")) * 1000);
                    message.setIsRead(cursor_.getString(cursor_.getColumnIndex("read")).equalsIgnoreCase("1"));

                    // m_type 128 is a send request, i.e. an outgoing message
                    boolean isOutgoing = Integer.parseInt(cursor_.getString(cursor_.getColumnIndex("m_type"))) == 128;
                    // Incoming messages leave fromMe at its default.
                    if(isOutgoing)
                        message.setFromMe(true);

                    // Stays empty when no matching address row exists.
                    String address = "";
                    Uri address_uri = Uri.parse("content://mms/" + id + "/addr");
                    Cursor address_cursor = null;

                    // Address type 151 is the recipient, 137 is the sender
                    if (isOutgoing) {
                        // Only the first row by _id is used, so an outgoing message to several
                        // recipients keeps just the lowest-_id recipient.
                        address_cursor = context.getContentResolver().query(address_uri, null,
                                "type=151", null,
                                "_id");
                    } else {
                        address_cursor = context.getContentResolver().query(address_uri, null,
                                "type=137", null,
                                "_id");
                    }

                    if (address_cursor != null) {
                        if (address_cursor.moveToFirst()) {
                            int addressIndex = address_cursor.getColumnIndex("address");
                            if (addressIndex != -1 && address_cursor.getColumnCount() >= addressIndex)
                                address = Utils.StripPhoneNumber(address_cursor.getString(addressIndex));
                        }
                        address_cursor.close();
                    }

                    message.setAddress(address);

                    String addressId = cursor_.getString(cursor_.getColumnIndex("thread_id"));

                    addressId = ContentProviderHelper.getConversationPhoneNumbers(addressId, context);
                    if (addressId.contains("|")) {
                        message.setIsGroupMessage(true);
                        message.setGroupAddresses(addressId);
                    }

                    String selectionPart = "mid = " + id;
                    Uri uri = Uri.parse("content://mms/part");
                    cursor = context.getContentResolver().query(uri, null,
                            selectionPart, null, "_id");

                    if (cursor != null) {
                        // Parts are walked from highest _id to lowest. If several text/plain parts
                        // exist, the lowest-_id one is set last and wins. Attachments are added in
                        // descending _id order.
                        if (cursor.moveToLast()) {
                            do {
                                String partContentType = cursor.getString(cursor.getColumnIndex("ct"));
                                String partId = cursor.getString(cursor.getColumnIndex("_id"));

                                if (partContentType.equalsIgnoreCase("text/plain")) {

                                    // Make sure the text is not still in a _data file.
                                    String _data = cursor.getString(cursor.getColumnIndex("_data"));
                                    String body;
                                    // A non-null _data means the text is stored in a file and must
                                    // be read through the part URI.
                                    if (_data != null) {
                                        body = getMmsText(partId, context);
                                    } else {
                                        body = cursor.getString(cursor.getColumnIndex("text"));
                                    }

                                    message.setMessage(body);
                                } else if (isImageType(partContentType)) {
                                    String filename = cursor.getString(cursor.getColumnIndex("name"));
                                    // readMMSPart returns null for a part that cannot be read,
                                    // which is left out.
                                    byte[] data = readMMSPart(partId, context);
                                    if (data != null)
                                        message.addAttachment(new DeviceMessageAttachment(filename, partContentType, data));
                                }
                            } while (cursor.moveToPrevious());
                        }
                        cursor.close();
                    }

                    return message;
                }

            }
            catch (Exception ex)
            {
                YappyLogger.e(TAG, "Error in MMS sync", ex);
            }
            finally {
                cursor_.close();
                if (cursor != null)
                    cursor.close();
            }
        }

        return null;
    }

    /**
     * Example: recipient_ids "3 7" resolving to two numbers gives "A|B", and one recipient gives
     * no '|'. Returns null if the cursor is null or a lookup throws, and "" if the thread row is
     * missing.
     */
    public static String getConversationPhoneNumbers(String addressID, Context context) {
        String[] recipientids = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://mms-sms/conversations?simple=true"),
                null, "_id = " + addressID, null, null);
        try {

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String ids = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                    // Each entry is an _id in canonical-addresses, resolved below.
                    recipientids = ids.split(" ");
                }
            } else {
                return null;
            }

        }
        catch (Exception ex)
        {
            YappyLogger.e(TAG, "Error in getConversationPhoneNumbers ", ex);
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String phoneNumbers = "";
        if (recipientids != null) {
            for (String id : recipientids) {
                if (!id.isEmpty()) {
                    String canonicalPhoneNumber = getPhoneNumber(id, context);
                    // Ids with no canonical address are dropped and add no separator.
                    if (canonicalPhoneNumber != null) {
                        if (phoneNumbers != "")
                            phoneNumbers += "|";
                        phoneNumbers += canonicalPhoneNumber;
                    }
                }
            }
        }

        return phoneNumbers;
    }

    /**
     * Returns the stripped address. Returns null when the row is missing, the cursor is null, or
     * the lookup throws.
     */
    public static String getPhoneNumber(String canonicalAddressID, Context context) {
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://mms-sms/canonical-addresses"),
                null, "_id = " + canonicalAddressID, null, null);
        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return Utils.StripPhoneNumber(cursor.getString(cursor.getColumnIndex("address")));
                }
            }
        }
        catch (Exception ex)
        {
            YappyLogger.e(TAG, "Error in getCanonicalPhoneNumbers ", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Decodes the part as UTF-8. Lines are appended with no separator, so line breaks are not
     * kept. On an IOException it returns whatever was read so far, possibly "".
     */
    private static String getMmsText(String id, Context context) {
        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = context.getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (IOException e) {}
        finally
        {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        return sb.toString();
    }

    /**
     * Returns the full part bytes, or null if the stream cannot be opened or reading fails.
     */
    private static byte[] readMMSPart(String partid, Context context) {
        Uri partURI = Uri.parse("content://mms/part/" + partid);
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            is = context.getContentResolver().openInputStream(partURI);
            if (is == null) {
                return null;
            }

            bos = new ByteArrayOutputStream();
            // The buffer size only changes how many reads are made, not the result.
            byte[] buf = new byte[256];
            int len;

            // read() returns -1 only at end of stream, so a zero-length read keeps the loop going.
            while ((len = is.read(buf)) >= 0) {
                bos.write(buf, 0, len);
            }

            return bos.toByteArray();
        }
        catch (IOException e) {
            YappyLogger.e(TAG, "MMSMonitor :: Exception == Failed to load part data", e);
        }
        finally
        {
            try
            {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e)
            {
                YappyLogger.e(TAG, "Exception :: Failed to close stream", e);
            }
        }

        return null;
    }

    private static boolean isImageType(String partContentType) {

        // The match is exact apart from case, so a type carrying parameters such as "image/png;
        // name=x" is not treated as an image.
        return partContentType.equalsIgnoreCase("image/jpg") ||
                partContentType.equalsIgnoreCase("image/jpeg") ||
                partContentType.equalsIgnoreCase("image/png") ||
                partContentType.equalsIgnoreCase("image/gif") ||
                partContentType.equalsIgnoreCase("image/bmp");
    }
}
