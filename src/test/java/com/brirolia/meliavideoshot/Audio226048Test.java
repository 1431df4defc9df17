/*
 * Robolectric tests of the Audio226048 screen, opened through the rig at index 1 with its own
 * Shoutcast URL resource. They cover building and re-reading the playlist file, playback and
 * pausing, the track-info dialog, setting the chime as alarm sound, cache states, saving and
 * deleting a remote file, a stream with no status page, and not reloading while the playlist
 * manager is loading. setUp clears the manager's current playlist so each test starts from a
 * build. Local HttpServer instances stand in for the remote file and for a page with no status
 * where a test needs them.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.AudioScreenRig.chooseFromRowMenu;
import static com.brirolia.meliavideoshot.AudioScreenRig.list;
import static com.brirolia.meliavideoshot.AudioScreenRig.shown;
import static com.brirolia.meliavideoshot.AudioScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** The jobs of Audio226048, opened from the start screen, with the Shoutcast stand-in on its port. */
@RunWith(RobolectricTestRunner.class)
public class Audio226048Test {
    private static final String CHIME = "Audio226048/station_chime.wav";
    private static final String TRACK_INFO = "Track info";
    private AudioScreenRig rig;
    private ActivityController<Audio226048> controller;
    private Audio226048 screen;

    @Before
    public void setUp() throws Exception {
        // The current playlist is kept statically, so without this a list from an earlier test
        // would carry over.
        Audio226048_PlaylistManager.setCurrentPlaylist(null);
        rig = new AudioScreenRig(R.string.Audio226048_shoutcast_url);
        open();
    }

    @After
    public void tearDown() throws Exception {
        rig.stopShoutcast();
        // Registers null under the cache's file name, so the cache used here is not handed on to a
        // later test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void open() {
        // Index 1, unlike the index 0 used for the Audio226046 screen.
        controller = rig.open(Audio226048.class, 1);
        screen = controller.get();
    }

