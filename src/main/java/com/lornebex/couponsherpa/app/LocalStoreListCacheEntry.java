/*
 * Immutable map entry pairing an entry time, as the key, with a list of local stores; both go
 * straight to SimpleImmutableEntry, so setValue is unsupported.
 */
package com.lornebex.couponsherpa.app;

import com.lornebex.couponsherpa.model.LocalStore;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;

public class LocalStoreListCacheEntry extends SimpleImmutableEntry<Long, List<LocalStore>>{
    /**
     * A fixed serialVersionUID keeps serialized entries readable across builds as long as the
     * class stays compatible.
     */
    private static final long serialVersionUID = 72109879374L;

    public LocalStoreListCacheEntry(final Long entryTime, final List<LocalStore> stores) {
        super(entryTime, stores);
    }
}
