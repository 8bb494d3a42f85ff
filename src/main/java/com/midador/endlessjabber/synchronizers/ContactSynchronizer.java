package com.midador.endlessjabber.synchronizers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Base64;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.dto.ContactInfo;
import com.midador.endlessjabber.dto.ContactInfoMin;
import com.midador.endlessjabber.dto.ContactInfoPhone;
import com.midador.endlessjabber.library.YappyLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads changed local phone contacts and deletes server contacts that no longer exist locally.
 * It runs at most once per 24 hours after a fully successful pass.
 */
public class ContactSynchronizer extends AsyncTask<Context, Void, Void> {

    private static final String TAG = "ContactSynchronizer";
    private static final AtomicBoolean syncLock = new AtomicBoolean();
    private Context ctx;
    private ServerCommunicator communicator;

    @Override
    protected Void doInBackground(Context... params) {
        ctx = params[0];

        YappyLogger.d(TAG, "Entered Contact Sync");

        if (!Synchronizer.registered) {
            YappyLogger.d(TAG, "Exit contact sync, not yet registered");
            // Releases syncLock so a later attempt can run once registration is done.
            syncLock.set(false);
            return null;
        }

        // check for 24h time
        if (PreferenceStorage.GetLastContactSyncDate(ctx) != -1l) {
            // The window is 1000 * 3600 * 24 = 86,400,000 ms, which fits in an int. A stored value
            // of -1 means never synced.
            if ((System.currentTimeMillis() - PreferenceStorage.GetLastContactSyncDate(ctx)) < 1000 * 3600 * 24) {
                YappyLogger.d(TAG, "Contacts already synced");
                return null;
            }
        }

        communicator = new ServerCommunicator(ctx);

        // A null result means the server call failed. The sync stops without saving a date, so the
        // next run tries again.
        ContactInfoMin[] knownContacts = communicator.GetKnownContacts();
        if (knownContacts == null) {
            YappyLogger.w(TAG, "Terminating contact snyc, server response null for known contacts");
            return null;
        }

        YappyLogger.i(TAG, "Received contacts from server, starting to compare with local");

        // sync our contacts with the already known list
        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String _ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
        String PHOTO = ContactsContract.CommonDataKinds.Phone.PHOTO_ID;

        String[] projection = new String[]{NUMBER, TYPE, DISPLAY_NAME, PHOTO, _ID};
        // The grouping below needs the rows of one contact ID one after another, also when two
        // contacts share a name.
        Cursor cursor = ctx.getContentResolver().query(CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC, " + _ID + " ASC");

        YappyLogger.d(TAG, "Contacts cursor established");

        int indexContactID = -1;
        int indexName = -1;
        int indexPhone = -1;
        int indexNumberType = -1;
        try {
            indexContactID = cursor.getColumnIndex(_ID);
            indexName = cursor.getColumnIndex(DISPLAY_NAME);
            indexPhone = cursor.getColumnIndex(NUMBER);
            indexNumberType = cursor.getColumnIndex(TYPE);
        } catch (Exception e) {
            YappyLogger.e(TAG, "Error", e);
            return null;
        }

        List<String> localContacts = new ArrayList<>();

        try {

            // With no local contacts the loop is skipped, and every server contact is removed below.
            boolean hasContacts = cursor.moveToFirst();
            YappyLogger.d(TAG, "Moved to first contact");

            ContactInfo contactInfo = null;
            if (hasContacts)
            do {
                //each iteration of the loop will get the row values
                String contactID = cursor.getString(indexContactID);
                String contactName = cursor.getString(indexName);
                String contactPhone = cursor.getString(indexPhone);
                String contactPhoneTypeString = "unknown";

                // Every row's ID is recorded, duplicates included. The removal pass checks against
                // this list.
                localContacts.add(contactID);

                // Types not listed stay "unknown".
                switch (cursor.getInt(indexNumberType)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        contactPhoneTypeString = "custom";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        contactPhoneTypeString = "home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        contactPhoneTypeString = "mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        contactPhoneTypeString = "work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        contactPhoneTypeString = "fax work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        contactPhoneTypeString = "fax home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        contactPhoneTypeString = "pager";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        contactPhoneTypeString = "other";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        contactPhoneTypeString = "callback";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                        contactPhoneTypeString = "car";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                        contactPhoneTypeString = "company main";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                        contactPhoneTypeString = "isdn";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        contactPhoneTypeString = "main";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        contactPhoneTypeString = "other fax";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                        contactPhoneTypeString = "radio";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                        contactPhoneTypeString = "telex";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                        contactPhoneTypeString = "tty tdd";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        contactPhoneTypeString = "work mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        contactPhoneTypeString = "work pager";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                        contactPhoneTypeString = "assistant";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                        contactPhoneTypeString = "mms";
                        break;
                }


                // rows of the same contact are grouped into one object, sent when the contact changes
                if (contactInfo == null || contactInfo.getContactID().compareTo(contactID) != 0) {

                    // A failed post ends the whole sync. No removals run and no date is saved.
                    if (contactInfo != null && !SendContact(contactInfo, knownContacts))
                    {
                        YappyLogger.d(TAG, "Ending contact sync, bad server response");
                        return null;
                    }

                    contactInfo = new ContactInfo(contactName, contactID);



                }

                ContactInfoPhone contactInfoPhone = new ContactInfoPhone(contactPhone, contactPhoneTypeString);
                // Rows without a number add no phone. SendContact skips a contact that ends up
                // with no phones.
                if (contactInfoPhone.getPhone() != null)
                    contactInfo.getPhones().add(contactInfoPhone);


            } while (cursor.moveToNext());

            // The loop sends a contact only when the ID changes, so the last one is sent here.
            if (contactInfo != null) {
                if (!SendContact(contactInfo, knownContacts))
                {
                    YappyLogger.d(TAG, "Ending contact sync, bad server response");
                    return null;
                }

            }


        } catch (Exception e) {

            // The local list is incomplete, so no removals run and no date is saved.
            YappyLogger.e(TAG, "Error", e);
            return null;

        } finally {
            cursor.close();
        }

        // remove server contacts that are no longer present locally
        for (ContactInfoMin minInfo : knownContacts) {

            boolean foundEntry = false;
            for (String localContactID : localContacts) {

                // Linear scan, costing one comparison per known contact times local rows.
                if (minInfo.getContactID().compareTo(localContactID) == 0) {
                    foundEntry = true;
                    break;
                }


            }

            if (!foundEntry) {
                YappyLogger.d(TAG, "Removing contact " + minInfo.getName());
                if (!communicator.RemoveContact(minInfo.getContactID()))
                {
                    YappyLogger.d(TAG, "Bad server response");
                    return null;
                }

            }

        }

        // The date is saved only after every post and removal succeeded, so any failure causes a
        // retry on the next run regardless of the 24-hour window.
        PreferenceStorage.SaveContactSyncDate(ctx, System.currentTimeMillis());
        YappyLogger.d(TAG, "Exit Contact Sync success");

        return null;
    }

    /**
     * Returns false only when a post fails. Contacts that are up to date or skipped count as
     * success. A contact is skipped for a null name, no phones, or a name over 2500 characters.
     */
    private boolean SendContact(ContactInfo contactInfo, ContactInfoMin[] knownContacts) {

        if(contactInfo!= null && contactInfo.getName() != null && contactInfo.getPhones().size() > 0 && contactInfo.getName().length() <= 2500) {

            if(!IsContactUpToDate(contactInfo, knownContacts)) {

                YappyLogger.d(TAG, "Sending name : " + contactInfo.getName() +
                        ", # contacts : " + contactInfo.getPhones().size() +
                        " hasImage =" + (contactInfo.getPhoto() != null) +
                        ", ID = " + contactInfo.getContactID());

                if (!communicator.PostContact(contactInfo))
                {
                    YappyLogger.d(TAG, "Bad server response");
                    return false;
                }
                
            }
        }

        return true;
    }


    /**
     * A contact is up to date when its ID is known, name and phones match, and the raw photo byte
     * length equals the known picSize. As a side effect this may set picSize and a JPEG photo on
     * contactInfo, so an image is sent only when it changed.
     */
    private boolean IsContactUpToDate(ContactInfo contactInfo, ContactInfoMin[] knownContacts)
    {

        boolean result = true;

        ContactInfoMin foundContact = null;
        for(ContactInfoMin r : knownContacts)
        {
            if (r.getContactID().compareTo(contactInfo.getContactID()) == 0) {
                foundContact = r;
                break;
            }
        }

        if(foundContact != null)
            result = CompareContacts(contactInfo, foundContact);
        else
        {
            result = false;
        }

        Bitmap bitmap =  null;
        // Contact IDs from the provider are numeric, so parseLong applies.
        InputStream input = openPhoto(Long.parseLong(contactInfo.getContactID()));
        if (input != null) {

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                while ((nRead = input.read()) != -1) {
                    buffer.write(nRead);
                }
                byte[] data = buffer.toByteArray();

                // a photo of a different size than the known one counts as changed
                if(foundContact == null || data.length != foundContact.getPicSize()) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    contactInfo.setPicSize(data.length);
                    result = false;
                }

            } catch (IOException e) {
                result = false;
            }

        } else {
            // A photo removed here that the server still has counts as changed.
            if(foundContact != null && foundContact.getPicSize() > 0)
                result = false;
        }

