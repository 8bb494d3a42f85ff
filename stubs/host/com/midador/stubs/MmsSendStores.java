/*
 * Stand-ins for the device's MMS store (authority "mms") and its thread index (authority
 * "mms-sms"), as far as sending needs them: the SMS/MMS library writes an outgoing MMS there
 * (message row, parts with their files, addresses) and asks for the thread of its recipients; the
 * app finds a conversation by its numbers and marks or deletes its messages. In memory, holding
 * what the library, the app or the caller puts in; no canned rows.
 *   content://mms[/inbox|sent|drafts|outbox][/<id>], content://mms/<id>: messages (msg_box 1-4)
 *   content://mms/<id>/part, content://mms/part[/<id>]: parts; a part's data is a file (openFile)
 *   content://mms/<id>/addr: addresses
 *   content://mms-sms/threadID?recipient=..: the thread of these numbers, made on first use
 *   content://mms-sms/conversations, content://mms-sms/canonical-addresses: threads and numbers
 * Columns a writer adds beyond the given ones are created on first use.
 */
package com.midador.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;

public class MmsSendStores {

    /** Registers both stores under their authorities. */
    public static void register() {
        Robolectric.setupContentProvider(Mms.class, "mms");
        Robolectric.setupContentProvider(Threads.class, "mms-sms");
    }

    /** Adds the columns a writer uses that the table does not have yet. */
    static void addColumns(SQLiteDatabase db, String table, ContentValues values) {
        Set<String> have = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) have.add(c.getString(1));
        }
        for (String key : values.keySet()) {
            if (!have.contains(key)) db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
        }
    }

    public static class Mms extends ContentProvider {
        static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                    + " m_type INTEGER, sub TEXT, ct_t TEXT, text_only INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                    + " ct TEXT, name TEXT, cid TEXT, cl TEXT, text TEXT, _data TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
                    + " type INTEGER, charset INTEGER)");
            return true;
        }

        /** The table and the condition of a uri. */
        private String[] target(Uri uri, String selection) {
            List<String> p = uri.getPathSegments();
            if (p.isEmpty()) return new String[] {"pdu", selection};
            if (p.get(0).equals("part")) {
                return new String[] {"part", DatabaseUtils.concatenateWhere(p.size() > 1 ? "_id = " + Long.parseLong(p.get(1)) : null, selection)};
            }
            int box = BOXES.indexOf(p.get(0));
            if (box > 0) {
                String own = "msg_box = " + box + (p.size() > 1 ? " AND _id = " + Long.parseLong(p.get(1)) : "");
                return new String[] {"pdu", DatabaseUtils.concatenateWhere(own, selection)};
            }
            if (!p.get(0).matches("\\d+")) return null;
            long id = Long.parseLong(p.get(0));
            if (p.size() == 1) return new String[] {"pdu", DatabaseUtils.concatenateWhere("_id = " + id, selection)};
            if (p.get(1).equals("part")) return new String[] {"part", DatabaseUtils.concatenateWhere("mid = " + id, selection)};
            if (p.get(1).equals("addr")) return new String[] {"addr", DatabaseUtils.concatenateWhere("msg_id = " + id, selection)};
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] t = target(uri, selection);
            return t == null ? null : db.query(t[0], projection, t[1], args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String[] t = target(uri, null);
            if (t == null) return null;
            ContentValues row = new ContentValues(values);
            List<String> p = uri.getPathSegments();
            if (t[0].equals("pdu")) {
                int box = p.isEmpty() ? -1 : BOXES.indexOf(p.get(0));
                if (box > 0 && !row.containsKey("msg_box")) row.put("msg_box", box);
                if (!row.containsKey("date")) row.put("date", System.currentTimeMillis() / 1000);
            } else if (t[0].equals("part")) {
                row.put("mid", Long.parseLong(p.get(0)));
            } else {
                row.put("msg_id", Long.parseLong(p.get(0)));
            }
            addColumns(db, t[0], row);
            long id = db.insert(t[0], null, row);
            changed();
            if (t[0].equals("part")) return Uri.parse("content://mms/part/" + id);
            if (t[0].equals("addr")) return Uri.parse("content://mms/" + p.get(0) + "/addr/" + id);
            return ContentUris.withAppendedId(Uri.parse("content://mms"), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            String[] t = target(uri, selection);
            if (t == null) return 0;
            addColumns(db, t[0], values);
            int n = db.update(t[0], values, t[1], args);
            if (n > 0) changed();
            return n;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String[] t = target(uri, selection);
            if (t == null) return 0;
            int n = db.delete(t[0], t[1], args);
            if (n > 0) changed();
            return n;
        }

        /** A part's data, kept in a file of its own. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String[] t = target(uri, null);
            if (t == null || !t[0].equals("part")) throw new FileNotFoundException(uri.toString());
            File dir = new File(getContext().getCacheDir(), "mms-parts");
            dir.mkdirs();
            File file = new File(dir, uri.getLastPathSegment());
            ContentValues data = new ContentValues();
            data.put("_data", file.getPath());
            db.update("part", data, t[1], null);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private void changed() {
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms"), null);
        }
    }

    public static class Threads extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT,"
                    + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, read INTEGER DEFAULT 1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> p = uri.getPathSegments();
            if (p.isEmpty()) return null;
            switch (p.get(0)) {
                case "threadID":
                    MatrixCursor c = new MatrixCursor(new String[] {"_id"});
                    c.addRow(new Object[] {threadOf(uri.getQueryParameters("recipient"))});
                    return c;
                case "conversations":
                    return db.query("threads", projection,
                            DatabaseUtils.concatenateWhere(p.size() > 1 ? "_id = " + Long.parseLong(p.get(1)) : null, selection),
                            args, null, null, sortOrder);
                case "canonical-addresses":
                case "canonical-address":
                    return db.query("canonical_addresses", projection,
                            DatabaseUtils.concatenateWhere(p.size() > 1 ? "_id = " + Long.parseLong(p.get(1)) : null, selection),
                            args, null, null, sortOrder);
                default:
                    return null;
            }
        }

        /** The thread whose recipients are these numbers, made if there is none. */
        private synchronized long threadOf(List<String> recipients) {
            List<Long> ids = new ArrayList<>();
            for (String address : new HashSet<>(recipients)) {
                long id;
                try (Cursor c = db.query("canonical_addresses", new String[] {"_id"}, "address = ?", new String[] {address}, null, null, null)) {
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                    } else {
                        ContentValues v = new ContentValues();
                        v.put("address", address);
                        id = db.insert("canonical_addresses", null, v);
                    }
                }
                ids.add(id);
            }
            Collections.sort(ids);
            StringBuilder key = new StringBuilder();
            for (Long id : ids) key.append(key.length() == 0 ? "" : " ").append(id);
            try (Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {key.toString()}, null, null, null)) {
                if (c.moveToFirst()) return c.getLong(0);
            }
            ContentValues v = new ContentValues();
            v.put("recipient_ids", key.toString());
            v.put("date", System.currentTimeMillis());
            return db.insert("threads", null, v);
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
}
