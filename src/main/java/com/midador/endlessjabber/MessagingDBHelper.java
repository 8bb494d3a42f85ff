/*
 * Reads single SMS and MMS messages from the Android telephony content providers into
 * DeviceMessage objects, counts, deletes and marks read stored messages, and maps phone numbers to
 * conversation thread ids. Conversation membership is resolved in two hops: the space-separated
 * recipient_ids of a thread row are each looked up in the canonical-addresses table and stripped
 * with Utils.StripPhoneNumber. The same resolution feeds both group detection and conversation
 * matching. SMS dates are used as stored, while MMS dates are divided or multiplied by 1000 at
 * every query and read, so callers pass and receive a single time unit. All methods are static and
 * keep no state, and every query goes through the ContentResolver of the given Context.
 */
package com.midador.endlessjabber;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.klinker.android.send_message.DeviceMessageAttachment;
import com.midador.endlessjabber.dto.DeviceMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class MessagingDBHelper {
	private static final String TAG = "ContentProviderHelper";

	/**
	 * Loads one SMS row by its _id. Returns null when the row is missing, the cursor is null or
	 * any step throws, since the catch swallows everything; a non-numeric Id failing parseInt is
	 * one such case. The cursor is closed in finally even on the early return.
	 */
	public static DeviceMessage getSmsMessage(String Id, Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = contentResolver.query(Preferences.SMS_STATUS_URI, null, "_id = ?", new String[] { Id }, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					String messageType = c.getString(c.getColumnIndex("type"));
					String rawMessage = c.getString(c.getColumnIndex("body"));
					String rawAddr = c.getString(c.getColumnIndex("address"));

					rawAddr = Utils.StripPhoneNumber(rawAddr);
					// The thread's recipients are resolved here. A thread with two or more
					// resolvable numbers, joined by "|", marks the message as a group; a single
					// recipient leaves the group fields unset.
					String groupAddress = getConversationPhoneNumbers(c.getString(c.getColumnIndex("thread_id")), context);

					DeviceMessage message = new DeviceMessage();
					message.setMessageId(Integer.parseInt(Id));
					// Type "2" or "5" counts as sent by this device, and "5" alone also marks the
					// message failed; any other type, such as "1", is treated as incoming.
					message.setFromMe(messageType.equalsIgnoreCase("2") || messageType.equalsIgnoreCase("5") ? true : false);
					message.setAddress(rawAddr);
					message.setMessage(rawMessage);
					message.setTime(c.getLong(c.getColumnIndex("date")));
					// Only the exact string "1" in the read column counts as read.
					message.setIsRead(c.getString(c.getColumnIndex("read")).equalsIgnoreCase("1") ? true : false);
					message.setIsFailed(messageType.equalsIgnoreCase("5"));

					if (groupAddress.contains("|")) {
						message.setIsGroupMessage(true);
						message.setGroupAddresses(groupAddress);
					}

					return message;
				}
			} catch (Exception ex) {

			} finally {
				c.close();
			}
		}
		return null;

	}

	/**
	 * Loads one MMS by _id, skipping rows whose m_type is 130, and fills the sender address, group
	 * recipients, text and image attachments from the addr and part tables. Returns null for a
	 * missing row or on any exception.
	 */
	public static DeviceMessage getMmsMessage(String Id, Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = contentResolver.query(Preferences.MMS_STATUS_URI, null, "_id = ? and m_type != 130", new String[] { Id }, null);

		if (c != null) {
			Cursor partQuery = null;
			try {
				if (c.moveToFirst()) {
					DeviceMessage message = new DeviceMessage();
					message.setMessageId(Integer.parseInt(Id));
					message.setIsMMS(true);
					message.setMmsSubject(c.getString(c.getColumnIndex("sub")));
					// MMS dates are scaled by 1000 to the unit of SMS dates, so 1500000000 becomes
					// 1500000000000.
					message.setTime(c.getLong(c.getColumnIndex("date")) * 1000);
					message.setIsRead(c.getString(c.getColumnIndex("read")).equalsIgnoreCase("1") ? true : false);

					String uriStr = "content://mms/" + Id + "/addr";
					Uri uriAddress = Uri.parse(uriStr);

					boolean isSelf = false;
					String inType = "137";
					// When m_type is 128, the message is marked as sent from this device and the
					// addr lookup filters on type 151 instead of 137. Only the first matching addr
					// row by _id supplies the address, and the address stays empty when none is
					// found.
					int m_type = Integer.parseInt(c.getString(c.getColumnIndex("m_type")));

					if (m_type == 128) {
						message.setFromMe(true);
						isSelf = true;
						inType = "151";
					}
					String address = "";
					Cursor cAdd;
					if (isSelf) {
						cAdd = context.getContentResolver().query(uriAddress, null, "type=" + inType, null, "_id");
					} else {
						cAdd = context.getContentResolver().query(uriAddress, null, "type=" + inType, null, "_id");
					}

					if (cAdd != null) {
						if (cAdd.moveToFirst()) {
							int dataCol = cAdd.getColumnIndex("address");
							if (dataCol != -1) {
								if (cAdd.getColumnCount() >= dataCol) {
									address = Utils.StripPhoneNumber(cAdd.getString(dataCol));
								}
							}
						}
						cAdd.close();
					}

					message.setAddress(address);
					String groupAddress = getConversationPhoneNumbers(c.getString(c.getColumnIndex("thread_id")), context);

					if (groupAddress.contains("|")) {
						message.setIsGroupMessage(true);
						message.setGroupAddresses(groupAddress);
					}

					Uri mmsPartUri = Uri.parse("content://mms/part");
					// Parts are walked from the highest _id down. When several text/plain parts
					// exist, the one with the lowest _id is set last and wins, and attachments are
					// added in descending _id order.
					partQuery = context.getContentResolver().query(mmsPartUri, null, "mid = " + Id, null, "_id");

					if (partQuery != null) {
						if (partQuery.moveToLast()) {
							do {
								String partType = partQuery.getString(partQuery.getColumnIndex("ct"));
								String partId = partQuery.getString(partQuery.getColumnIndex("_id"));
								// A text part stored in a file (non-null _data) is read through
								// the part stream; otherwise its inline text column is used.
								if (partType.equalsIgnoreCase("text/plain")) {
									String data = partQuery.getString(partQuery.getColumnIndex("_data"));
									if (data != null) {
										message.setMessage(getMmsText(partId, context));
									} else {
										message.setMessage(partQuery.getString(partQuery.getColumnIndex("text")));
									}
								} else if (isImageType(partType)) {
									byte[] data = readMMSPart(partId, context);
									// Images are deduplicated by byte length only, so two
									// different images of equal size keep just the first one read.
									// A part that could not be read (null) is left out.
									boolean alreadyAdded = data == null;
									if (!alreadyAdded && message.getMmsAttachments() != null) {
										for (DeviceMessageAttachment item : message.getMmsAttachments()) {
											if (item.Data.length == data.length) {
												alreadyAdded = true;
												break;
											}
										}
									}

									if (!alreadyAdded) {
										message.addAttachment(new DeviceMessageAttachment(partQuery.getString(partQuery.getColumnIndex("name")), partType, data));
									}
								}
							} while (partQuery.moveToPrevious());
						}

						partQuery.close();
					}

					return message;
				}
			} catch (Exception ex) {

			} finally {
				c.close();
				if (partQuery != null) {
					partQuery.close();
				}
			}
		}
		return null;

	}

	/**
	 * Counts SMS and MMS rows with a date strictly between newerThan and olderThan. SMS bounds are
	 * used as given, while MMS bounds are divided by 1000 with truncation, so olderThan
	 * 1500000000999 becomes 1500000000 for the MMS query. SMS rows count only for types 1, 2 and
	 * 5, and MMS rows only for msg_box 1 or 2.
	 */
	public static int getCountOlderThanNewerThan(long olderThan, long newerThan, Context context) {
		Cursor smsCursor = context.getContentResolver().query(Preferences.SMS_STATUS_URI, new String[] { "_id" }, "date < ? and date > ? and type in (1,2,5)", new String[] { String.valueOf(olderThan), String.valueOf(newerThan) }, null);
		Cursor mmsCursor = context.getContentResolver().query(Preferences.MMS_STATUS_URI, new String[] { "_id" }, "date < ? and date > ? and msg_box in (1,2)", new String[] { String.valueOf(olderThan / 1000), String.valueOf(newerThan / 1000) }, null);
		int smsCount = smsCursor.getCount();
		int mmsCount = mmsCursor.getCount();

		smsCursor.close();
		mmsCursor.close();

		return smsCount + mmsCount;
	}

	/**
	 * Counts the same way as the two-bound variant, with only an upper bound.
	 */
	public static int getCountOlderThan(long olderThan, Context context) {
		Cursor smsCursor = context.getContentResolver().query(Preferences.SMS_STATUS_URI, new String[] { "_id" }, "date < ? and type in (1,2,5)", new String[] { String.valueOf(olderThan) }, null);
		Cursor mmsCursor = context.getContentResolver().query(Preferences.MMS_STATUS_URI, new String[] { "_id" }, "date < ? and msg_box in (1,2)", new String[] { String.valueOf(olderThan / 1000) }, null);
		int smsCount = smsCursor.getCount();
		int mmsCount = mmsCursor.getCount();

		smsCursor.close();
		mmsCursor.close();

		return smsCount + mmsCount;
	}

	/**
	 * Counts with only a lower bound. Unlike the other counts, any exception, including one from a
	 * null cursor, yields 0 instead of propagating.
	 */
	public static int getCountNewerThan(long newerThan, Context context) {
		try {
			Cursor smsCursor = context.getContentResolver().query(Preferences.SMS_STATUS_URI, new String[] { "_id" }, "date > ? and type in (1,2,5)", new String[] { String.valueOf(newerThan) }, null);
			Cursor mmsCursor = context.getContentResolver().query(Preferences.MMS_STATUS_URI, new String[] { "_id" }, "date > ? and msg_box in (1,2)", new String[] { String.valueOf(newerThan / 1000) }, null);
			int smsCount = smsCursor.getCount();
			int mmsCount = mmsCursor.getCount();

			smsCursor.close();
			mmsCursor.close();
			return smsCount + mmsCount;

		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Counts all SMS of types 1, 2 or 5 plus all MMS in msg_box 1 or 2, with no date filter.
	 */
	public static int getCount(Context context) {
		Cursor smsCursor = context.getContentResolver().query(Preferences.SMS_STATUS_URI, new String[] { "_id" }, "type in (1,2,5)", null, null);
		Cursor mmsCursor = context.getContentResolver().query(Preferences.MMS_STATUS_URI, new String[] { "_id" }, "msg_box in (1,2)", null, null);
		int smsCount = smsCursor.getCount();
		int mmsCount = mmsCursor.getCount();

		smsCursor.close();
		mmsCursor.close();

		return smsCount + mmsCount;

	}

	/**
	 * Returns the date of the next unread incoming message in the thread after afterDate, or
	 * afterDate itself when none is found. The SMS search runs first and moves afterDate to the
	 * earliest match, and the MMS search then starts from that moved date. Example: with afterDate
	 * 1000000 and the earliest unread SMS at 1005000, afterDate becomes 1005000 and the MMS bound
	 * is 1005. An unread MMS dated 1006 then gives 1006000 as the result.
	 */
	public static long GetNextUnreadMessage(Context context, int conversationId, long afterDate) {
		Cursor smsCursor = context.getContentResolver().query(Preferences.SMS_STATUS_URI, new String[] { "date" }, "thread_id = ? and date > ? and read = 0 and type!= 5 and type != 2",
				new String[] { String.valueOf(conversationId), String.valueOf(afterDate) }, "date");
		if (smsCursor != null) {
			try {
				if (smsCursor.moveToFirst()) {
					afterDate = smsCursor.getLong(smsCursor.getColumnIndex("date"));
				}
			} catch (Exception ex) {

			} finally {
				smsCursor.close();
			}
		}

		Cursor mmsCursor = context.getContentResolver().query(Preferences.MMS_STATUS_URI, new String[] { "date" }, "thread_id = ? and date > ? and read = 0 and m_type != 130 and m_type != 128",
				new String[] { String.valueOf(conversationId), String.valueOf(afterDate / 1000) }, "date");
		if (mmsCursor != null) {
			try {
				if (mmsCursor.moveToFirst()) {
					// The MMS date is scaled back by 1000 so the returned value is in the SMS
					// unit.
					afterDate = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000;
				}
			} catch (Exception ex) {

			} finally {
				mmsCursor.close();
			}
		}
		return afterDate;
	}

	/**
	 * Deletes one SMS by _id and returns the provider's count of removed rows.
	 */
	public static int deleteSMSMessage(int id, Context context) {
		getSmsMessage(Integer.toString(id), context);
		return context.getContentResolver().delete(Preferences.SMS_STATUS_URI, "_id = ? ", new String[] { Integer.toString(id) });
	}

	public static int deleteMMSMessage(int id, Context context) {
		// Parts are removed before the message row, and the returned count covers only the message
		// row, not its parts.
		context.getContentResolver().delete(Uri.parse("content://mms/part"), "mid = ? ", new String[] { Integer.toString(id) });
		return context.getContentResolver().delete(Uri.parse("content://mms/"), "_id = ? ", new String[] { Integer.toString(id) });
	}

	/**
	 * Finds a thread id in a map built by getConversations. It scans entries in index order and
	 * returns the key of the first whose numbers match the addresses under contactsAreSame, or -1
	 * when none matches.
	 */
	public static int getConversationID(String[] addresses, SparseArray<ArrayList<String>> conversations, Context context) {
		for (int i = 0; i < conversations.size(); i++) {
			int key = conversations.keyAt(i);
			if (contactsAreSame(addresses, conversations.valueAt(i))) {
				return key;
			}
		}
		return -1;
	}

	/**
	 * Queries every thread and returns the _id of the first whose resolved recipient numbers match
	 * the addresses. Returns -1 when none matches, the cursor is null or any step throws.
	 */
	public static int getConversationID(String[] addresses, Context context) {
		Uri sms_conversations = Uri.parse("content://mms-sms/conversations?simple=true");
		Cursor allConversationRecipients = context.getContentResolver().query(sms_conversations, new String[] { "_id, recipient_ids" }, null, null, null);
		if (allConversationRecipients != null) {
			try {
				while (allConversationRecipients.moveToNext()) {
					String recipient_ids = allConversationRecipients.getString(allConversationRecipients.getColumnIndex("recipient_ids"));
					String[] recipientsIDs = recipient_ids.split(" ");
					// Threads whose raw id count differs from the address count are skipped before
					// any canonical-address lookups. Ids that resolve to null shrink the list,
					// which then fails the length check in contactsAreSame.
					if (recipientsIDs != null && recipientsIDs.length == addresses.length) {
						ArrayList<String> recipients = new ArrayList<String>();
						for (String id : recipientsIDs) {
							if (!id.isEmpty()) {
								String number = getPhoneNumber(id, context);
								if (number != null) {
									recipients.add(number);
								}
							}
						}
						Object[] str = recipients.toArray();
						if (contactsAreSame(addresses, Arrays.copyOf(str, str.length, String[].class))) {
							return allConversationRecipients.getInt(allConversationRecipients.getColumnIndex("_id"));
						}
					}
				}
			} catch (Exception ex) {

			} finally {
				allConversationRecipients.close();
			}
		}
		return -1;
	}

	/**
	 * Builds a map from each thread _id to its resolved, stripped recipient numbers. Empty ids and
	 * ids with no canonical address are left out, so a list can be shorter than the thread's id
	 * list, or empty. An exception stops the scan and returns the entries gathered so far.
	 */
	public static SparseArray<ArrayList<String>> getConversations(Context context) {
		SparseArray<ArrayList<String>> allConversations = new SparseArray<ArrayList<String>>();
		Cursor allConversationRecipients = null;
		Uri sms_conversations = Uri.parse("content://mms-sms/conversations?simple=true");
		try {
			allConversationRecipients = context.getContentResolver().query(sms_conversations, new String[] { "_id, recipient_ids" }, null, null, null);
			if (allConversationRecipients != null) {
				while (allConversationRecipients.moveToNext()) {
					String recipient_ids = allConversationRecipients.getString(allConversationRecipients.getColumnIndex("recipient_ids"));
					String[] recipientsIDs = recipient_ids.split(" ");
					if (recipientsIDs != null) {
						ArrayList<String> recipients = new ArrayList<String>();
						for (String id : recipientsIDs) {
							if (!id.isEmpty()) {
								String number = getPhoneNumber(id, context);
								if (number != null) {
									recipients.add(number);
								}
							}
						}

						allConversations.put(allConversationRecipients.getInt(allConversationRecipients.getColumnIndex("_id")), recipients);
					}
				}
			}
		} catch (Exception ex) {

		} finally {
			if (allConversationRecipients != null) {
				allConversationRecipients.close();
			}
		}
		return allConversations;
	}

	/**
	 * Deletes every SMS in the thread, then every MMS with its parts. The result adds SMS rows and
	 * MMS message rows, but not part rows.
	 */
	public static int deleteConversation(int conversationID, Context context) {
		int numDeleted = context.getContentResolver().delete(Preferences.SMS_STATUS_URI, "thread_id = ? ", new String[] { Integer.toString(conversationID) });
		numDeleted += deleteMMS(conversationID, context);

		return numDeleted;
	}

	/**
	 * Marks a thread's unread messages read up to and including date. SMS updates go through the
	 * inbox URI only, while MMS updates cover every box and use date divided by 1000. The result
	 * is the sum of both update counts.
	 */
	public static int updateConversation(int conversationID, long date, Context context) {
		int numUpdated = 0;
		ContentValues values = new ContentValues();
		values.put("read", "1");
		numUpdated = context.getContentResolver().update(Preferences.SMS_STATUS_URI_INBOX, values, "thread_id = ? AND date <= ? AND read = 0", new String[] { Integer.toString(conversationID), String.valueOf(date) });
		numUpdated += context.getContentResolver().update(Preferences.MMS_STATUS_URI, values, "thread_id = ? AND date <= ? AND read = 0", new String[] { Integer.toString(conversationID), String.valueOf(date / 1000) });
		return numUpdated;
	}

	/**
	 * Runs one part delete per MMS _id in the thread, then deletes the thread's MMS rows and
	 * returns only that last count.
	 */
	private static int deleteMMS(int conversationID, Context context) {
		Cursor mms = context.getContentResolver().query(Uri.parse("content://mms/"), new String[] { "_id" }, "thread_id = ? ", new String[] { Integer.toString(conversationID) }, null);
		if (mms != null) {
			while (mms.moveToNext()) {
				context.getContentResolver().delete(Uri.parse("content://mms/part"), "mid = ? ", new String[] { mms.getString(mms.getColumnIndex("_id")) });
			}
			mms.close();
		}
		return context.getContentResolver().delete(Uri.parse("content://mms/"), "thread_id = ? ", new String[] { Integer.toString(conversationID) });
	}

	/**
	 * Treats two number sets as the same conversation when their sizes match and every entry of
	 * numbers has an entry in recipients that is equal (ignoring case) or suffix-matching.
	 * Matching is not one-to-one: ["555123", "555123"] matches ["555123", "999888"] because each
	 * left entry finds a partner. Under the suffix rule, "5551234567" matches "15551234567", but
	 * "1234" never suffix-matches, since both lengths must exceed 4.
	 */
	private static boolean contactsAreSame(String[] numbers, ArrayList<String> recipients) {
		if (numbers.length != recipients.size()) {
			return false;
		}

		for (String num : numbers) {
			boolean exists = false;
			for (String recipient : recipients) {
				if (num.compareToIgnoreCase(recipient) == 0) {
					exists = true;
					break;
				}

				// longer numbers also match when one ends with the other
				if (recipient.length() > 4 && num.length() > 4 && (recipient.endsWith(num) || num.endsWith(recipient))) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies the same rule as the list overload to two arrays; getConversationID uses it with
	 * numbers resolved from the providers.
	 */
	private static boolean contactsAreSame(String[] numbers1, String[] numbers2) {
		if (numbers1.length != numbers2.length) {
			return false;
		}

		for (String num : numbers1) {
			boolean exists = false;
			for (String recipient : numbers2) {
				if (num.compareToIgnoreCase(recipient) == 0) {
					exists = true;
					break;
				}

				// longer numbers also match when one ends with the other
				if (recipient.length() > 4 && num.length() > 4 && (recipient.endsWith(num) || num.endsWith(recipient))) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the thread's recipient numbers joined with "|", for example "5551234567|5559876543".
	 * Returns an empty string when the thread is not found or no id resolves, and null when
	 * reading the thread row throws.
	 */
	private static String getConversationPhoneNumbers(String threadId, Context context) {
		Uri allConversations = Uri.parse("content://mms-sms/conversations?simple=true");
		Cursor allConversationRecipients = context.getContentResolver().query(allConversations, null, "_id = " + threadId, null, null);

		String[] recipients = null;
		String addresses = "";

		if (allConversationRecipients != null) {
			try {
				if (allConversationRecipients.moveToNext()) {
					String recipient_ids = allConversationRecipients.getString(allConversationRecipients.getColumnIndex("recipient_ids"));
					recipients = recipient_ids.split(" ");
				}
			} catch (Exception ex) {
				return null;
			} finally {
				allConversationRecipients.close();
			}
		}

		if (recipients != null) {
			for (String recipient : recipients) {
				if (!recipient.isEmpty()) {
					String number = getPhoneNumber(recipient, context);
					if (number != null) {
						// "|" is inserted before every number except the first, so a single
						// resolved number gives a string without "|", which callers read as not a
						// group.
						addresses += (addresses != "" ? "|" : "") + number;
					}
				}
			}
		}

		return addresses;
	}

	/**
	 * Maps a canonical-address _id to its stripped address. Returns null when the row is missing,
	 * the cursor is null or reading throws.
	 */
	private static String getPhoneNumber(String canonicalAddressId, Context context) {
		Uri canonicalAddresses = Uri.parse("content://mms-sms/canonical-addresses");
		Cursor phones = context.getContentResolver().query(canonicalAddresses, new String[] { "address" }, "_id = " + canonicalAddressId, null, null);
		if (phones != null) {
			try {
				if (phones.moveToFirst()) {
					return Utils.StripPhoneNumber(phones.getString(phones.getColumnIndex("address")));
				}
			} catch (Exception ex) {
				return null;
			} finally {
				phones.close();
			}
		}

		return null;
	}

	/**
	 * Reads a file-backed text part as UTF-8 and appends its lines with no separators, so line
	 * breaks in the text are dropped. An IOException ends reading and returns whatever text was
	 * gathered, possibly empty.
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
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the whole stream of a part in 256-byte chunks. Returns null when the stream cannot be
	 * opened or an IOException occurs, and an empty array for an empty part.
	 */
	private static byte[] readMMSPart(String partId, Context context) {
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			is = context.getContentResolver().openInputStream(partURI);
			if (is == null) {
				return null;
			}

			byte[] buffer = new byte[256];
			int len = is.read(buffer);
			while (len >= 0) {
				bos.write(buffer, 0, len);
				len = is.read(buffer);
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Only these five image types, compared ignoring case, become attachments in getMmsMessage;
	 * other types, such as image/webp, are skipped.
	 */
	private static boolean isImageType(String mimeType) {
		if (mimeType.equalsIgnoreCase("image/jpg") || mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/png") || mimeType.equalsIgnoreCase("image/gif") || mimeType.equalsIgnoreCase("image/bmp")) {
			return true;
		}
		return false;
	}
}
