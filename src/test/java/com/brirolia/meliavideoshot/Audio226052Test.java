/*
 * Drives the podcast screen Audio226052 through an AudioScreenRig, which opens it from the start
 * screen, runs the services it starts and runs the stream server that stopShoutcast shuts down.
 * setUp clears the static current playlist and opens a new screen before each test. tearDown stops
 * the stream server and drops the registered cache map, so no test sees another's state. The tests
 * cover the expanded and saved playlist, play and pause, the track info dialog for the stream and
 * bundled files, ringtones, offline saving and deletion through the cache, and shuffle.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.AudioScreenRig.chooseFromRowMenu;
import static com.brirolia.meliavideoshot.AudioScreenRig.list;
import static com.brirolia.meliavideoshot.AudioScreenRig.rows;
import static com.brirolia.meliavideoshot.AudioScreenRig.shown;
import static com.brirolia.meliavideoshot.AudioScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of Melia Podcasts, opened from the start screen, on the shared audio screen rig. */
@RunWith(RobolectricTestRunner.class)
public class Audio226052Test {
    /**
     * Per-test harness built from the stream URL resource; its audio and cache fields are the
     * player and cache the assertions read.
     */
    private AudioScreenRig rig;
    /**
     * Kept so tests can move the screen through its lifecycle (pause, stop, start, resume,
     * destroy) and open it again.
     */
    private ActivityController<Audio226052> controller;
    private Audio226052 screen;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared here; the screen then has to expand or
        // load its list instead of reusing one left by an earlier test.
        Audio226052_PlaylistManager.setCurrentPlaylist(null);
        rig = new AudioScreenRig(R.string.Audio226052_shoutcast_url);
        open();
    }

    @After
    public void tearDown() throws Exception {
        rig.stopShoutcast();
        // Registering null under the cache file name drops the map held for audio_cache.dat, so
        // the next test starts with none in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Reassigns both controller and screen, so after a reopen every helper reads the new screen.
     */
    private void open() {
        controller = rig.open(Audio226052.class, 2);
        screen = controller.get();
    }

    /**
     * Positions follow the row order asserted in the first test: 0 and 1 are bundled episodes, 2
     * is the live stream and 3 is the download copy.
     */
    private AudioItem item(int row) {
        return (AudioItem) list(screen).getItemAtPosition(row);
    }

    /**
     * Reads a text view from the most recent dialog, which is how the track info dialog is
     * checked.
     */
    private static String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTracksExpandedSavedAndLoadedAgain() throws Exception {
        assertEquals("Melia Podcasts", screen.getTitle().toString());
        // The rig joins row titles with ';', leaving one after the last row.
        assertEquals("First Episode;Second Episode;Melia Live;Second Episode (download);", rows(screen));
        assertEquals("http://localhost:8052/", item(2).uri);
        // SAVED shows the expanded list was written out, which the reopen below depends on.
        assertEquals(PlaylistStatus.SAVED, Audio226052_PlaylistManager.readStatus(screen));
        assertEquals(Audio226052.class.getName(), rig.audio.getPlaylist().id);

        // Without the server only the saved list can give the tracks.
        rig.stopShoutcast();
        // The screen is destroyed and its started services are run before the playlist is cleared
        // and the screen is reopened, so the rows asserted next can only come from the saved list.
        controller.pause().stop().destroy();
        rig.runServices();
        Audio226052_PlaylistManager.setCurrentPlaylist(null);
        open();
        assertEquals("First Episode;Second Episode;Melia Live;Second Episode (download);", rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio226052_PlaylistManager.readStatus(screen));
    }

    @Test
    public void playsTheTappedEpisodeAndPausesIt() {
        // Child 1 is the second row, the second bundled episode, so its wav asset becomes the
        // current item.
        list(screen).getChildAt(1).performClick();
        rig.runServices();
        assertEquals("Audio226052/second_episode.wav", rig.audio.getCurrentItem().uri);
        assertEquals("Second Episode", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));

        // Pressing pause swaps the visible control from pause to play once the services have run.
        screen.findViewById(R.id.pause).performClick();
        rig.runServices();
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void showsTheListenersOfTheLiveStream() throws Exception {
        // Row 2 is the live stream; its info arrives later, so the test polls showingTrackInfo
        // through the rig.
        chooseFromRowMenu(screen, 2, "Track info");
        rig.waitFor(() -> screen.showingTrackInfo);
        // The title text holds the stream title twice with a blank line between, built with the
        // platform line separator.
        String crlf = System.lineSeparator();
        assertEquals("Melia Live" + crlf + crlf + "Melia Live", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).endsWith("Room for 8 listeners" + crlf + "128 kbps"));
    }

    @Test
    public void setsAnEpisodeAsTheRingtone() {
        // The ringtone job is given mounted external storage and the write permission before it
        // runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering an output stream for row 1 of the external audio table captures the bytes
        // the screen copies to that URI.
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(rig.app.getContentResolver()).registerOutputStream(sound, copy);
        chooseFromRowMenu(screen, 0, "Set as ringtone");
        rig.runServices();
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE));
        // The copy must be as long as the bundled file, the same length the offline save checks.
        assertEquals(8044, copy.size());
    }

    @Test
    public void savesAnEpisodeForOfflineKeepsItWhenBackAndDeletesIt() throws Exception {
        // Serves the bundled file for the download row; stopped in finally even if waitFor times
        // out.
        HttpServer http = AudioScreenRig.serveBundled(R.string.Audio226052_file_url);
        AudioItem episode = item(3);
        try {
            chooseFromRowMenu(screen, 3, "Save for offline");
            rig.waitFor(() -> rig.cache.getItem(episode.uri).state == CacheItem.ItemState.DOWNLOADED);
        } finally {
            http.stop(0);
        }
        CacheItem saved = rig.cache.getItem(episode.uri);
        File file = new File(rig.cache.getCachedFilePath(saved.fileName));
        assertEquals(8044, file.length());

        // Back on the screen, its cache pass finds the saved file, so the episode stays saved, and
        // sets back a playing mark that the player does not play.
        rig.cache.setItemState(episode.uri, CacheItem.ItemState.PLAYING);
        // Takes the screen through pause, stop, start and resume without destroying it.
        controller.pause().stop().start().resume();
        rig.waitFor(() -> rig.cache.getItem(episode.uri).state == CacheItem.ItemState.STOPPED);
        // pinned stays true, so the saved copy still counts as saved after the pass.
        assertTrue(rig.cache.getItem(episode.uri).pinned);

        chooseFromRowMenu(screen, 3, "Delete saved file");
        // After deletion the item falls back to READY and the file on disk is gone.
        rig.waitFor(() -> rig.cache.getItem(episode.uri).state == CacheItem.ItemState.READY);
        assertFalse(file.exists());
    }

    @Test
    public void anEpisodesInfoShowsItsTagsOrElseItsTitleAndDescription() throws Exception {
        // Each open of an asset gives a different FileDescriptor, so the retriever shadow is keyed
        // on a string built from the offset; the screen's open of the same asset gives the same
        // key, letting the metadata below reach it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = rig.app.getAssets().openFd("Audio226052/first_episode.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melia");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        chooseFromRowMenu(screen, 0, "Track info");
        rig.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Melia Season 1 2025", infoText(R.id.artist_text) + " " + infoText(R.id.album_text) + " " + infoText(R.id.year_text));
        assertEquals("A one-second tone at 330 Hz.", infoText(R.id.description_text));

        // An episode missing from the assets shows its title and description only.
        screen.showingTrackInfo = false;
        // Pointing row 1 at an asset that does not exist makes its tags unreadable.
        item(1).uri = "Audio226052/missing.wav";
        chooseFromRowMenu(screen, 1, "Track info");
        rig.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Second Episode", infoText(R.id.title_text));
        // Without tags the artist line is hidden instead of shown empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals("A one-second tone at 494 Hz.", infoText(R.id.description_text));
    }

    @Test
    public void aStreamWithNoStatusPageIsNotAskedAgainAndNoTrackGivesAnError() throws Exception {
        // Counts requests, so the test can show the page is fetched once for two info requests.
        AtomicInteger asked = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with a bare HTML page, which holds no stream status.
        http.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        http.start();
        AudioItem live = item(2);
        // Port 0 above picks a free port; the live row is pointed at it.
        live.uri = "http://localhost:" + http.getAddress().getPort() + "/";
        try {
            for (int i = 0; i < 2; i++) {
                screen.showingTrackInfo = false;
                chooseFromRowMenu(screen, 2, "Track info");
                rig.waitFor(() -> screen.showingTrackInfo);
                assertEquals("Melia Live", infoText(R.id.title_text));
            }
        } finally {
            http.stop(0);
        }
        // Two dialogs cost one request, and the failing URL is recorded as lastBadHtml.
        assertEquals(1, asked.get());
        assertEquals(live.uri, screen.lastBadHtml);

        // With no track info requested, showing dialog 3 ends in the error toast.
        screen.showDialog(3);
        rig.runServices();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNoRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromRowMenu(screen, 2, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // The live stream is refused before any service starts, so nothing is queued.
        assertEquals(null, shadowOf(rig.app).getNextStartedService());
    }

    @Test
    public void aRowTappedAfterShuffleOnPlaysTheTrackItShows() {
        // The rig shuffles, taps a row that moved and returns two values that must agree.
        String[] tapped = rig.shuffleAndTapAMovedRow(screen);
        assertEquals(tapped[0], tapped[1]);
    }
}
