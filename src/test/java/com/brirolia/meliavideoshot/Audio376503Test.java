/*
 * Drives the radio screen Audio376503 through AudioScreenRig, calling the screen's own context
 * menu and click handlers directly instead of going through views. Menu entries are looked up by
 * group id in a ContextMenuBuilder that the screen fills for a row, then passed to
 * onContextItemSelected. The rig then runs any services that were started. The tests cover
 * expanding, saving and reloading the playlist through its manager, playback, the track info
 * fields for the stream and for files (including across a rotation), the notification sound,
 * offline saving with repair of cache states, and a status page that cannot be read.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

/** The jobs of Melia Radio, opened from the start screen, on the shared audio screen rig. */
@RunWith(RobolectricTestRunner.class)
public class Audio376503Test {
    private AudioScreenRig rig;
    private ActivityController<Audio376503> controller;
    private Audio376503 screen;
    /**
     * The screen's R.id.recycler view; looked up again on each open because a reopened screen has
     * a new one.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Audio376503_PlaylistManager.setCurrentPlaylist(null);
        rig = new AudioScreenRig(R.string.Audio376503_stream_url);
        open();
    }

    @After
    public void tearDown() throws Exception {
        rig.stopShoutcast();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Taps Melia Radio on the start screen and starts the screen it opens. */
    private void open() {
        controller = rig.open(Audio376503.class, 3);
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        // Reads from the adapter, not from child views, so any position works whether or not it is
        // laid out.
        return (AudioItem) list.getAdapter().getItem(position);
    }

    /** The row's context menu entry of the group, as the screen builds it. */
    private MenuItem entry(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group, int position) {
        screen.onContextItemSelected(entry(group, position));
        // Runs the services the menu action started, so their effects can be asserted right away.
        rig.runServices();
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void expandsItsListThroughItsManagerThenLoadsAndRefreshesIt() throws Exception {
        assertEquals("Day Bell;Night Bell;Melia Live;Night Bell (download);", AudioScreenRig.rows(screen));
        assertEquals("Audio376503/night_bell.wav", item(1).uri);
        assertEquals("http://localhost:8000/", item(2).uri);
        // The item's source marks row 2 as a live stream, unlike the bundled tracks.
        assertTrue(item(2).source.isLiveStream());
        assertEquals(Audio376503.class.getName(), rig.audio.getPlaylist().id);
        // Nothing has played yet, so the track title shows its empty-state text.
        assertEquals("No track", shown(R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, Audio376503_PlaylistManager.getStatus(screen));
        // The manager writes the playlist as JSON in the files directory, and the offline reopen
        // below reads that file.
        assertTrue(new File(screen.getFilesDir(), "Audio376503_playlist.json").exists());

        // The refresh item starts the manager's EXPAND action; peek checks it without taking it
        // off the queue, so runServices still delivers it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.action.EXPAND",
                shadowOf(rig.app).peekNextStartedService().getAction());
        rig.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio376503_PlaylistManager.getStatus(screen));

        // Without the server only the saved list, loaded by the manager, can give the tracks.
        rig.stopShoutcast();
        controller.pause().stop().destroy();
        rig.runServices();
        Audio376503_PlaylistManager.setCurrentPlaylist(null);
        open();
        assertEquals("Day Bell;Night Bell;Melia Live;Night Bell (download);", AudioScreenRig.rows(screen));
        assertEquals("http://localhost:8000/", item(2).uri);
    }

