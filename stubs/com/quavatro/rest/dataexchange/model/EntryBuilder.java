/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.model;

import java.util.List;

public class EntryBuilder {
    private final List<String> path;
    private final long timestamp;
    private Double value;
    private String unit;
    private String url;
    private Status status;

    public EntryBuilder(final List<String> path, final long timestamp) {
        this.path = path;
        this.timestamp = timestamp;
    }

    public EntryBuilder value(final Double value) {
        this.value = value;
        return this;
    }

    public EntryBuilder unit(final String unit) {
        this.unit = unit;
        return this;
    }

    public EntryBuilder url(final String url) {
        this.url = url;
        return this;
    }

    public EntryBuilder status(final Status status) {
        this.status = status;
        return this;
    }

    public Entry build() {
        return new Entry(path, timestamp, value, unit, url, status);
    }
}
