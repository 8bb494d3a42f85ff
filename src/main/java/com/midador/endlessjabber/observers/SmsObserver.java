/*
 * Reacts to SMS and MMS provider changes by looking only at the newest row and deciding whether
 * the server needs a sync. onChange checks the latest SMS first; a new message date or a newly
 * read incoming message schedules Synchronizer.ScheduleRun, and only when nothing triggers there
 * is MMS consulted for the latest MMS. Read state per phone number is kept through DatabaseHelper
 * as a date and id pair, which is updated before the sync is scheduled.
 */
package com.midador.endlessjabber.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.midador.endlessjabber.DatabaseHelper;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.Preferences;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.synchronizers.Synchronizer;

import com.github.signalr4j.client.SimpleEntry;

public class SmsObserver extends ContentObserver{

	private final static String TAG = "SmsObserver";
	
	private Context ctx;
	public SmsObserver(Handler handler, Context ctx) {
		super(handler);
		this.ctx = ctx;
	}
	
	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Check the latest SMS for changes
		Cursor send = null;
		try {
            // Only the first row of this query is looked at, so the observer relies on the URI
            // returning the newest message first.
            send = ctx.getContentResolver().query(Preferences.SMS_STATUS_URI, null, null, null, null);
            boolean bTrigger = false;
  
            if (send != null) {
            	if (send.moveToFirst()) {
                    // Date
                    long date = send.getLong(send.getColumnIndex("date"));
                    // Read as a string and compared to "1", "2" or "5"; any other type leaves
                    // bTrigger false.
                    String type = send.getString(send.getColumnIndex("type"));
                 // Check to see if it possibly has been read by the user of the phone
                    if (type.equalsIgnoreCase("1")) {
                        DatabaseHelper dbh = new DatabaseHelper(ctx);
                        boolean lastRead = send.getString(send.getColumnIndex("read")).equalsIgnoreCase("1") ? true : false;
                        String recipientPhone = Utils.StripPhoneNumber(send.getString(send.getColumnIndex("address")));
                        // Holds the last read date (key) and row id (value) recorded for this
                        // number, or null when none is stored.
                        SimpleEntry<Long, Integer> lastReadServer = dbh.getLastReadOnServer(recipientPhone);
                        int id = send.getInt(send.getColumnIndex("_id"));
                        
                        // Any message newer than the stored last message date triggers a sync,
                        // read or not.
                        if (date > PreferenceStorage.GetLastMessageDate(ctx)) {
                        	bTrigger = true;
                        }
                        
                        if (lastRead) {
                        	if (lastReadServer == null) {
                                dbh.updatePhoneLastRead(recipientPhone, date, id);
                                bTrigger = true;    
                        	}
                        	else {
                                // Either a newer date or a higher id counts as progress; stored
                                // (1000, 7) with a row at date 1000 and id 8 updates and triggers,
                                // while date 900 and id 5 does not.
                                if (lastReadServer.getKey() < date || lastReadServer.getValue() < id) {
                                    dbh.updatePhoneLastRead(recipientPhone, date, id);
                                    bTrigger = true;
                                }           
                        	}
                        }
                    }
                    // Sent or failed
                    else if (type.equalsIgnoreCase("2") || type.equalsIgnoreCase("5")) {
                    	
                        if (date > PreferenceStorage.GetLastMessageDate(ctx)) {
                        	bTrigger = true;
                        }
                    } 
                }

                // Closed here on the normal path; the catch block closes it when an exception is
                // thrown first.
                send.close();
            } else {
            	YappyLogger.e(TAG, "Send Cursor is Empty");
            }

            if (bTrigger) {
            	YappyLogger.d(TAG, "SmsObserver calling Synchronizer");
                Synchronizer.ScheduleRun();
            }
            else {
            	// MMS is checked only when the SMS row gave no reason to sync.
            	MMS();
            }
        
        } catch (Exception e) {
        	YappyLogger.e(TAG, "Error on onChange : " + e.toString());
        	if (send != null) {
        		send.close();
        	}
        }

		
		// Called after the work, so the base class runs even when the check threw.
		super.onChange(selfChange);
	}
	
	public void MMS()
	{
		try {
			boolean bTrigger = false;
            // Sorted by _id so that moveToLast lands on the row with the highest _id.
            Cursor allmms = ctx.getContentResolver().query(Preferences.MMS_STATUS_URI, null, "msg_box = 2 or msg_box = 1", null, "_id");
            
            if (allmms != null) {
            	if (allmms.moveToLast()) {
                	// The stored date is scaled by 1000 before any comparison; a value of 1,500
                	// becomes 1,500,000.
                	long	date =  allmms.getLong(allmms.getColumnIndex("date"))*1000;
                	int		id = allmms.getInt(allmms.getColumnIndex("_id"));
                	String	serviceNum = null;
                	// Same value as id, parsed from the string column, used to build the address
                	// URI below.
                	int mmsId = Integer.parseInt(allmms.getString(allmms.getColumnIndex("_id")));
                	
                	// Determine type of message
                    int ntfInd = Integer.parseInt(allmms.getString(allmms.getColumnIndex("m_type")));
                    // Any m_type other than 128 takes the branch the code marks as received; 128
                    // alone triggers a sync unconditionally.
                    int noNotificationInd = ntfInd==128 ? 0:1;

                    if (noNotificationInd == 1) // It's a received message
                    {
                    	boolean msgRead = allmms.getString(allmms.getColumnIndex("read")).equalsIgnoreCase("1") ? true : false;

                        if (date > PreferenceStorage.GetLastMessageDate(ctx)) {
                        	bTrigger = true;
                        }
                        
                        if (msgRead) 
                        {
                        	// Lookup sending address
                            Uri addrUriIncoming = Uri.parse("content://mms/" + mmsId + "/addr");
                            // Address rows are filtered to type 137 and ordered by _id.
                            Cursor add_rec = ctx.getContentResolver().query(addrUriIncoming, null, "type=137", null, "_id");

                            if (add_rec != null) 
                            {
                                	serviceNum = null;
                                    
                                	// Walks from the last row back to the first, so serviceNum
                                	// ends as the address of the lowest-_id row that has the
                                	// column. With no row it stays null.
                                	if (add_rec.moveToLast())
                                    do 
                                    {										
										int idx = add_rec.getColumnIndex("address");
										if (idx != -1 && add_rec.getColumnCount() >= idx)
										{
											serviceNum = Utils.StripPhoneNumber(add_rec.getString(idx));
										}
                                    } 
                                    while (add_rec.moveToPrevious());

                                    add_rec.close();
                                    add_rec = null;
                                
                            }
                            

                            if (serviceNum != null) 
                            {
                                DatabaseHelper dbh = new DatabaseHelper(this.ctx);
                                SimpleEntry<Long, Integer> lastReadServer = dbh.getLastReadOnServer(serviceNum);
                                                                
                                if (msgRead)
                                {
                                        // Only the date is compared here, unlike the SMS path
                                        // which also accepts a higher id; stored date 2,000,000
                                        // and row date 1,500,000 leaves things unchanged.
                                        if (lastReadServer == null || lastReadServer.getKey() < date) 
                                        {
                                            dbh.updatePhoneLastRead(serviceNum, date, id);
                                            bTrigger = true;
                                            
                                        }
                                } 
                            }
                        
                        }

                    }
                    else if (noNotificationInd == 0) 
                    {
                         	bTrigger = true;
                    }
                }

                // A null cursor only logs an error, and bTrigger stays false.
                allmms.close();
            } else {
            	YappyLogger.e(TAG, "Send Cursor is Empty");
            }

            // When set, this schedules the same Synchronizer run as the SMS path.
            if (bTrigger) {
            	YappyLogger.i(TAG, "MmsObserver calling Synchronizer");
                Synchronizer.ScheduleRun();
            }
        
        } catch (Exception e) {
        	YappyLogger.e(TAG, "Error on onChange : " + e.toString());
        }
		
	}

}