    @Test
    public void playsTheTappedTrackAndPausesIt() {
        // Calls the screen's handler for row 2, the live stream, instead of clicking a view.
        screen.onItemClick(2);
        rig.runServices();
        assertTrue(rig.audio.isPlaying());
        assertEquals("Melia Live", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        rig.runServices();
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void showsTheLiveStreamsListenersFromItsServer() throws Exception {
        // Group 6 opens track info; for row 2 the shoutcast text comes from the rig's stream
        // server.
        choose(6, 2);
        rig.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Melia Live" + System.lineSeparator() + System.lineSeparator() + "Melia Live", screen.trackInfoTitle);
        // The message argument prints the actual text if the suffix check fails.
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.endsWith("128 kbps"));
    }

    @Test
    public void showsTheArtistAlbumAndYearOfAFile() throws Exception {
        String uri = rig.app.getString(R.string.Audio376503_file_url);
        // The retriever shadow is keyed on the download URL, so these tags reach row 3 only
        // through a source set to that URL.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melia Bells");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        choose(6, 3);
        rig.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Melia Bells", screen.trackInfoArtist);
        assertEquals("Hours", screen.trackInfoAlbum);
        assertEquals("2024", screen.trackInfoYear);
        assertEquals("The night bell, downloaded from the local web server.", screen.trackInfoDescription);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aRotationWhileABundledTracksInfoIsReadShowsItOnTheNewScreen() throws Exception {
        // Services are not run before recreate, so the info read is still pending when the new
        // screen replaces the old one, and the new instance has to show it.
        screen.onContextItemSelected(entry(6, 0));
        screen = controller.recreate().get();
        rig.runServices();
        rig.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Day Bell", screen.trackInfoTitle);
    }

    @Test
    public void setsABundledTrackAsTheNotificationSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(rig.app.getContentResolver()).registerOutputStream(sound, copy);
        // Group 2 on row 0 sets the notification sound; choose has already run the services, so
        // the result is checked at once.
        choose(2, 0);
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(8044, copy.size());
    }

    @Test
    public void savesAFileForOfflineAndKeepsItsCacheStateInStepWithThePlayer() throws Exception {
        // Row 1 must get an entry in each group from 11 to 19 except 15, as shown by whether entry
        // finds one.
        for (int group = 11; group <= 19; group++) {
            assertEquals(group != 15, entry(group, 1) != null);
        }
        String uri = item(3).uri;
        HttpServer http = AudioScreenRig.serveBundled(R.string.Audio376503_file_url);
        try {
            choose(12, 3);
            rig.waitFor(() -> rig.cache.getItem(uri).state == CacheItem.ItemState.DOWNLOADED);
        } finally {
            http.stop(0);
        }
        // The downloaded file must be as long as the bundled file.
        assertEquals(8044, new File(rig.cache.getCachedFilePath(rig.cache.getItem(uri).fileName)).length());

        // A file marked as playing that the player does not play is set back to stopped when the
        // screen comes back and binds the cache again.
        rig.cache.setItemState(uri, CacheItem.ItemState.PLAYING);
        // Stop and start, with no pause or resume, are enough to trigger the repair.
        controller.stop().start();
        rig.waitFor(() -> rig.cache.getItem(uri).state == CacheItem.ItemState.STOPPED);
    }

    @Test
    public void aStreamWhoseStatusPageCannotBeReadIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Backlog 5 on a free loopback port; each connection gets a minimal HTTP/1.0 reply whose
        // body has no status data.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Loops until close() in finally makes accept throw, which ends the thread.
            while (true) {
                try (Socket client = server.accept()) {
                    asked.incrementAndGet();
                    // Reads once to take in the request before replying; the request itself is not
                    // checked.
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html>no status here</html>".getBytes("ISO-8859-1"));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        try {
            AudioItem live = item(2);
            live.uri = "http://localhost:" + server.getLocalPort() + "/radio";
            choose(6, 2);
            rig.waitFor(() -> screen.showingTrackInfo);
            assertEquals(live.uri, screen.lastBadHtml);
            // An unreadable page leaves the shoutcast text empty instead of failing the dialog.
            assertEquals("", screen.trackInfoShoutcast);

            screen.showingTrackInfo = false;
            choose(6, 2);
            rig.waitFor(() -> screen.showingTrackInfo);
            // The second request opens the dialog without a new connection.
            assertEquals(1, asked.get());
        } finally {
            server.close();
        }
    }

    @Test
    public void withNoTrackPendingTheProgressGivesWayToAnError() {
        screen.showDialog(3);
        rig.runServices();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // The error replaces the dialog, so showingTrackInfo stays false.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aRowTappedAfterShuffleOnPlaysTheTrackItShows() {
        // The rig shuffles, taps a row that moved and returns two values that must agree.
        String[] tapped = rig.shuffleAndTapAMovedRow(screen);
        assertEquals(tapped[0], tapped[1]);
    }
}
