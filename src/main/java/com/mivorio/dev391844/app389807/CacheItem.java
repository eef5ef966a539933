/*
 * Mutable cache record for one track, stored and persisted by AudioCacheMap, which reads an
 * unknown key as state NONE with an empty file name.
 */
package com.mivorio.dev391844.app389807;

public final class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheState state = CacheState.NONE;
    public boolean keepCached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
