/*
 * Stand-in for the push service's token: Firebase would fetch it from Google's servers. This
 * device gets one random token, kept until the process ends.
 */
package com.midador.stubs;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static String token;

    @Implementation
    protected String getToken(String senderId, String scope) {
        if (token == null) token = "push-" + UUID.randomUUID();
        return token;
    }

    @Implementation
    protected String getToken() {
        return token;
    }
}
