/*
 * Stand-in for the device's conversation index (authority "mms-sms", the platform's
 * MmsSmsProvider): in-memory threads and canonical addresses. content://mms-sms/threadID?recipient=
 * a&recipient=b finds or makes the thread of those addresses (what Telephony.Threads
 * .getOrCreateThreadId asks, and SmsStore on an insert); content://mms-sms/conversations (with or
 * without ?simple=true) lists the threads (_id, date, recipient_ids: canonical-address ids joined
 * by spaces); content://mms-sms/canonical-addresses lists the addresses (_id, address).
 */
package com.midador.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MmsSmsStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        switch (path) {
            case "threadID":
                MatrixCursor thread = new MatrixCursor(new String[]{"_id"});
                thread.addRow(new Object[]{threadOf(uri.getQueryParameters("recipient"))});
                return thread;
            case "conversations":
                // The simple=true parameter is ignored here, so both forms read the threads table;
                // the platform's plain conversations uri instead gives each thread's latest
                // message.
                return db.query("threads", projection, selection, args, null, null, sortOrder == null ? "date DESC" : sortOrder);
            case "canonical-addresses":
                return db.query("canonical_addresses", projection, selection, args, null, null, sortOrder);
            default:
                return null;
        }
    }

    /** The thread of exactly these addresses, made on first use like the platform's. */
    private long threadOf(List<String> recipients) {
        List<Long> ids = new ArrayList<>();
        for (String address : recipients) {
            long id;
            // Addresses match here only by exact text, while the platform compares phone numbers
            // loosely, so two spellings of one number get two canonical ids and two threads.
            try (Cursor c = db.query("canonical_addresses", new String[]{"_id"}, "address = ?", new String[]{address}, null, null, null)) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues row = new ContentValues();
                    row.put("address", address);
                    id = db.insert("canonical_addresses", null, row);
                }
            }
            if (!ids.contains(id)) ids.add(id);
        }
        Collections.sort(ids);
        StringBuilder recipientIds = new StringBuilder();
        for (Long id : ids) recipientIds.append(recipientIds.length() == 0 ? "" : " ").append(id);
        try (Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{recipientIds.toString()}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put("recipient_ids", recipientIds.toString());
        row.put("date", System.currentTimeMillis());
        return db.insert("threads", null, row);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
