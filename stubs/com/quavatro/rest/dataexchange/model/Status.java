/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.model;

import java.util.Objects;

/**
 * The outcome of an entry. Two statuses with the same values are equal.
 */
public class Status {
    public enum State {
        PASS, FAIL
    }

    private final State state;
    private final String code;
    private final String message;

    Status(final State state, final String code, final String message) {
        this.state = state;
        this.code = code;
        this.message = message;
    }

    public State getState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Status)) {
            return false;
        }
        final Status other = (Status) o;
        return state == other.state && Objects.equals(code, other.code) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, code, message);
    }
}
