/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.model;

public class StatusBuilder {
    private Status.State state;
    private String code;
    private String message;

    public StatusBuilder state(final Status.State state) {
        this.state = state;
        return this;
    }

    public StatusBuilder code(final String code) {
        this.code = code;
        return this;
    }

    public StatusBuilder message(final String message) {
        this.message = message;
        return this;
    }

    public Status build() {
        return new Status(state, code, message);
    }
}
