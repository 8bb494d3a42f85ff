/*
 * Stand-in for the device's SMS store (authority "sms"): an in-memory table with the columns of
 * Telephony.Sms, holding what the caller (a test, the start) puts in. content://sms lists every
 * box; content://sms/inbox, /sent, /draft, /outbox, /failed, /queued one box; content://sms/<id>
 * one row. Changes are announced on content://sms/... like the platform's provider. As there, rows
 * come newest first unless the query says otherwise, and a row put in without a thread_id joins
 * its address's thread (content://mms-sms/threadID, MmsSmsStore).
 */
package com.midador.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Arrays;
import java.util.List;

public class SmsStore extends ContentProvider {
    static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
        return true;
    }

    /** The rows' condition for this uri: a box, a row id, or all. */
    private String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String own = null;
        if (!path.isEmpty()) {
            int box = BOXES.indexOf(path.get(0));
            own = box > 0 ? "type = " + box : "_id = " + ContentUris.parseId(uri);
        }
        return DatabaseUtils.concatenateWhere(own, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("sms", projection, where(uri, selection), args, null, null, sortOrder == null ? "date DESC" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        List<String> path = uri.getPathSegments();
        int box = path.isEmpty() ? -1 : BOXES.indexOf(path.get(0));
        if (box > 0 && !row.containsKey("type")) row.put("type", box);
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
        if (!row.containsKey("thread_id") && row.getAsString("address") != null)
            row.put("thread_id", Telephony.Threads.getOrCreateThreadId(getContext(), row.getAsString("address")));
        long id = db.insert("sms", null, row);
        changed();
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("sms", values, where(uri, selection), args);
        if (n > 0) changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("sms", where(uri, selection), args);
        if (n > 0) changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
    }
}
