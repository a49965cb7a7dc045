package com.nortavel.songs.bryou;

/**
 * Told by an AudioCacheMap whenever the state or keep flag of one of its items is set.
 */
public interface ItemListener {

    /**
     * Called with the item's uri and its state after the change.
     */
    void onStatusChanged(String fromUri, CacheItem.State status);
}
