/*
 * Tests SetRingtoneService by running it synchronously as an IntentService. `setSound` registers a
 * local receiver for the service's RINGTONE_SET and ERROR broadcasts and sends the extras for an
 * asset track in the "trackinfo" folder. It runs the intent, idles the main looper to deliver the
 * answer, and returns the broadcast action. The success test also checks the new default sound
 * URI, the bytes copied to it and the media flag set on each insert.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and broadcast actions.
     */
    private static final String PREFIX = "com.brirolia.meliavideoshot.SetRingtoneService.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers; `remove(0)` hands back the earliest answer.
     */
    private final List<String> outcomes = new ArrayList<String>();

    /** Starts the service with the extras the screens send; returns the broadcast it answers. */
    private String setSound(String file, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Chime", "", AudioItem.Source.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "trackinfo");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // `handleIntent` runs the service's work on the test thread, so it has finished when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only once
        // it idles.
        shadowOf(Looper.getMainLooper()).idle();
        return outcomes.remove(0);
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationAndAlarm() throws Exception {
        InputStream asset = app.getAssets().open("trackinfo/chime.wav");
        // The asset's bytes, compared later with what the service wrote.
        byte[] audio = new byte[asset.available()];
        asset.read(audio);
        ContentResolver resolver = app.getContentResolver();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The test expects the i-th insert to get row id i + 1 under the external audio URI.
            Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Writes the service makes to that URI land in `copy`.
            shadowOf(resolver).registerOutputStream(sound, copy);

            assertEquals(PREFIX + "RINGTONE_SET", setSound("chime.wav", types[i]));
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(audio, copy.toByteArray());
            // The i-th insert carries the flag for its own type as true: ringtone, then
            // notification, then alarm.
            assertTrue(shadowOf(resolver).getInsertStatements().get(i).getContentValues().getAsBoolean(kinds[i]));
        }
    }

    @Test
    public void reportsAnErrorWhenTheTrackCannotBeRead() {
        // An unreadable track gives ERROR and leaves the alarm sound unset.
        assertEquals(PREFIX + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
