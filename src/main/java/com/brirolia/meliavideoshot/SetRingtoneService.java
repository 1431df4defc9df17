package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * the RingtoneManager types). The track, a bundled asset under AUDIO_FOLDER or a remote file
 * fetched by HTTP, is copied to shared storage, added to the media store as a sound of that type
 * and set as the default. The outcome goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.brirolia.meliavideoshot.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String outcome = ACTION_ERROR;
        try {
            Uri sound = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            outcome = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A missing item or file, a failed download, no room, or no right to write settings.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(outcome));
    }

    /** Copies the track to the sounds folder of the type and returns its media store uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IOException("Not a sound type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(kind, true);

        ContentResolver resolver = getContentResolver();
        InputStream in = open(item, folder);
        try {
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store, which makes the file.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, resolver.openOutputStream(sound));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + name);
                }
            }
            return sound;
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets inside a folder are opened as "folder/file".
            return getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
