/*
 * Stand-in for the radio's part of SmsManager. On SDK 35 SmsManager.divideMessage asks the
 * telephony service, which Robolectric lacks, and throws "Sms is not supported"; the SMS/MMS
 * library calls it for every text. This shadow divides the text the way the network counts it
 * (160 characters in one part or 153 a part when split; 70 and 67 for text that needs UCS-2) and
 * keeps Robolectric's record of the sends (ShadowSmsManager). Registered for every test in
 * robolectric.properties, because the SmsManager instance is cached across tests.
 */
package com.midador.stubs;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowDividingSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean sevenBit = text.chars().allMatch(c -> c < 0x80);
        int single = sevenBit ? 160 : 70;
        int part = sevenBit ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= single) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += part) {
            parts.add(text.substring(i, Math.min(text.length(), i + part)));
        }
        return parts;
    }
}
