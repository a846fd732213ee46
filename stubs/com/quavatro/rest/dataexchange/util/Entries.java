/*
 * Stand-in for the host's data-exchange client library, which no registry serves: only the members
 * that this library and its tests call.
 */
package com.quavatro.rest.dataexchange.util;

import com.quavatro.rest.dataexchange.model.Entry;
import com.quavatro.rest.dataexchange.model.EntryBuilder;

public final class Entries {

    private Entries() {
        throw new IllegalAccessError();
    }

    /**
     * @return A copy of the entry whose timestamp is moved by the given milliseconds.
     */
    public static Entry shift(final Entry entry, final long milliseconds) {
        return new EntryBuilder(entry.getPath(), entry.getTimestamp() + milliseconds).value(entry.getValue()).unit(entry.getUnit())
                .url(entry.getUrl()).status(entry.getStatus()).build();
    }
}
