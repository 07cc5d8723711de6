package com.privonor.android.mobile;

import java.util.BitSet;

/**
 * A fixed pool of ids 1..capacity. alloc() hands out the lowest free id, or 0 when every id is
 * taken; free() returns an id to the pool, and freeing a free id does nothing.
 */
final class FreeIdList {
    private final int capacity;
    private final BitSet takenIds = new BitSet();

    FreeIdList(final int capacity) {
        this.capacity = capacity;
    }

    int alloc() {
        final int id = takenIds.nextClearBit(1);
        if (id > capacity) {
            return 0;
        }
        takenIds.set(id);
        return id;
    }

    void free(final int id) {
        takenIds.clear(id);
    }
}
