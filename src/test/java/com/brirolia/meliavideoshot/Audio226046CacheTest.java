/*
 * Each test starts a local HTTP server for the remote file and opens the screen through
 * AudioScreenRig. It then picks a row-menu entry and waits on the rig until the cache, the
 * download notification or the player reaches the expected state. The server holds back the second
 * half of the track body until release is counted down, so a test can see a download in progress.
 * tearDown counts down release, stops the server and the rig's Shoutcast side, and registers null
 * for the cache file.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.AudioScreenRig.chooseFromRowMenu;
import static com.brirolia.meliavideoshot.AudioScreenRig.list;
import static com.brirolia.meliavideoshot.AudioScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The row menu's cache jobs of Audio226046 on its list's remote file (the fourth row), served here
 * on the port its address names. The player stand-in cannot stream that file: a track plays only
 * from its cached copy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226046CacheTest {
    /** The track's second half is sent once this is released. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver in anHtmlPageFailsWithTheErrorBroadcast.
     */
    private final List<Intent> errors = new ArrayList<>();
    /** Whether the server answers with an HTML page instead of the track. */
    private volatile boolean html;
    private HttpServer server;
    private String uri;
    private AudioScreenRig rig;
    private ActivityController<Audio226046> controller;
    private Audio226046 screen;

    @Before
    public void setUp() throws Exception {
        // The handler runs on the server's thread, which is why html is volatile.
        server = AudioScreenRig.serve(R.string.Audio226046_file_url, exchange -> {
            if (html) {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes());
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length of 20000 is declared up front while only 10000 bytes are flushed, so
            // the client sees partial progress until release.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.getResponseBody().flush();
            try {
                // Waits at most 10 seconds; after that the second half is sent even without
                // release.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        rig = new AudioScreenRig(R.string.Audio226046_shoutcast_url);
        uri = rig.app.getString(R.string.Audio226046_file_url);
        DataSource remote = DataSource.toDataSource(uri);
        // There is no media info for the remote address, so only a cached copy can play. Every
        // other source reports a 5000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(remote) ? null : new ShadowMediaPlayer.MediaInfo(5000, 0));
        open();
    }

    @After
    public void tearDown() throws Exception {
        // Counting down first lets a handler still holding back the second half finish before
        // stop(0) shuts the server with no delay.
        release.countDown();
        server.stop(0);
        rig.stopShoutcast();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void open() {
        controller = rig.open(Audio226046.class, 0);
        screen = controller.get();
    }

    /** Long-presses the remote file's row and picks the entry of its context menu. */
    private void choose(String entry) {
        // Row index 3 is the fourth row, the remote file; running the services afterwards carries
        // out the job the entry started.
        chooseFromRowMenu(screen, 3, entry);
        rig.runServices();
    }

    private CacheItem.ItemState state(String uri) {
        return rig.cache.getItem(uri).state;
    }

    private Notification progress() {
        NotificationManager manager = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // null when no download notification is showing under that id.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void saveForOfflineDownloadsTheTrackAndTheNextStartKnowsIt() throws Exception {
        choose("Save for offline");
        // Progress above 0 can be seen only while the first half is in and the second is held
        // back.
        rig.waitFor(() -> progress() != null && progress().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheItem.ItemState.DOWNLOADING, state(uri));
        release.countDown();
        rig.waitFor(() -> state(uri) == CacheItem.ItemState.DOWNLOADED);
        // The cached file holds both 10000-byte halves.
        assertEquals(20000, new File(rig.cache.getFilePath(uri)).length());
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        assertNull(progress());

        // The next start: a new process, with only the files left
        controller.pause().stop().destroy();
        rig.runServices();
        rig.stopShoutcast();
        AudioCacheService.registerCache("audio_cache.dat", null);
        rig = new AudioScreenRig(R.string.Audio226046_shoutcast_url);
        open();
        assertTrue(rig.cache.isCached(uri));
        assertEquals(CacheItem.ItemState.DOWNLOADED, state(uri));
    }

    @Test
    public void saveAndPlayDownloadsThenPlaysTheTrack() throws Exception {
        // Released before the request, so the download finishes without waiting.
        release.countDown();
        choose("Save and play");
        rig.waitFor(() -> rig.audio.isPlaying());
        assertTrue(rig.cache.isCached(uri));
        assertEquals("Evening Tone (download)", text(screen, R.id.track_title));
    }

    @Test
    public void stopSavingCancelsTheRunningDownload() throws Exception {
        choose("Save for offline");
        // Cancelled while the server still holds back the second half, so the job is mid-download.
        rig.waitFor(() -> state(uri) == CacheItem.ItemState.DOWNLOADING);
        choose("Stop saving");
        release.countDown();
        rig.waitFor(() -> state(uri) == CacheItem.ItemState.CANCELLED);
        // A cancelled download leaves no partial file and no progress notification.
        assertFalse(new File(rig.cache.getFilePath(uri)).exists());
        assertNull(progress());
    }

    @Test
    public void deleteSavedFileRemovesTheFileAndTheEntry() throws Exception {
        release.countDown();
        choose("Save for offline");
        rig.waitFor(() -> rig.cache.isCached(uri));
        File file = new File(rig.cache.getFilePath(uri));
        choose("Delete saved file");
        rig.waitFor(() -> !rig.cache.isCached(uri));
        assertFalse(file.exists());
        assertEquals(CacheItem.ItemState.READY, state(uri));
    }

    @Test
    public void anHtmlPageFailsWithTheErrorBroadcast() throws Exception {
        // The action and the category must match the cache's error broadcast for the receiver to
        // hear it.
        IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // Set before the request, so the first response is the six-byte HTML page.
        html = true;
        choose("Save for offline");
        rig.waitFor(() -> !errors.isEmpty());
        assertEquals(uri, errors.get(0).getStringExtra("com.brirolia.meliavideoshot.extra.FILE"));
        assertEquals(CacheItem.ItemState.ERROR, state(uri));
        assertFalse(rig.cache.isCached(uri));
    }

    @Test
    public void aTappedSavedTrackPlaysItsFile() throws Exception {
        release.countDown();
        choose("Save for offline");
        rig.waitFor(() -> rig.cache.isCached(uri));
        // A plain tap, not the row menu, plays a track that is already saved.
        AudioScreenRig.row(screen, 3).performClick();
        rig.runServices();
        assertTrue(rig.audio.isPlaying());
        assertFalse("it plays from the file, not over the network", rig.audio.isStreaming());
        assertEquals("Evening Tone (download)", text(screen, R.id.track_title));
    }
}
