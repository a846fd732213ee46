package com.quavatro.extensions.action.perfecto.data;

/**
 * Wraps an exception that is not expected to happen, such as a missing encoding or SSL algorithm.
 */
public class UnexpectedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare failures that cannot occur.
     */
    public UnexpectedException(final Throwable cause) {
        super(cause);
    }
}
