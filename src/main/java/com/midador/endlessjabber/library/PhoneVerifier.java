/*
 * Pulls a verification code out of an SMS body that starts with one of three fixed, case-sensitive
 * prefixes, and returns null for any other body.
 */
package com.midador.endlessjabber.library;

public class PhoneVerifier {
	public static String GetCode(String message) {
		String prefix = "EndlessJabber:";
		if (!message.startsWith(prefix)) {
			prefix = "Yappy:";
			if (!message.startsWith(prefix)) {
				prefix = "Your Yappy code is";
				if (!message.startsWith(prefix)) {
					return null;
				}
			}
		}

		// These are the lengths of the three prefixes, tried in order. For the 6-character prefix,
		// that prefix followed by " 1234." gives "1234." after trimming and "1234" once the
		// trailing dot is dropped.
		int removePrefix = 14;
		if (prefix.equalsIgnoreCase("Yappy:")) {
			removePrefix = 6;
		} else if (prefix.equalsIgnoreCase("Your Yappy code is")) {
			removePrefix = 18;
		}

		String code = message.substring(removePrefix).trim();
		if (code.endsWith(".")) {
			return code.substring(0, code.length() - 1);
		}
		return code;
	}
}
