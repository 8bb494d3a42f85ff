package com.android.mms.service.exception;

/**
 * Signals that an error occurred while attempting to get the APN
 */
public class ApnException extends Exception {
    /**
     * Create a new ApnException
     */
    public ApnException() {
        // Both getMessage() and getCause() return null for an exception built this way.
        super();
    }

    /**
     * Create a new ApnException
     *
     * @param message the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method)
     */
    public ApnException(String message) {
        super(message);
    }

    /**
     * Create a new ApnException
     *
     * @param throwable the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A null value is permitted, and
     *        indicates that the cause is nonexistent or unknown.)
     */
    public ApnException(Throwable throwable) {
        // When the cause is non-null, Throwable sets the detail message to cause.toString(), so
        // getMessage() is not null here.
        super(throwable);
    }

    /**
     * Create a new ApnException
     *
     * @param message the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method)
     * @param throwable the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A null value is permitted, and
     *        indicates that the cause is nonexistent or unknown.)
     */
    public ApnException(String message, Throwable throwable) {
        // The message is kept exactly as given and is not derived from the cause.
        super(message, throwable);
    }
}
