package com.nortavel.songs.bryou;

/**
 * The cache record of one track: its local file name (inside the cache map's directory), whether
 * the download is complete and kept, its state and its playback progress.
 */
public class CacheItem {

    /** The states a cached track goes through, from download to playback. */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean complete;
    public String localFilename;
    public State state = State.NONE;
    public int progress;

    /**
     * Returns the shared item that stands for "no record"; callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.complete = complete;
        item.localFilename = localFilename;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
