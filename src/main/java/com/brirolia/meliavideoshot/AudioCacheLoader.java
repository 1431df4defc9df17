package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers its map with
 * AudioCacheService.registerCache before it broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
        done.putExtra("com.brirolia.meliavideoshot.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
