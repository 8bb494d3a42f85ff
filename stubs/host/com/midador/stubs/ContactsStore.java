/*
 * Stand-in for the device's contacts (authority "com.android.contacts", the platform's
 * ContactsProvider2), reduced to what the app reads: contacts with a name and a photo, and their
 * phone numbers. The caller (a test, the start) puts a contact in at ContactsContract.Contacts
 * .CONTENT_URI (Contacts.DISPLAY_NAME, and the photo's bytes as Contacts.Photo.PHOTO) and its
 * numbers at Phone.CONTENT_URI (Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE); it changes or removes
 * them at .../contacts/<id> and .../data/phones/<id> (removing a contact removes its numbers).
 * Phone.CONTENT_URI lists the numbers with the columns of CommonDataKinds.Phone (display_name,
 * photo_id, contact_id, data1, data2); .../contacts/<id>/photo gives the photo's bytes. Changes are
 * announced on Contacts.CONTENT_URI.
 */
package com.midador.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, contact_id, data1, data2, data3,"
                + " display_name, CASE WHEN data15 IS NULL THEN NULL ELSE contacts._id END AS photo_id"
                + " FROM phones JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    /** The table and the rows' condition for this uri: contacts[/id[/photo]] or data/phones[/id]. */
    private String[] target(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        boolean phones = path.get(0).equals("data");
        int idAt = phones ? 2 : 1;
        String own = path.size() > idAt ? "_id = " + Long.parseLong(path.get(idAt)) : null;
        return new String[]{phones ? "phones" : "contacts", DatabaseUtils.concatenateWhere(own, selection)};
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = target(uri, selection);
        if (uri.getLastPathSegment().equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return db.query("contacts", new String[]{"data15"}, t[1], args, null, null, null);
        }
        return db.query(t[0].equals("phones") ? "phone_view" : "contacts", projection, t[1], args, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = target(uri, null)[0];
        long id = db.insert(table, null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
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
        if (t[0].equals("contacts")) {
            db.delete("phones", "contact_id IN (SELECT _id FROM contacts" + (t[1] == null ? "" : " WHERE " + t[1]) + ")", args);
        }
        int n = db.delete(t[0], t[1], args);
        if (n > 0) changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
