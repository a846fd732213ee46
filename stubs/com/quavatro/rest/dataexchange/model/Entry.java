/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.model;

import java.util.List;
import java.util.Objects;

/**
 * One value (or link, or status) at a path and a timestamp in milliseconds. Two entries with the
 * same values are equal.
 */
public class Entry {
    private final List<String> path;
    private final long timestamp;
    private final Double value;
    private final String unit;
    private final String url;
    private final Status status;

    Entry(final List<String> path, final long timestamp, final Double value, final String unit, final String url, final Status status) {
        this.path = path;
        this.timestamp = timestamp;
        this.value = value;
        this.unit = unit;
        this.url = url;
        this.status = status;
    }

    public List<String> getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getUrl() {
        return url;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Entry)) {
            return false;
        }
        final Entry other = (Entry) o;
        return timestamp == other.timestamp && Objects.equals(path, other.path) && Objects.equals(value, other.value)
                && Objects.equals(unit, other.unit) && Objects.equals(url, other.url) && Objects.equals(status, other.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, timestamp, value, unit, url, status);
    }
}
