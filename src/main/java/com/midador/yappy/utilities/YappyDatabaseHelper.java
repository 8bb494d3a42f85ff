/*
 * A SQLiteOpenHelper that keeps a local copy of accounts, each account's conversations, the
 * participants and messages of each conversation, and per-contact linguistics stats. Conversations
 * point to accounts, and participants and messages point to conversations, by row ID. No foreign
 * keys are declared, so the remove methods delete child rows themselves, inside a transaction.
 * Updates and removals of messages match the MessageID column, not the row ID. Public methods log
 * and swallow exceptions: reads then return an empty or partial list, -1, false or null, and
 * writes simply have no effect.
 */
package com.midador.yappy.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midador.endlessjabber.dto.ShareConversation;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.dto.Account;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Linguistics;
import com.midador.yappy.dto.Message;
import com.midador.yappy.dto.Participant;
import com.midador.yappy.dto.QueueMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Local store of the messenger: accounts, their conversations (with participants), the messages of
 * each conversation including the outbox (IsQueue = 1), and the linguistics stats per contact.
 * It has its own database file, separate from DatabaseHelper's. Every method takes the shared
 * static lock and closes the database before returning, so many instances can be used at once.
 */
public class YappyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so it orders work across every instance of this helper, not just within one; each
     * instance opens its own connection to the same file.
     */
    static final Object sync = new Object();
    /**
     * File name given to the open helper; a different name opens a new, empty store and leaves the
     * old file where it is.
     */
    static final String dbName = "YappyMessenger";
    /**
     * Tag passed to YappyLogger with the method name on every swallowed exception.
     */
    static final String TAG = "YappyDatabaseHelper";

    /**
     * Table names are used both in the DDL and in every query below, so a rename only needs to
     * happen here.
     */
    private static final String T_ACCOUNTS = "accounts";
    private static final String T_CONVERSATIONS = "conversations";
    private static final String T_PARTICIPANTS = "participants";
    private static final String T_MESSAGES = "messages";
    private static final String T_LINGUISTICS = "linguistics";

    /**
     * A null cursor factory means default cursors; the version 1 is the number compared against
     * the stored one to decide whether onUpgrade runs.
     */
    public YappyDatabaseHelper(Context context) {
        // The store is a cache of the server, so an upgrade simply rebuilds it empty.
        super(context, dbName, null, 1);
    }

    /**
     * Runs only when the file has no schema yet. The CREATE statements have no IF NOT EXISTS, so
     * running this on existing tables would throw.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // UniqueIdentifier is UNIQUE, so adding a second account with the same identifier fails
        // the insert instead of creating a duplicate.
        db.execSQL("CREATE TABLE " + T_ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Identifier TEXT, NickName TEXT, UniqueIdentifier TEXT UNIQUE, IsThisDevice INTEGER, AvatarURL TEXT)");
        // account_id is NOT NULL, but UniqueIdentifier is not unique, so one account can hold two
        // rows with the same identifier; RemoveConversation deletes all such rows.
        db.execSQL("CREATE TABLE " + T_CONVERSATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "account_id INTEGER NOT NULL, UniqueIdentifier TEXT, NumScheduled INTEGER, LastMessageTime INTEGER, " +
                "NumUnread INTEGER, NumUnreadSMS INTEGER, HasYappy INTEGER, LastViewed INTEGER)");
        // Serves the account_id filter in ReadConversations and the account_id plus
        // UniqueIdentifier match in RemoveConversation.
        db.execSQL("CREATE INDEX idx_conversations_account ON " + T_CONVERSATIONS + " (account_id, UniqueIdentifier)");
        // Position keeps the order of the parallel arrays (Message.ContactNum indexes into it).
        db.execSQL("CREATE TABLE " + T_PARTICIPANTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "conversation_id INTEGER NOT NULL, Position INTEGER, Name TEXT, Avatar TEXT, PhoneParsed TEXT, PhoneRaw TEXT)");
        // Lets the participant join and the per-conversation participant deletes avoid a full
        // scan.
        db.execSQL("CREATE INDEX idx_participants_conversation ON " + T_PARTICIPANTS + " (conversation_id)");
        // MessageID is neither the primary key nor unique, so every update or delete by MessageID
        // touches all rows carrying that value.
        db.execSQL("CREATE TABLE " + T_MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "conversation_id INTEGER NOT NULL, MessageID INTEGER, FromMe INTEGER, Text TEXT, Time INTEGER, " +
                "State INTEGER, ContactNum INTEGER, YapMessage INTEGER, NumAttachments INTEGER, IsMMS INTEGER, " +
                "WebID TEXT, ViewedTime INTEGER, IsQueue INTEGER, QueueAttachmentURI TEXT)");
        // Matches the conversation_id filter and Time order of GetMessages and the MAX(Time) of
        // GetLastMessageDate.
        db.execSQL("CREATE INDEX idx_messages_conversation ON " + T_MESSAGES + " (conversation_id, Time)");
        // Backs the MessageID lookups of UpdateMessage, UpdateMessageViewedTime and RemoveMessage.
        db.execSQL("CREATE INDEX idx_messages_id ON " + T_MESSAGES + " (MessageID)");
        // One row per contact string; the primary key is what makes the replace in
        // AddOrUpdateLinguistics overwrite rather than add.
        db.execSQL("CREATE TABLE " + T_LINGUISTICS + " (contact TEXT PRIMARY KEY, " +
                "ReceivedCount INTEGER, SentCount INTEGER, ReceivedPercent REAL, SentPercent REAL, " +
                "ReceivedAverageWordLength INTEGER, SentAverageWordLength INTEGER, " +
                "ReceivedAverageResponseTimeInSec INTEGER, SentAverageResponseTimeInSec INTEGER, " +
                "ReceivedSentiment TEXT, SentSentiment TEXT, ReceivedSentimentLevel REAL, SentSentimentLevel REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables must be dropped first because onCreate's CREATE TABLE fails on a table that
        // already exists.
        DropAll(db);
        onCreate(db);
    }

    /**
     * IF EXISTS lets this run on a partial or empty schema without throwing.
     */
    private static void DropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + T_ACCOUNTS);
        db.execSQL("DROP TABLE IF EXISTS " + T_CONVERSATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + T_PARTICIPANTS);
        db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + T_LINGUISTICS);
    }

    /**
     * Wipes every row of every table (used on unlink). The tables stay.
     */
    public void KillAll() {
        // Each delete commits on its own, with no transaction; an exception stops the sequence and
        // leaves the tables after it as they were.
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // A null where clause deletes every row. Children go before parents so no step
                // leaves rows whose parent is already gone.
                db.delete(T_MESSAGES, null, null);
                db.delete(T_PARTICIPANTS, null, null);
                db.delete(T_CONVERSATIONS, null, null);
                db.delete(T_ACCOUNTS, null, null);
                db.delete(T_LINGUISTICS, null, null);
            } catch (Exception e) {
                YappyLogger.e(TAG, "KillAll", e);
            } finally {
                db.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------------------------------

    /**
     * All stored accounts in insertion order, each with its row ID as uniqueRowID.
     */
    public ArrayList<Account> GetAccounts() {
        // Built outside the lock; on an error it is returned with whatever rows were read before
        // the failure.
        ArrayList<Account> ret = new ArrayList<Account>();
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                // Ordering by _id gives insertion order; the column indexes read below follow this
                // projection.
                c = db.query(T_ACCOUNTS, new String[]{"_id", "Identifier", "NickName", "UniqueIdentifier", "IsThisDevice", "AvatarURL"},
                        null, null, null, null, "_id");
                while (c.moveToNext()) {
                    // IsThisDevice is stored as 0 or 1; any non-zero value reads back as true.
                    Account a = new Account(c.getString(1), c.getString(2), c.getString(3), c.getInt(4) != 0, c.getString(5));
                    // The row ID is what UpdateAccount and RemoveAccount need to find this row
                    // again.
                    a.setUniqueRowID(c.getLong(0));
                    ret.add(a);
                }
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetAccounts", e);
            } finally {
                if (c != null) c.close();
                db.close();
            }
        }
        return ret;
    }

    public void AddAccount(Account account) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // On the UNIQUE conflict the insert returns -1 instead of throwing, so the catch
                // does not see it; the new row ID is not returned, and callers use GetAccountID
                // for it.
                db.insert(T_ACCOUNTS, null, AccountValues(account));
            } catch (Exception e) {
                YappyLogger.e(TAG, "AddAccount", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Updates the row whose ID is the account's uniqueRowID.
     */
    public void UpdateAccount(Account account) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // Matches by row ID only; an ID that matches no row updates nothing and reports
                // nothing.
                db.update(T_ACCOUNTS, AccountValues(account), "_id = ?", new String[]{String.valueOf(account.getUniqueRowID())});
            } catch (Exception e) {
                YappyLogger.e(TAG, "UpdateAccount", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Removes the account together with its conversations, their participants and messages.
     */
    public void RemoveAccount(long rowID) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            // The four deletes commit together or not at all.
            db.beginTransaction();
            try {
                String[] args = new String[]{String.valueOf(rowID)};
                // Selects the account's conversation rows by subquery, which is why conversations
                // must be deleted after messages and participants: once they are gone the subquery
                // matches nothing.
                String ofAccount = "conversation_id IN (SELECT _id FROM " + T_CONVERSATIONS + " WHERE account_id = ?)";
                db.delete(T_MESSAGES, ofAccount, args);
                db.delete(T_PARTICIPANTS, ofAccount, args);
                // The same single argument fits all four statements because each has exactly one
                // placeholder.
                db.delete(T_CONVERSATIONS, "account_id = ?", args);
                db.delete(T_ACCOUNTS, "_id = ?", args);
                // Without this call, endTransaction in finally rolls every delete back, which is
                // what happens after an exception.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                YappyLogger.e(TAG, "RemoveAccount", e);
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Row ID of the account with this unique identifier, or -1 when there is none.
     */
    public long GetAccountID(String uniqueIdentifier) {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                // MAX over no rows is NULL, and IFNULL turns that into -1; the UNIQUE column
                // allows at most one match, so MAX just returns that row's ID.
                return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), -1) FROM " + T_ACCOUNTS + " WHERE UniqueIdentifier = ?",
                        new String[]{uniqueIdentifier});
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetAccountID", e);
                return -1;
            } finally {
                db.close();
            }
        }
    }

    private static ContentValues AccountValues(Account account) {
        ContentValues values = new ContentValues();
        values.put("Identifier", account.getIdentifier());
        values.put("NickName", account.getNickName());
        values.put("UniqueIdentifier", account.getUniqueIdentifier());
        // Both null and false become 0, so no null reaches the column.
        values.put("IsThisDevice", Boolean.TRUE.equals(account.getIsThisDevice()) ? 1 : 0);
        values.put("AvatarURL", account.getAvatarURL());
        return values;
    }

    // ---------------------------------------------------------------------------------------
    // Conversations
    // ---------------------------------------------------------------------------------------

    /**
     * The account's conversations, newest last message first, each with its participants and its
     * row ID as uniqueRowID.
     */
    public ArrayList<Conversation> GetConversations(long accountRowID) {
        // false makes ReadConversations build plain Conversation objects.
        return ReadConversations(accountRowID, false);
    }

    /**
     * Same rows as GetConversations, as share-picker entries (none selected).
     */
    public ArrayList<ShareConversation> GetShareConversations(long accountRowID) {
        ArrayList<ShareConversation> ret = new ArrayList<ShareConversation>();
        // The cast holds because with share set to true every element is built as a
        // ShareConversation.
        for (Conversation conv : ReadConversations(accountRowID, true)) {
            ret.add((ShareConversation) conv);
        }
        return ret;
    }

    /**
     * Two queries instead of one per conversation: all participants of the account are loaded and
     * grouped first, then each conversation row picks up its group.
     */
    private ArrayList<Conversation> ReadConversations(long accountRowID, boolean share) {
        ArrayList<Conversation> ret = new ArrayList<Conversation>();
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                String[] args = new String[]{String.valueOf(accountRowID)};
                // Participants of all of the account's conversations, grouped by conversation in
                // array order.
                HashMap<Long, ArrayList<Participant>> parts = new HashMap<Long, ArrayList<Participant>>();
                // The join limits participants to this account's conversations, and the ORDER BY
                // keeps each group in stored Position order.
                c = db.rawQuery("SELECT p.conversation_id, p.Name, p.Avatar, p.PhoneParsed, p.PhoneRaw FROM " + T_PARTICIPANTS +
                        " p JOIN " + T_CONVERSATIONS + " c ON p.conversation_id = c._id WHERE c.account_id = ?" +
                        " ORDER BY p.conversation_id, p.Position", args);
                while (c.moveToNext()) {
                    // getLong is boxed to a Long key; HashMap compares keys by value, so every row
                    // of one conversation lands in the same list.
                    ArrayList<Participant> list = parts.get(c.getLong(0));
                    if (list == null) {
                        list = new ArrayList<Participant>();
                        parts.put(c.getLong(0), list);
                    }
                    Participant p = new Participant();
                    p.setName(c.getString(1));
                    p.setAvatar(c.getString(2));
                    p.setPhoneParsed(c.getString(3));
                    p.setPhoneRaw(c.getString(4));
                    list.add(p);
                }
                // Closed here because c is reassigned next, and finally only closes the last
                // cursor.
                c.close();

                // Newest last message first; LastMessageTime is the stored value, not derived from
                // the messages table.
                c = db.query(T_CONVERSATIONS, new String[]{"_id", "NumScheduled", "LastMessageTime", "NumUnread", "UniqueIdentifier",
                                "HasYappy", "LastViewed", "NumUnreadSMS"},
                        "account_id = ?", args, null, null, "LastMessageTime DESC");
                while (c.moveToNext()) {
                    long rowID = c.getLong(0);
                    ArrayList<Participant> list = parts.get(rowID);
                    // A conversation with no participant rows gets zero-length arrays, not null:
                    // no group means n is 0.
                    int n = list == null ? 0 : list.size();
                    String[] names = new String[n];
                    String[] avatars = new String[n];
                    String[] phonesParsed = new String[n];
                    String[] phonesRaw = new String[n];
                    // All four arrays share index i, so index 0 of each describes the same
                    // participant.
                    for (int i = 0; i < n; i++) {
                        names[i] = list.get(i).getName();
                        avatars[i] = list.get(i).getAvatar();
                        phonesParsed[i] = list.get(i).getPhoneParsed();
                        phonesRaw[i] = list.get(i).getPhoneRaw();
                    }
                    Conversation conv;
                    if (share) {
                        // The constructor takes NumScheduled, LastMessageTime, NumUnread,
                        // UniqueIdentifier and HasYappy first, then the arrays, then LastViewed
                        // and NumUnreadSMS, which is why columns 6 and 7 come last.
                        conv = new ShareConversation(c.getInt(1), c.getLong(2), c.getInt(3), c.getString(4), c.getInt(5) != 0,
                                avatars, names, phonesParsed, phonesRaw, c.getLong(6), c.getInt(7));
                    } else {
                        conv = new Conversation(c.getInt(1), c.getLong(2), c.getInt(3), c.getString(4), c.getInt(5) != 0,
                                avatars, names, phonesParsed, phonesRaw, c.getLong(6), c.getInt(7));
                    }
                    conv.setUniqueRowID(rowID);
                    ret.add(conv);
                }
            } catch (Exception e) {
                // Logged under the GetConversations name for share reads too; the list built so
                // far is still returned.
                YappyLogger.e(TAG, "GetConversations", e);
            } finally {
                if (c != null) c.close();
                db.close();
            }
        }
        return ret;
    }

    /**
     * Stores the conversation under the account and returns its new row ID (-1 on failure).
     */
    public long AddConversation(Conversation conversation, long accountRowID) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            // The conversation row and its participants land together or not at all.
            db.beginTransaction();
            try {
                ContentValues values = ConversationValues(conversation);
                values.put("account_id", accountRowID);
                long rowID = db.insert(T_CONVERSATIONS, null, values);
                // insert returns -1 on failure; participants are then skipped, but the transaction
                // is still committed and -1 returned.
                if (rowID != -1) {
                    // Uses the new row ID as the participants' conversation_id.
                    InsertParticipants(db, rowID, conversation.getParticipants());
                }
                db.setTransactionSuccessful();
                return rowID;
            } catch (Exception e) {
                YappyLogger.e(TAG, "AddConversation", e);
                return -1;
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Updates the counters and times of the row whose ID is the conversation's uniqueRowID. The
     * participants are replaced only when the conversation carries them.
     */
    public void UpdateConversation(Conversation conversation) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String[] args = new String[]{String.valueOf(conversation.getUniqueRowID())};
                // Returns the number of rows changed; 0 means the row ID matched no conversation.
                int rows = db.update(T_CONVERSATIONS, ConversationValues(conversation), "_id = ?", args);
                // A null participant array keeps the stored ones; an empty array deletes them all
                // and inserts none.
                if (rows > 0 && conversation.getParticipants() != null) {
                    // Old rows are removed first so positions restart at 0 and no stale
                    // participant remains.
                    db.delete(T_PARTICIPANTS, "conversation_id = ?", args);
                    InsertParticipants(db, conversation.getUniqueRowID(), conversation.getParticipants());
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                YappyLogger.e(TAG, "UpdateConversation", e);
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    public void RemoveConversation(Conversation conversation, long accountRowID) {
        // Matches by identifier and account, not by the conversation's row ID.
        RemoveConversation(conversation.getUniqueIdentifier(), accountRowID);
    }

    /**
     * Removes the account's conversation with this identifier, with its participants and messages.
     */
    public void RemoveConversation(String uniqueIdentifier, long accountRowID) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Argument order follows the placeholders, account first; all three statements use
                // the same two placeholders in the same order, so one array serves them all.
                String[] args = new String[]{String.valueOf(accountRowID), uniqueIdentifier};
                String match = "account_id = ? AND UniqueIdentifier = ?";
                // The subquery finds the conversation rows, so the conversations are deleted last,
                // after the rows that depend on them.
                String ofConversation = "conversation_id IN (SELECT _id FROM " + T_CONVERSATIONS + " WHERE " + match + ")";
                db.delete(T_MESSAGES, ofConversation, args);
                db.delete(T_PARTICIPANTS, ofConversation, args);
                db.delete(T_CONVERSATIONS, match, args);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                YappyLogger.e(TAG, "RemoveConversation", e);
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Whether the account with this unique identifier (not row ID) has the conversation.
     */
    public boolean conversationExists(String accountUniqueIdentifier, String convUniqueIdentifier) {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                // Joins through accounts because the caller passes the account's UniqueIdentifier,
                // not its row ID; any count above 0 gives true.
                return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + T_CONVERSATIONS + " c JOIN " + T_ACCOUNTS +
                                " a ON c.account_id = a._id WHERE a.UniqueIdentifier = ? AND c.UniqueIdentifier = ?",
                        new String[]{accountUniqueIdentifier, convUniqueIdentifier}) > 0;
            } catch (Exception e) {
                YappyLogger.e(TAG, "conversationExists", e);
                return false;
            } finally {
                db.close();
            }
        }
    }

    /**
     * The conversation's last message time as stored on its row, or -1 when the row is missing.
     */
    public long GetLastMessageDateFromConversation(long convRowID) {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                // At most one row matches _id, so MAX only serves IFNULL: a missing row, or one
                // with a NULL time, gives -1.
                return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(LastMessageTime), -1) FROM " + T_CONVERSATIONS + " WHERE _id = ?",
                        new String[]{String.valueOf(convRowID)});
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetLastMessageDateFromConversation", e);
                return -1;
            } finally {
                db.close();
            }
        }
    }

    /**
     * account_id is left out, so AddConversation adds it and UpdateConversation never moves a
     * conversation to another account.
     */
    private static ContentValues ConversationValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("UniqueIdentifier", conversation.getUniqueIdentifier());
        values.put("NumScheduled", conversation.getNumberScheduled());
        values.put("LastMessageTime", conversation.getLastMessageTime());
        values.put("NumUnread", conversation.getNumberUnread());
        values.put("NumUnreadSMS", conversation.getNumberUnreadSMS());
        values.put("HasYappy", conversation.getHasYappy() ? 1 : 0);
        values.put("LastViewed", conversation.getLastViewed());
        return values;
    }

    /**
     * Takes the caller's open database and no lock, so it runs inside the caller's transaction and
     * lock.
     */
    private static void InsertParticipants(SQLiteDatabase db, long convRowID, Participant[] participants) {
        if (participants == null) {
            return;
        }
        for (int i = 0; i < participants.length; i++) {
            ContentValues values = new ContentValues();
            values.put("conversation_id", convRowID);
            // Position is the array index, for example 0 and 1 for two participants;
            // ReadConversations sorts by it to rebuild the same order.
            values.put("Position", i);
            values.put("Name", participants[i].getName());
            values.put("Avatar", participants[i].getAvatar());
            values.put("PhoneParsed", participants[i].getPhoneParsed());
            values.put("PhoneRaw", participants[i].getPhoneRaw());
            // The insert result is not checked; a failed participant row is simply missing.
            db.insert(T_PARTICIPANTS, null, values);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------------------------

    private static final String[] MESSAGE_COLUMNS = new String[]{"FromMe", "Text", "Time", "State", "MessageID", "ContactNum",
            "YapMessage", "NumAttachments", "IsMMS", "WebID", "ViewedTime", "IsQueue", "QueueAttachmentURI"};

    /**
     * Stores the message in the conversation, including its queue flag and attachment URI.
     */
    public void AddMessage(long conversationRowID, Message message) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = MessageValues(message);
                // conversation_id is added here because MessageValues leaves it out.
                values.put("conversation_id", conversationRowID);
                db.insert(T_MESSAGES, null, values);
            } catch (Exception e) {
                YappyLogger.e(TAG, "AddMessage", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Rewrites the stored copy (matched by MessageID) with the message's current values.
     */
    public void UpdateMessage(Message message) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // Rewrites every row with this MessageID; conversation_id is not in the values, so
                // rows stay in their conversations.
                db.update(T_MESSAGES, MessageValues(message), "MessageID = ?", new String[]{String.valueOf(message.getMessageID())});
            } catch (Exception e) {
                YappyLogger.e(TAG, "UpdateMessage", e);
            } finally {
                db.close();
            }
        }
    }

    public void UpdateMessageViewedTime(int messageID, long viewedTime) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("ViewedTime", viewedTime);
                // Only ViewedTime changes; all other columns keep their stored values.
                db.update(T_MESSAGES, values, "MessageID = ?", new String[]{String.valueOf(messageID)});
            } catch (Exception e) {
                YappyLogger.e(TAG, "UpdateMessageViewedTime", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Removes the stored copy, matched by MessageID.
     */
    public void RemoveMessage(Message message) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // Deletes every row carrying this MessageID, whatever its conversation.
                db.delete(T_MESSAGES, "MessageID = ?", new String[]{String.valueOf(message.getMessageID())});
            } catch (Exception e) {
                YappyLogger.e(TAG, "RemoveMessage", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * The newest `limit` messages of the conversation that are older than olderThan (-1 for no
     * bound), returned oldest first.
     */
    public ArrayList<Message> GetMessages(long convRowID, int limit, long olderThan) {
        ArrayList<Message> ret = new ArrayList<Message>();
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                String where = "conversation_id = ?";
                String[] args;
                // Any negative value means no bound, but 0 is a real bound: olderThan = 0 returns
                // only rows with Time below 0.
                if (olderThan > -1) {
                    where += " AND Time < ?";
                    args = new String[]{String.valueOf(convRowID), String.valueOf(olderThan)};
                } else {
                    args = new String[]{String.valueOf(convRowID)};
                }
                // Newest first, with _id as tie-break, cut to limit rows. For example, with 50
                // messages and limit 20 the newest 20 are read; the next page passes the oldest
                // returned Time, and the strict < then skips other rows with that same Time.
                c = db.query(T_MESSAGES, MESSAGE_COLUMNS, where, args, null, null, "Time DESC, _id DESC", String.valueOf(limit));
                while (c.moveToNext()) {
                    // IsQueue is not filtered, so queued outbox rows appear alongside synced ones.
                    ret.add(ReadMessage(c, false));
                }
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetMessages", e);
            } finally {
                if (c != null) c.close();
                db.close();
            }
        }
        // Turns the newest-first read into oldest first. It runs after the lock is released, on
        // the local list only.
        Collections.reverse(ret);
        return ret;
    }

    /**
     * Newest time among the conversation's synced (not queued) messages, or -1 when it has none.
     */
    public long GetLastMessageDate(long convRowID) {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                // The string "0" is compared as a number because the IsQueue column has INTEGER
                // affinity; queued rows are left out of the maximum.
                return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(Time), -1) FROM " + T_MESSAGES +
                        " WHERE conversation_id = ? AND IsQueue = ?", new String[]{String.valueOf(convRowID), "0"});
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetLastMessageDate", e);
                return -1;
            } finally {
                db.close();
            }
        }
    }

    /**
     * The outbox: queued messages that have not failed (State 2), oldest first. Each carries the
     * account's and conversation's identifiers for the send, and "" when it has no attachment.
     */
    public ArrayList<QueueMessage> GetQueuedMessages() {
        ArrayList<QueueMessage> ret = new ArrayList<QueueMessage>();
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                // Builds "m.FromMe, m.Text, ..., " with a trailing comma and space, so the two
                // identifier columns follow directly in the SELECT.
                StringBuilder cols = new StringBuilder();
                for (String col : MESSAGE_COLUMNS) {
                    cols.append("m.").append(col).append(", ");
                }
                // Picks queued rows whose State is not 2 and joins up to the account; ordering by
                // _id gives insertion order.
                c = db.rawQuery("SELECT " + cols + "a.UniqueIdentifier, c.UniqueIdentifier FROM " + T_MESSAGES + " m JOIN " +
                        T_CONVERSATIONS + " c ON m.conversation_id = c._id JOIN " + T_ACCOUNTS + " a ON c.account_id = a._id" +
                        " WHERE m.IsQueue = ? AND m.State != ? ORDER BY m._id", new String[]{"1", "2"});
                // The account and conversation identifiers sit right after MESSAGE_COLUMNS; with
                // 13 message columns they are at indexes 13 and 14.
                int deviceCol = MESSAGE_COLUMNS.length;
                while (c.moveToNext()) {
                    // The cast holds because with queue set to true ReadMessage builds a
                    // QueueMessage.
                    QueueMessage msg = (QueueMessage) ReadMessage(c, true);
                    // A missing attachment URI becomes "", so readers of the outbox never see null
                    // here.
                    if (msg.getQueueAttachmentURI() == null) {
                        msg.setQueueAttachmentURI("");
                    }
                    // The account's identifier becomes the device identifier, and the
                    // conversation's identifier the contact identifier.
                    msg.setDeviceIdentifier(c.getString(deviceCol));
                    msg.setContactIdentifier(c.getString(deviceCol + 1));
                    ret.add(msg);
                }
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetQueuedMessages", e);
            } finally {
                if (c != null) c.close();
                db.close();
            }
        }
        return ret;
    }

    /**
     * Builds a message from a row whose first columns are MESSAGE_COLUMNS in order.
     */
    private static Message ReadMessage(Cursor c, boolean queue) {
        // Read once so the same value can go to the constructor and then be set again unchanged.
        String text = c.getString(1);
        Message m;
        if (queue) {
            m = new QueueMessage(c.getInt(0) != 0, text, c.getLong(2), c.getInt(3), c.getInt(4), c.getInt(5),
                    c.getInt(6) != 0, c.getInt(7), c.getInt(8) != 0, c.getString(9), c.getLong(10));
        } else {
            m = new Message(c.getInt(0) != 0, text, c.getLong(2), c.getInt(3), c.getInt(4), c.getInt(5),
                    c.getInt(6) != 0, c.getInt(7), c.getInt(8) != 0, c.getString(9), c.getLong(10));
        }
        // The constructor treats the text as HTML; the stored text is already plain.
        m.setText(text);
        // IsQueue and QueueAttachmentURI are not constructor arguments, so they are set after
        // construction from columns 11 and 12.
        m.setIsQueue(c.getInt(11) != 0);
        m.setQueueAttachmentURI(c.getString(12));
        return m;
    }

    /**
     * No conversation_id here, so the same values serve both insert, where AddMessage adds it, and
     * update, which keeps it.
     */
    private static ContentValues MessageValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("MessageID", message.getMessageID());
        // Boolean.TRUE.equals makes a null flag store as 0, the same as false.
        values.put("FromMe", Boolean.TRUE.equals(message.getFromMe()) ? 1 : 0);
        values.put("Text", message.getText());
        values.put("Time", message.getTime());
        values.put("State", message.getState());
        values.put("ContactNum", message.getContactNum());
        values.put("YapMessage", Boolean.TRUE.equals(message.getYapMessage()) ? 1 : 0);
        values.put("NumAttachments", message.getNumAttachments());
        values.put("IsMMS", Boolean.TRUE.equals(message.getIsMMS()) ? 1 : 0);
        values.put("WebID", message.getWebID());
        values.put("ViewedTime", message.getViewedTime());
        values.put("IsQueue", Boolean.TRUE.equals(message.getIsQueue()) ? 1 : 0);
        values.put("QueueAttachmentURI", message.getQueueAttachmentURI());
        return values;
    }

    // ---------------------------------------------------------------------------------------
    // Linguistics
    // ---------------------------------------------------------------------------------------

    /**
     * The stored stats for the contact, or null when there are none.
     */
    public Linguistics GetLinguistics(String contact) {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                // The getters below read by position, so their indexes follow this column order.
                c = db.query(T_LINGUISTICS, new String[]{"ReceivedCount", "SentCount", "ReceivedPercent", "SentPercent",
                                "ReceivedAverageWordLength", "SentAverageWordLength", "ReceivedAverageResponseTimeInSec",
                                "SentAverageResponseTimeInSec", "ReceivedSentiment", "SentSentiment", "ReceivedSentimentLevel",
                                "SentSentimentLevel"},
                        "contact = ?", new String[]{contact}, null, null, null);
                // The primary key allows at most one row; when there is none, control falls
                // through to the null return.
                if (c.moveToFirst()) {
                    // Returning from inside try still runs finally, so the cursor and database are
                    // closed first.
                    return new Linguistics(c.getInt(0), c.getInt(1), c.getDouble(2), c.getDouble(3), c.getLong(4), c.getLong(5),
                            c.getInt(6), c.getInt(7), c.getString(8), c.getString(9), c.getDouble(10), c.getDouble(11));
                }
            } catch (Exception e) {
                YappyLogger.e(TAG, "GetLinguistics", e);
            } finally {
                if (c != null) c.close();
                db.close();
            }
        }
        // Reached when the contact has no row or the query failed.
        return null;
    }

    public void AddOrUpdateLinguistics(String contact, Linguistics linguistics) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("contact", contact);
                values.put("ReceivedCount", linguistics.ReceivedCount);
                values.put("SentCount", linguistics.SentCount);
                values.put("ReceivedPercent", linguistics.ReceivedPercent);
                values.put("SentPercent", linguistics.SentPercent);
                values.put("ReceivedAverageWordLength", linguistics.ReceivedAverageWordLength);
                values.put("SentAverageWordLength", linguistics.SentAverageWordLength);
                values.put("ReceivedAverageResponseTimeInSec", linguistics.ReceivedAverageResponseTimeInSec);
                values.put("SentAverageResponseTimeInSec", linguistics.SentAverageResponseTimeInSec);
                values.put("ReceivedSentiment", linguistics.ReceivedSentiment);
                values.put("SentSentiment", linguistics.SentSentiment);
                values.put("ReceivedSentimentLevel", linguistics.ReceivedSentimentLevel);
                values.put("SentSentimentLevel", linguistics.SentSentimentLevel);
                // CONFLICT_REPLACE deletes the existing row for this contact and inserts the new
                // one, so every column is overwritten and nothing is merged.
                db.insertWithOnConflict(T_LINGUISTICS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                YappyLogger.e(TAG, "AddOrUpdateLinguistics", e);
            } finally {
                db.close();
            }
        }
    }
}
