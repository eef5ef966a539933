/*
 * Callback reporting the new cache state of the item under a key.
 */
package com.mivorio.dev391844.app389807;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
