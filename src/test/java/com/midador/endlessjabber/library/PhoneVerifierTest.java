/*
 * Checks that PhoneVerifier.GetCode takes the digits after each of three accepted prefixes, with
 * or without a space and with one trailing period dropped, and returns null for any other prefix,
 * including one that differs only in letter case.
 */
package com.midador.endlessjabber.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PhoneVerifierTest {

    @Test
    public void takesTheCodeAfterEachKnownPrefixWithoutOneTrailingPeriod() {
        assertEquals("1234", PhoneVerifier.GetCode("EndlessJabber: 1234"));
        assertEquals("5678", PhoneVerifier.GetCode("Yappy:5678."));
        assertEquals("9012", PhoneVerifier.GetCode("Your Yappy code is 9012."));
    }

    @Test
    public void refusesABodyWithAnotherPrefix() {
        assertNull(PhoneVerifier.GetCode("Your bank code is 1234"));
        assertNull(PhoneVerifier.GetCode("yappy: 1234"));
    }
}