    /** Waits for the track-info loader, then tells the title, artist, stream and description shown. */
    private String trackInfo() throws Exception {
        if (screen.infoTask != null) {
            // Waits for the loader when one is set; a timeout or a failure inside the task throws
            // and fails the test.
            screen.infoTask.get(10, TimeUnit.SECONDS);
        }
        rig.runServices();
        // The text views are looked up inside the latest dialog's scroll view.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String shown = "";
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            // Every section ends with '|', and a hidden one gives "-|", so the result always ends
            // in '|'.
            shown += (view.getVisibility() == View.VISIBLE) ? view.getText() + "|" : "-|";
        }
        return shown;
    }

    @Test
    public void listsItsTracksFromTheStandInsPlaylistAndReadsThemBackFromItsFile() throws Exception {
        assertEquals("Melia Live", screen.getTitle());
        AudioItem stream = (AudioItem) list(screen).getItemAtPosition(0);
        // The stream is the first row, with source STREAM and the local server's root as its URI.
        assertEquals("http://localhost:8048/ Melia Live STREAM", stream.uri + " " + stream.title + " " + stream.source);
        assertEquals("Station Chime", ((TextView) list(screen).getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals(PlaylistStatus.SAVED, Audio226048_PlaylistManager.readStatus(screen));
        // This saved file is what the reopened screen reads after the server is gone.
        assertTrue(new File(screen.getFilesDir(), "Audio226048_playlist.json").exists());

        // Without the server only the saved list can give the tracks.
        rig.stopShoutcast();
        controller.pause().stop().destroy();
        rig.runServices();
        Audio226048_PlaylistManager.setCurrentPlaylist(null);
        open();
        // Three rows are read back from the file.
        assertEquals(3, list(screen).getCount());
        assertEquals("http://localhost:8048/", ((AudioItem) list(screen).getItemAtPosition(0)).uri);
    }

    @Test
    public void playsATappedTrackAndPausesIt() {
        list(screen).getChildAt(1).performClick();
        rig.runServices();
        // The current item's URI is the asset path of the chime.
        assertEquals(CHIME, rig.audio.getCurrentItem().uri);
        assertEquals("Station Chime", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));

        screen.findViewById(R.id.pause).performClick();
        rig.runServices();
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
        assertTrue(shown(screen, R.id.play));

        // The paused time blinks until the screen is gone.
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // After destroy the visibility must not change over 500 ms, so the blink has stopped.
        int left = time.getVisibility();
        rig.runFor(500);
        assertEquals(left, time.getVisibility());
    }

    @Test
    public void showsTheStreamsStatusAndTheChimesDetails() throws Exception {
        chooseFromRowMenu(screen, 0, TRACK_INFO);
        // This screen joins the status lines with '\n'.
        assertEquals("Melia Live\n\nMelia Live|-|Online\n0 listening now (0 unique)\nPeak: 0 listeners\nRoom for 8 listeners\n"
                + "128 kbps|The live stream of the local Shoutcast server.|", trackInfo());

        chooseFromRowMenu(screen, 1, TRACK_INFO);
        assertEquals("Station Chime|-|-|The station's three-note chime.|", trackInfo());
        // The item waiting for the dialog is cleared once the info has been shown.
        assertNull(screen.pendingItem);
    }

    @Test
    public void setsTheChimeAsAlarmSound() {
        // Granted directly as permissions, so the choice needs no dialog.
        shadowOf(rig.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        // Gives the content resolver a stream for the new audio entry, so writing the saved copy
        // succeeds.
        shadowOf(rig.app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());

        chooseFromRowMenu(screen, 1, "Set as alarm sound");
        // The rig passes over intents without an action, as this one is.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(rig.app).getNextStartedService()).create().handleIntent();
        rig.runServices();
        // The alarm default is the first entry inserted in the external audio store.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void marksThePlayingTrackInTheCacheAndStopsItFromTheRowMenu() throws Exception {
        list(screen).getChildAt(1).performClick();
        rig.runServices();
        // Stops and starts the screen while the chime plays. The loop then polls for up to ten
        // seconds for the cache to mark the chime PLAYING and fails once the deadline passes.
        controller.stop().start();
        rig.runServices();
        for (long end = System.currentTimeMillis() + 10000; rig.cache.getItem(CHIME).state != CacheItem.ItemState.PLAYING; Thread.sleep(10)) {
            assertTrue("the cache states were not synced", System.currentTimeMillis() < end);
        }

        chooseFromRowMenu(screen, 1, "Stop");
        rig.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());
    }

    @Test
    public void savesTheRemoteChimePlaysItsFileAndDeletesIt() throws Exception {
        // Serves the bundled file at the remote URL until the finally block stops it, even when
        // the test fails.
        HttpServer http = AudioScreenRig.serveBundled(R.string.Audio226048_file_url);
        String uri = rig.app.getString(R.string.Audio226048_file_url);
        // The player stand-in cannot stream the remote file: it plays only from its saved copy.
        DataSource remote = DataSource.toDataSource(uri);
        // No media info for the remote URL, so the player cannot prepare it; any other source gets
        // a five-second duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(remote) ? null : new ShadowMediaPlayer.MediaInfo(5000, 0));
        try {
            chooseFromRowMenu(screen, 2, "Save and play");
            // Saving runs off the main thread, so the test waits until playback has started from
            // the saved copy.
            rig.waitFor(() -> rig.audio.isPlaying());
        } finally {
            http.stop(0);
        }
        assertEquals("Station Chime (download)", text(screen, R.id.track_title));
        File file = new File(rig.cache.getFilePath(uri));
        // The saved copy is expected to be 8044 bytes long.
        assertEquals(8044, file.length());

        chooseFromRowMenu(screen, 2, "Stop");
        // Playback is stopped first, then the saved file is deleted.
        chooseFromRowMenu(screen, 2, "Delete saved file");
        // Deletion is also waited for, until the cache no longer lists the URI.
        rig.waitFor(() -> !rig.cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void remembersAStreamWithoutStatusPageAndTellsWhatItCannotRead() throws Exception {
        // The Shoutcast server is stopped so this server can take port 8048, the stream row's
        // port.
        rig.stopShoutcast();
        int[] asked = {0};
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8048), 0);
        http.createContext("/", exchange -> {
            // A one-element array serves as a counter that the handler lambda can change.
            asked[0]++;
            byte[] page = "<html><body>Not here</body></html>".getBytes("ISO-8859-1");
            // Status 404 with an HTML body.
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        try {
            for (int i = 0; i < 2; i++) {
                chooseFromRowMenu(screen, 0, TRACK_INFO);
                // Both lookups show only title and description, and the second one must not reach
                // the server.
                assertEquals("Melia Live|-|-|The live stream of the local Shoutcast server.|", trackInfo());
            }
        } finally {
            http.stop(0);
        }
        assertEquals(1, asked[0]);
        // The screen remembers the stream's URI as one whose page was HTML.
        assertEquals("http://localhost:8048/", screen.lastBadHtml);

        // pendingItem is set by hand to an item whose asset is not bundled.
        screen.pendingItem = new AudioItem("Audio226048/gone.wav", "Gone", "Not bundled", AudioItem.Source.ASSET);
        screen.showDialog(3);
        // The dialog still lists that item's title and description.
        assertEquals("Gone|-|-|Not bundled|", trackInfo());
        screen.showDialog(3);
        rig.runServices();
        // pendingItem was cleared after the first dialog, so showing it again gives only the
        // failure toast.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doesNotLoadTheListAgainWhileItsManagerLoadsIt() {
        // A LOADING status in the manager's preferences is expected to keep a new screen from
        // starting the manager again.
        screen.getSharedPreferences("com.brirolia.meliavideoshot.Audio226048.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        // Built directly rather than through the rig, so only this screen's service starts are
        // checked.
        Robolectric.buildActivity(Audio226048.class).setup();
        // Drains every started service; none may be the playlist manager.
        for (Intent started; (started = shadowOf(rig.app).getNextStartedService()) != null; ) {
            assertNotEquals(Audio226048_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aRowTappedAfterShuffleOnPlaysTheTrackItShows() {
        String[] tapped = rig.shuffleAndTapAMovedRow(screen);
        // The rig returns two titles after shuffling and tapping a row whose place changed; they
        // must match.
        assertEquals(tapped[0], tapped[1]);
    }
}
