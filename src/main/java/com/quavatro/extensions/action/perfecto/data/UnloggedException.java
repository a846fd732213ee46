package com.quavatro.extensions.action.perfecto.data;

/**
 * An exception whose message is meant for the user rather than for the error log.
 */
public class UnloggedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnloggedException(final String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), class name included.
     */
    public UnloggedException(final Throwable cause) {
        super(cause);
    }
}
