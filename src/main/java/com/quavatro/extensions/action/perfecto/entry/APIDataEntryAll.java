/*
 * A mutable holder pairing one data-exchange entry with the device ID it was keyed by and that
 * device's context. All three fields start null and are filled through setters, and the context
 * stays null when no device matches the ID.
 */
package com.quavatro.extensions.action.perfecto.entry;

import com.quavatro.rest.dataexchange.model.Context;
import com.quavatro.rest.dataexchange.model.Entry;

/**
 * One data-exchange entry together with the device it belongs to and that device's context.
 */
public class APIDataEntryAll {
    private Context apiDataContext;
    private String deviceID;
    private Entry apiDataEntry;

    public Context getApiDataContext() {
        return apiDataContext;
    }

    public void setApiDataContext(final Context apiDataContext) {
        this.apiDataContext = apiDataContext;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
    }

    public Entry getApiDataEntry() {
        return apiDataEntry;
    }

    public void setApiDataEntry(final Entry apiDataEntry) {
        this.apiDataEntry = apiDataEntry;
    }
}
