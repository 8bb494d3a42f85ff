package com.midador.yappy.utilities;

import android.text.format.Time;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class used to track GCM messages so that repeated ones can be detected.
 * A queue is used with a max length.  Old messages are kicked out automatically once new ones are added.
 */
public class GCMQueue {
    /**
     * Upper bound on stored keys, read by removeEldestEntry on every put.
     */
    private int length = 100;

    private LinkedHashMap<String, Long> hashMap;

    public GCMQueue() {
        hashMap = new LinkedHashMap<String, Long>() {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Called after each put. Returning true drops the oldest inserted key, so with
                // length 100 the 101st key evicts the first. A length of 0 or less evicts the key
                // just added.
                return size() > length;
            }
        };
    }

    //Optionally set the maximum number of items to retain in the queue.
    public GCMQueue(int iQueueLength) {
        length = iQueueLength;        
        
        hashMap = new LinkedHashMap<String, Long>() {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > length;
            }
        };
    }

    //This method will lookup to see if we have the item and store it automatically if we don't
    public Boolean hasItem(String key) {
        if (hashMap.containsKey(key)) {
            // A hit does not refresh the stored time, and it does not move the key to the newest
            // position.
            return true;
        }

        //Add the item to the queue
        Time now = new Time();

        now.setToNow();        
        
        hashMap.put(key, now.toMillis(false));
        
        return false;
    }

    //This method will lookup to see if we have the item
    //or if the item was processed withing the time (MS) below
    //and store it automatically if we don't.
    public boolean HasItemWithinTime(String key, int iTime) {
        //Current time
        Time now = new Time();

        now.setToNow();

        Long lNow = now.toMillis(false);

        //make sure the last time we added the item is not 
        //< (lNow - iTime)
        if (hashMap.containsKey(key)) {
            Long lWindow = hashMap.get(key);

            // The stored time must be strictly newer than now minus iTime. With a stored time of
            // 1000, iTime of 500 and now of 1500, the item counts as expired.
            if(lWindow > lNow - iTime)
                return true;
            else
                hashMap.remove(key);
        }

        // The expired key was removed first, so this put moves it to the newest end. A put over an
        // existing key would keep its old eviction position.
        hashMap.put(key, lNow);

        return false;
    }
}
