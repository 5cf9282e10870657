/*
 * Callback for a change in the state of a cached item, identified by its key.
 */
package com.almerel.menyentuhqolbi;

public interface ItemStatusListener {
    void onItemStatusChanged(String key, CacheItem.ItemState state);
}
