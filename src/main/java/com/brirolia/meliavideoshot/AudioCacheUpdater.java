package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file that owns it (SET_DOWNLOADED): the item KEY gets
 * the file PATH, is marked as a file and DOWNLOADED, and the file is saved. The map is the one
 * registered under the file's name, else the one in the file, else a new one. SAVED carries
 * AUTOPLAY and AUTOPLAY_INTENT back from the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, as the saver is. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brirolia.meliavideoshot.extra.KEY");
        String path = intent.getStringExtra("com.brirolia.meliavideoshot.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            map.setFilePath(key, path);
            map.setItemIsFile(key, true);
            map.setItemState(key, CacheItem.ItemState.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (IOException ignored) {

        }
        Intent done = new Intent("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.brirolia.meliavideoshot.extra.KEY", key);
        done.putExtra("com.brirolia.meliavideoshot.extra.PATH", path);
        done.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY",
                intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false));
        done.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
