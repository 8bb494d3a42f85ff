/*
 * Holds the app's cloud-messaging receive permission name as a constant for code to reference.
 */
package com.midador.endlessjabber;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.midador.endlessjabber.permission.C2D_MESSAGE";
    }
}
