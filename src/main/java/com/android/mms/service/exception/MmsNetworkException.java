package com.android.mms.service.exception;

/**
 * Signals that an MMS connectivity error has occured
 */
public class MmsNetworkException extends Exception {
    /**
     * Create a new MmsNetworkException (with none of the optional parameters)
     */
    public MmsNetworkException() {
        // Both getMessage() and getCause() return null for an exception built this way.
        super();
    }

    /**
     * Create a new MmsNetworkException
     *
     * @param message the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method)
     */
    public MmsNetworkException(String message) {
        super(message);
    }

    /**
     * Create a new MmsNetworkException
     *
     * @param throwable the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A null value is permitted, and
     *        indicates that the cause is nonexistent or unknown.)
     */
    public MmsNetworkException(Throwable throwable) {
        // When the cause is non-null, Throwable sets the detail message to cause.toString(), so
        // getMessage() is not null here.
        super(throwable);
    }

    /**
     * Create a new MmsNetworkException
     *
     * @param message the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method)
     * @param throwable the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A null value is permitted, and
     *        indicates that the cause is nonexistent or unknown.)
     */
    public MmsNetworkException(String message, Throwable throwable) {
        // The message is kept exactly as given and is not derived from the cause, which may be
        // null.
        super(message, throwable);
    }
}
