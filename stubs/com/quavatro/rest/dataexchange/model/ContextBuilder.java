/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.model;

public class ContextBuilder {
    private String location;
    private String os;
    private String hardware;
    private String instanceId;
    private String script;

    public ContextBuilder location(final String location) {
        this.location = location;
        return this;
    }

    public ContextBuilder os(final String os) {
        this.os = os;
        return this;
    }

    public ContextBuilder hardware(final String hardware) {
        this.hardware = hardware;
        return this;
    }

    public ContextBuilder instanceId(final String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ContextBuilder script(final String script) {
        this.script = script;
        return this;
    }

    public Context build() {
        return new Context(location, os, hardware, instanceId, script);
    }
}