        if(bitmap != null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The photo is re-encoded as JPEG at quality 100 and then Base64. picSize keeps the
            // provider's raw byte length, not the JPEG size, and the next comparison uses that raw
            // length.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            contactInfo.setPhoto(Base64.encodeToString(b, Base64.DEFAULT));

            contactInfo.setPhotoMimeType("image/jpeg");
        }

        return result;
    }

    /**
     * Name, phone count, then type and number pairwise after sorting by type. Both lists are
     * sorted in place. The sort is stable, so two numbers of the same type listed in a different
     * order compare unequal.
     */
    private boolean CompareContacts(ContactInfo contactInfo, ContactInfoMin foundContact) {

        if(contactInfo.getName().compareTo(foundContact.getName()) != 0)
            return false;

        if(contactInfo.getPhones().size() != foundContact.getPhones().size())
            return false;

        Collections.sort(contactInfo.getPhones(), new ContactInfoPhoneComparator());
        Collections.sort(foundContact.getPhones(), new ContactInfoPhoneComparator());

        int max = contactInfo.getPhones().size();
        for(int n = 0; n<= max -1;n++){
            {
                if(contactInfo.getPhones().get(n).getType().compareTo(foundContact.getPhones().get(n).getType()) != 0 ||
                   contactInfo.getPhones().get(n).getPhone().compareTo(foundContact.getPhones().get(n).getPhone()) != 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the contact's photo blob as a stream. It returns null when there is no row, the blob
     * is null, or the query fails.
     */
    private InputStream openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = ctx.getContentResolver().query(photoUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            }
        }
        catch (Exception ex)
        {
            YappyLogger.e(TAG, "Photo problem", ex );
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Orders by the type string only. Numbers are not considered.
     */
    private class ContactInfoPhoneComparator implements Comparator<ContactInfoPhone> {
        @Override
        public int compare(ContactInfoPhone e1, ContactInfoPhone e2) {
            return e1.getType().compareTo(e2.getType());
        }
    }
}
