/*
 * Stand-in for the device's MMS store (authority "mms", the platform's MmsProvider): in-memory
 * tables with the columns of Telephony.Mms (pdu), Mms.Part and Mms.Addr, holding what the caller
 * (a test, the start, the SMS/MMS library sending an MMS) puts in. content://mms lists every box;
 * content://mms/inbox, /sent, /drafts, /outbox one box; content://mms/<id> and content://mms/<box>/<id>
 * one message (dates in seconds, as on the platform); content://mms/<id>/addr its addresses;
 * content://mms/<id>/part its parts; content://mms/part every part and content://mms/part/<id> one.
 * A part other than text/plain and application/smil (whose text stays in the row, as on the
 * platform) gets a file (_data) whose bytes are written and read through
 * openOutputStream/openInputStream on the part's uri, as with the platform's provider. Changes are
 * announced on content://mms.
 */
package com.midador.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

public class MmsStore extends ContentProvider {
    static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        return true;
    }

    /** The table and the rows' condition for this uri. */
    private String[] target(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String table = "pdu", own = null;
        if (path.size() == 1 && BOXES.indexOf(path.get(0)) > 0) {
            own = "msg_box = " + BOXES.indexOf(path.get(0));
        } else if (!path.isEmpty() && path.get(0).equals("part")) {
            table = "part";
            if (path.size() > 1) own = "_id = " + Long.parseLong(path.get(1));
        } else if (path.size() == 2 && BOXES.indexOf(path.get(0)) < 0) {
            table = path.get(1).equals("addr") ? "addr" : "part";
            own = (table.equals("addr") ? "msg_id = " : "mid = ") + Long.parseLong(path.get(0));
        } else if (!path.isEmpty()) {
            own = "_id = " + Long.parseLong(path.get(path.size() - 1));
        }
        return new String[]{table, DatabaseUtils.concatenateWhere(own, selection)};
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = target(uri, selection);
        return db.query(t[0], projection, t[1], args, null, null, sortOrder == null && t[0].equals("pdu") ? "date DESC" : sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        String table = target(uri, null)[0];
        ContentValues row = new ContentValues(values);
        long id;
        if (table.equals("pdu")) {
            int box = path.isEmpty() ? -1 : BOXES.indexOf(path.get(0));
            if (box > 0 && !row.containsKey("msg_box")) row.put("msg_box", box);
            if (!row.containsKey("date")) row.put("date", System.currentTimeMillis() / 1000);
            id = db.insert("pdu", null, row);
        } else if (table.equals("addr")) {
            row.put("msg_id", Long.parseLong(path.get(0)));
            id = db.insert("addr", null, row);
        } else {
            if (path.size() == 2) row.put("mid", Long.parseLong(path.get(0)));
            id = db.insert("part", null, row);
            String type = row.getAsString("ct");
            if (!"text/plain".equals(type) && !"application/smil".equals(type)) {
                File file = new File(getContext().getCacheDir(), "PART_" + id);
                ContentValues data = new ContentValues();
                data.put("_data", file.getAbsolutePath());
                db.update("part", data, "_id = " + id, null);
                // The part's bytes go through its uri. Robolectric's ParcelFileDescriptor needs
                // java.io opened to it on this JDK, so the streams are handed over directly.
                Uri partUri = ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
                ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
                resolver.registerOutputStreamSupplier(partUri, () -> open(() -> new FileOutputStream(file)));
                resolver.registerInputStreamSupplier(partUri, () -> open(() -> new FileInputStream(file)));
            }
        }
        changed();
        return table.equals("part") ? ContentUris.withAppendedId(Uri.parse("content://mms/part"), id)
                : ContentUris.withAppendedId(table.equals("addr") ? uri : Uri.parse("content://mms"), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri, selection);
        int n = db.update(t[0], values, t[1], args);
        if (n > 0) changed();
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri, selection);
        int n = db.delete(t[0], t[1], args);
        if (n > 0) changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    interface Opener<T> {
        T open() throws IOException;
    }

    private static <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            return null;
        }
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms"), null);
    }
}
