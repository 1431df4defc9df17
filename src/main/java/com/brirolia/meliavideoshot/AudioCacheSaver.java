package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name (AudioCacheService.findCache) to that file in
 * the app's files directory, then broadcasts SAVED, or ERROR when there is no map or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache workers, which are started with startForegroundService. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    /**
     * Every start comes from startForegroundService, so the service enters the foreground here, at
     * once, rather than when the queued request is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ignored) {

            }
        }
        Intent done = new Intent("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
