/*
 * Keeps one row per contact in a SQLite table holding four values: the latest read time seen on
 * the server, the latest read time on the phone, the phone's last message ID and the ID last sent
 * to the server. Writers first read the current row and compare times, then rebuild the row with
 * INSERT OR REPLACE, carrying over untouched columns through the KEEP_ subqueries.
 * GetContactsThatNeedSync selects rows where the phone is ahead of what the server knows, and
 * getLastReadOnServer reads the server side back. Each method that opens the database does so
 * under the shared sync lock, so these calls run one at a time across threads.
 */
package com.midador.endlessjabber;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.midador.endlessjabber.dto.ReadStatus;
import com.midador.endlessjabber.library.YappyLogger;

import java.util.ArrayList;

import com.github.signalr4j.client.SimpleEntry;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lock shared by every data method, so a read-compare-write in one thread can't interleave
     * with another's. It is static, so it holds across DatabaseHelper instances.
     */
    static final Object sync = new Object();
    static final String dbName = "EndlessJabber";
    static final String TAG = "DatabaseHelper";

    // INSERT OR REPLACE rebuilds the contact's row and sets every column it does not list to NULL,
    // so a column that a statement leaves alone is listed with one of these, which reads the old
    // row's value (NULL when there is no row). The contact is bound as ?1.
    static final String KEEP_SERVER = "(SELECT lastMessageOnServer FROM Messages WHERE contact = ?1)";
    static final String KEEP_PHONE = "(SELECT lastMessageOnPhone FROM Messages WHERE contact = ?1)";
    static final String KEEP_PHONE_ID = "(SELECT lastMessageOnPhoneID FROM Messages WHERE contact = ?1)";
    static final String KEEP_SENT_ID = "(SELECT lastMessageIDSentToServer FROM Messages WHERE contact = ?1)";

    public DatabaseHelper(Context context) {

        // Schema version 4. Raising it runs onUpgrade, which drops and recreates the table and so
        // loses every stored read status.
        super(context, dbName, null, 4);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // contact is the primary key, which is what lets INSERT OR REPLACE find and replace a
        // contact's existing row. Times and IDs are nullable, and a NULL ID means nothing has been
        // recorded yet, which the sync query treats as its own case.
        String CREATE_TABLE = "CREATE TABLE Messages (contact VARCHAR(255) NOT " +
                "NULL PRIMARY KEY, lastMessageOnServer INTEGER (8), lastMessageOnPhone INTEGER (8), "
                +
                "lastMessageOnPhoneID INTEGER (8), lastMessageIDSentToServer INTEGER (8))";


        db.execSQL(CREATE_TABLE);

        String CREATE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS  idx_contactName ON Messages (contact);";

        db.execSQL(CREATE_INDEX);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change discards all rows rather than migrating them.
        String DROP_TABLE = "DROP TABLE IF EXISTS Messages";
        sqLiteDatabase.execSQL(DROP_TABLE);

        onCreate(sqLiteDatabase);
    }

    /**
     * Deletes every contact's row but keeps the table and its index.
     */
    public void dropReadStatuses() {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            String DB_QUERY = "delete from Messages";

            db.execSQL(DB_QUERY);
            db.close();
        }
    }

    /**
     * Records server read times for a batch inside one transaction. If any row throws, the
     * exception is logged, the transaction is not marked successful, and the whole batch is rolled
     * back. The server time is overwritten whether or not it is older than the stored one.
     */
    public void updateReadStatusesFromServer(ReadStatus[] value) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();
            try {
                // INSERT OR REPLACE keys on contact, so a contact seen again gets a new row; its
                // phone time and message IDs are carried over from the old row.
                SQLiteStatement pStatement = db.compileStatement(
                        "INSERT OR REPLACE INTO Messages (contact, lastMessageOnServer, lastMessageOnPhone, lastMessageOnPhoneID, lastMessageIDSentToServer) values" +
                                " (?1,?2," + KEEP_PHONE + "," + KEEP_PHONE_ID + "," + KEEP_SENT_ID + ")");

                for (ReadStatus aValue : value) {
                    pStatement.bindString(1, aValue.getContact());
                    pStatement.bindLong(2, aValue.getTime());
                    pStatement.execute();
                    // Clears ?1 and ?2 before the next contact is bound.
                    pStatement.clearBindings();
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                YappyLogger.e(TAG, "updateReadStatusesFromServer", e);
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns contacts whose phone reads are ahead of the server, each as ReadStatus(phone time,
     * contact, phone message ID). It returns null when no row matches or the query throws, and
     * never an empty list.
     */
    public ArrayList<ReadStatus> GetContactsThatNeedSync() {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c;
            try {

                // A row matches in three cases. First, an ID was sent before and the phone's
                // message ID has moved past it. Second, nothing was ever sent and the phone time
                // exceeds the server time by more than 5000: phone 20000 against server 14000
                // matches, against 16000 it does not. Third, the phone time is later than the
                // server time and the phone ID exceeds the sent ID. A comparison with NULL is
                // never true in SQL, so a NULL in a compared column fails that case.
                String DB_QUERY = "SELECT contact, lastMessageOnPhone, lastMessageOnPhoneID from " +
                        "Messages where (lastMessageIDSentToServer is not null and " +
                        "(lastMessageOnPhoneID > lastMessageIDSentToServer)) or " +
                        "((lastMessageOnPhone-5000) > lastMessageOnServer and lastMessageIDSentToServer " +
                        "is null) or (lastMessageOnPhone > lastMessageOnServer and lastMessageOnPhoneID" +
                        " > lastMessageIDSentToServer)";
                c = db.rawQuery(DB_QUERY, null);

                int rowCount = c.getCount();

                if (rowCount == 0) {
                    c.close();
                    return null;
                }

                ArrayList<ReadStatus> returnData = new ArrayList<ReadStatus>();
                while (c.moveToNext()) {
                    // The cursor columns come as contact, time, ID, but the constructor takes time
                    // first, then contact, then ID.
                    returnData.add(new ReadStatus(c.getLong(1), c.getString(0), c.getInt(2)));
                }
                c.close();
                return returnData;

            } catch (Exception e) {
                YappyLogger.e(TAG, "GetContactsThatNeedSync", e);
            } finally {
                db.close();
            }

        }
        return null;
    }

    /**
     * Returns the stored server time and last sent ID for one contact, or null when the contact
     * has no row.
     */
    public SimpleEntry<Long, Integer> getLastReadOnServer(String contact) {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery("SELECT lastMessageOnServer,lastMessageIDSentToServer from " +
                    "Messages where contact =?", new String[]{contact});

            int rowCount = c.getCount();

            if (rowCount == 0) {
                c.close();
                db.close();
                return null;
            }

            c.moveToFirst();

            int columns = c.getColumnCount();
            if (columns == 0) {
                c.close();
                db.close();
                return null;
            }

            SimpleEntry<Long, Integer> returnData =
                    new SimpleEntry<Long, Integer>(c.getLong(0), c.getInt(1));
            c.close();
            db.close();
            return returnData;
        }
    }

    public void updateLastRead(String contact, long time) {
        updateLastRead(contact, time, -1, -1);
    }

    /**
     * A msgID of -1 means no IDs were given, so only the times change and the stored IDs are kept.
     * The row is left alone when both stored times already reach time; otherwise each time column
     * that is behind is set to time. For example, stored server 100 and phone 300 with time 200
     * take the serverTime branch and leave the phone time at 300.
     */
    public void updateLastRead(String contact, long time, int msgID, int serverID) {
        // -1 stands for a missing row, so any time of 0 or more counts as newer.
        long serverTime = -1;
        long phoneTime = -1;
        Boolean noMessageID = (msgID == -1);

        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery("SELECT lastMessageOnServer, lastMessageOnPhone from Messages " +
                    "where contact = ?", new String[]{contact});

            int rowCount = c.getCount();
            if (rowCount > 0) {
                c.moveToFirst();
                int columns = c.getColumnCount();
                if (columns > 0) {
                    serverTime = c.getLong(0);
                    phoneTime = c.getLong(1);
                }
            }

            c.close();

            if (serverTime >= time && phoneTime >= time) {
                //No change needed
            } else {
                // Reassigning db switches to a writable handle for the transaction. A failure is
                // logged and the transaction ends without commit, so no partial write stays.
                db = getWritableDatabase();

                db.beginTransaction();
                try {
                    // Both sides are behind, so both time columns are set to the new time. The IDs
                    // are written as well when they are given, else kept.
                    if (serverTime < time && phoneTime < time) {
                        if (noMessageID) {
                            SQLiteStatement pStatement = db.compileStatement(
                                    "INSERT OR REPLACE INTO Messages (contact, lastMessageOnServer, lastMessageOnPhone, lastMessageOnPhoneID, lastMessageIDSentToServer)" +
                                            " values (?1,?2,?3," + KEEP_PHONE_ID + "," + KEEP_SENT_ID + ")");

                            pStatement.bindString(1, contact);
                            pStatement.bindLong(2, time);
                            pStatement.bindLong(3, time);
                            pStatement.executeInsert();

                        } else {
                            // All five columns are bound here, so no KEEP_ subquery is needed.
                            SQLiteStatement pStatement = db.compileStatement(
                                    "INSERT OR REPLACE INTO Messages (contact, lastMessageOnServer, lastMessageOnPhone, lastMessageOnPhoneID, lastMessageIDSentToServer" +
                                            ") values (?,?,?,?,?)");

                            pStatement.bindString(1, contact);
                            pStatement.bindLong(2, time);
                            pStatement.bindLong(3, time);
                            pStatement.bindLong(4, msgID);
                            pStatement.bindLong(5, serverID);
                            pStatement.executeInsert();
                        }
                    } else if (serverTime < time) {
                        if (noMessageID) {
                            SQLiteStatement pStatement = db.compileStatement(
                                    "INSERT OR REPLACE INTO Messages (contact, lastMessageOnServer, lastMessageOnPhone, lastMessageOnPhoneID, lastMessageIDSentToServer)" +
                                            " values (?1,?2," + KEEP_PHONE + "," + KEEP_PHONE_ID + "," + KEEP_SENT_ID + ")");

                            pStatement.bindString(1, contact);
                            pStatement.bindLong(2, time);
                            pStatement.executeInsert();
                        } else {
                            // Only the server time and the IDs change; the phone time is read from
                            // the old row.
                            SQLiteStatement pStatement = db.compileStatement(
                                    "INSERT OR REPLACE INTO Messages (contact, lastMessageOnServer, lastMessageOnPhoneID, lastMessageIDSentToServer, lastMessageOnPhone" +
                                            ") values (?1,?2,?3,?4," + KEEP_PHONE + ")");

                            pStatement.bindString(1, contact);
                            pStatement.bindLong(2, time);
                            pStatement.bindLong(3, msgID);
                            pStatement.bindLong(4, serverID);
                            pStatement.executeInsert();
                        }
                    } else if (phoneTime < time) {
                        if (noMessageID) {
                            SQLiteStatement pStatement = db.compileStatement(
                                    "INSERT OR REPLACE INTO Messages (contact, lastMessageOnPhone, lastMessageOnServer, lastMessageOnPhoneID, lastMessageIDSentToServer)" +
                                            " values (?1,?2," + KEEP_SERVER + "," + KEEP_PHONE_ID + "," + KEEP_SENT_ID + ")");
                            pStatement.bindString(1, contact);
                            pStatement.bindLong(2, time);
                            pStatement.executeInsert();
                        } else {
                            // Only the phone time and the IDs change; the server time is read from
                            // the old row.
                            SQLiteStatement pStatement = db.compileStatement(
                                    "INSERT OR REPLACE INTO Messages (contact, lastMessageOnPhone, lastMessageOnPhoneID, lastMessageIDSentToServer, lastMessageOnServer" +
                                            ") values (?1,?2,?3,?4," + KEEP_SERVER + ")");
                            pStatement.bindString(1, contact);
                            pStatement.bindLong(2, time);
                            pStatement.bindLong(3, msgID);
                            pStatement.bindLong(4, serverID);
                            pStatement.executeInsert();
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    YappyLogger.e(TAG, "updateLastRead", e);

                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Moves the phone's read time forward only, so an older or equal time is ignored. A null
     * contact returns at once because it can't be bound as the key.
     */
    public void updatePhoneLastRead(String contact, long time, int msgID) {
        if (contact == null) {
            return;
        }

        long serverTime = -1, phoneTime = -1;
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c;

            c = db.rawQuery("SELECT lastMessageOnPhone, lastMessageOnServer from Messages " +
                    "where contact = ?", new String[]{contact});

            int rowCount = c.getCount();
            if (rowCount > 0) {
                c.moveToFirst();
                int columns = c.getColumnCount();
                if (columns > 0) {
                    phoneTime = c.getLong(0);
                    serverTime = c.getLong(1);
                }
            }

            c.close();

            if (phoneTime < time) {
                db = getWritableDatabase();

                db.beginTransaction();
                try {
                    // The server time read above is written back, or -1 when the contact had no
                    // row. lastMessageIDSentToServer is not listed, so INSERT OR REPLACE leaves it
                    // NULL, which puts the row in the never-sent case of GetContactsThatNeedSync.
                    SQLiteStatement pStatement = db.compileStatement(
                            "INSERT OR REPLACE INTO Messages (contact, lastMessageOnPhone, lastMessageOnServer, " +
                                    "lastMessageOnPhoneID) values (?,?,?,?)");

                    pStatement.bindString(1, contact);
                    pStatement.bindLong(2, time);
                    pStatement.bindLong(3, serverTime);
                    pStatement.bindLong(4, msgID);
                    pStatement.execute();
                    pStatement.clearBindings();

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    YappyLogger.e(TAG, "updatePhoneLastRead", e);
                } finally {
                    db.endTransaction();
                }
            }

            // Closes whichever handle db last held, readable or writable.
            db.close();
        }
    }
}
