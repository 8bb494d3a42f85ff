/*
 * Stand-in for the device's APN table (authority "telephony", the platform's TelephonyProvider):
 * content://telephony/carriers holds the APNs the caller (a test, the start) puts in, with the
 * columns of Telephony.Carriers the app reads (mmsc; current = 1 marks the APN in use). In memory;
 * no canned rows.
 */
package com.midador.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CarriersStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT, mcc TEXT,"
                + " mnc TEXT, apn TEXT, mmsc TEXT, mmsproxy TEXT, mmsport TEXT, type TEXT, current INTEGER)");
        return true;
    }

    /** The rows' condition for content://telephony/carriers[/<id>]. */
    private String where(Uri uri, String selection) {
        return DatabaseUtils.concatenateWhere(uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null, selection);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("carriers", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Uri.parse("content://telephony/carriers"), db.insert("carriers", null, values));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("carriers", values, where(uri, selection), args);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete("carriers", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
