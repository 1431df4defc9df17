/*
 * Tests that a track picked from a row's context menu becomes the ringtone, notification or alarm
 * sound, and that the required permissions are asked for. A menu choice makes the screen check the
 * write-settings app op and the storage permission. Once both are granted, the screen starts
 * SetRingtoneService. The helper sound runs that service by hand and reads back the default URI
 * for the sound type. Permission answers are simulated: the app op through the AppOpsManager
 * shadow, and the storage request by feeding a result intent back into the screen. Each test opens
 * a fresh screen at index 0 with external storage mounted.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.AudioScreenRig.chooseFromRowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio226046RingtoneTest {
    /**
     * The one permission the storage request names. answerStorage puts it into the result extras
     * next to a one-element result array, so names and results line up.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private AudioScreenRig rig;
    private Audio226046 screen;

    @Before
    public void setUp() throws Exception {
        // Set before the screen opens, because the chosen tracks are saved into the external audio
        // store (the stored(n) URIs) before they are set as a sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rig = new AudioScreenRig(R.string.Audio226046_shoutcast_url);
        screen = rig.open(Audio226046.class, 0).get();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the Shoutcast server the rig runs, so it is not left running for a later test.
        rig.stopShoutcast();
    }

    private void choose(int row, int entry) {
        // The menu entry is matched by its text, so the string resource is resolved through the
        // screen first.
        chooseFromRowMenu(screen, row, screen.getString(entry));
    }

    /** Answers the confirm dialog the screen shows, after checking its message. */
    private void confirm(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is checked before any button is pressed, so answering the wrong dialog fails
        // here rather than later.
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets work posted by the button click run before the test goes on.
        rig.runFor(0);
    }

    /** Settings.System.canWrite answers from the app op WRITE_SETTINGS. */
    private void canWriteSettings(int mode) {
        // Mode is set for this app's uid and package; MODE_ALLOWED makes Settings.System.canWrite
        // true, and MODE_ERRORED makes it false.
        shadowOf(screen.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Runs the SetRingtoneService the screen started, if any; returns the type's default. */
    private Uri sound(int type) {
        // Runs pending work first, so a service start queued by the menu choice is visible.
        rig.runFor(0);
        Intent started = shadowOf(rig.app).getNextStartedService();
        // Null when the screen started nothing, for example after a refused permission; the
        // default then stays as it was, which is null in these tests.
        if (started != null) {
            assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
            // Runs the IntentService synchronously on the very intent the screen sent: create,
            // then handleIntent.
            Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        }
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    private Uri stored(int n) {
        // The tests expect the n-th track saved in a test to get id n, so stored(2) is
        // EXTERNAL_CONTENT_URI followed by "/2".
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + n);
    }

    @Test
    public void setsABundledTrackAsEachSoundType() {
        // Both permissions are already granted.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(rig.app).grantPermissions(STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(stored(1), sound(RingtoneManager.TYPE_RINGTONE));
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(stored(2), sound(RingtoneManager.TYPE_NOTIFICATION));
        // Row 0 is saved a second time and gets a new id, 3 rather than 1, because each choice
        // inserts a fresh entry.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(stored(3), sound(RingtoneManager.TYPE_ALARM));
        // Insert index 1 is the second save, from row 1; its display name is expected to be the
        // file name of the bundled track.
        assertEquals("evening_tone.wav", shadowOf(screen.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    /** Answers the screen's storage request the way the system's permission screen does. */
    private void answerStorage(int requestCode, int result) {
        // The permission request shows up as a started activity; it is taken here so it can be
        // answered.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        // The test expects code 3 after the alarm choice and code 2 after the notification choice.
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Mirrors the extras the system's permission screen returns: the names asked for and one
        // result per name.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The result code is RESULT_OK either way; grant or denial is carried only in the results
        // array.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, answer);
    }

    @Test
    public void asksForEachPermissionAndStopsWhenOneIsRefused() {
        // Settings refused at the confirm dialog, then on the settings screen.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog must open no settings screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Accepting opens the system page for managing write-settings, aimed at this package.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:" + screen.getPackageName(),
                settings.getAction() + " " + settings.getData());
        // Cancelled while the op is still errored, so the screen must not go on to the storage
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Settings granted there; storage asked and refused, then asked after its rationale.
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The op is allowed before the settings screen returns. The screen is expected to recheck
        // canWrite on return, since the result code is RESULT_CANCELED.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        answerStorage(3, PackageManager.PERMISSION_DENIED);
        // Storage refused, so no service runs and the alarm default stays null.
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        // With a rationale due, the screen shows the file_save rationale dialog before asking
        // again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        choose(1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Granted in the shadow app too, so a later permission check agrees with the result passed
        // back.
        shadowOf(rig.app).grantPermissions(STORAGE);
        answerStorage(2, PackageManager.PERMISSION_GRANTED);
        // Id 1, because the refused attempt saved nothing.
        assertEquals(stored(1), sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesALiveStreamWithAToast() {
        shadowOf(rig.app).grantPermissions(STORAGE);
        // Row 2 is the live stream; the refusal toast names the sound type the user picked.
        choose(2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // No service was started for the stream, so the ringtone default stays null.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }
}
