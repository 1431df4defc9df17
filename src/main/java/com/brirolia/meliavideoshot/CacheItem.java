package com.brirolia.meliavideoshot;

/**
 * One entry of the audio cache: the state of a track and its file in the cache directory.
 */
public class CacheItem {

    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public ItemState state = ItemState.NONE;
    /** Set while the file is downloaded and present. */
    public boolean pinned;
    /** The name of the file inside the cache directory, or "". */
    public String fileName = "";
    /** The position to resume from; 0 rewinds to the start. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
