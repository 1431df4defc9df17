package com.brirolia.meliavideoshot;

/**
 * The direct interface of the audio cache, as bound clients see it.
 */
public interface AudioCacheApi {

    /** Told the new state of an item each time it changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }

    /** The full path of the cached file of the uri, or "" when there is none. */
    String getFilePath(String uri);
}
