/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.model;

/**
 * Where entries come from: the device (location, OS, hardware), the instance and the script.
 */
public class Context {
    private final String location;
    private final String os;
    private final String hardware;
    private final String instanceId;
    private final String script;

    Context(final String location, final String os, final String hardware, final String instanceId, final String script) {
        this.location = location;
        this.os = os;
        this.hardware = hardware;
        this.instanceId = instanceId;
        this.script = script;
    }

    public String getLocation() {
        return location;
    }

    public String getOs() {
        return os;
    }

    public String getHardware() {
        return hardware;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getScript() {
        return script;
    }
}
