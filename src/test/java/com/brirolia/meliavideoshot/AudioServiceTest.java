/*
 * Tests AudioService by sending it action intents through onStartCommand and running the main
 * looper, including its virtual clock, until playback reacts. Each test URI is given a
 * three-second media duration, so a track completes after about 3000 ms of looper time. A local
 * receiver stores every service broadcast as the action's last word followed by the state,
 * now-playing text, error message and seek position. The tests cover play, pause, resume, next,
 * previous and stop; loading a list by a pending intent; repeat modes at a track's end; player
 * errors; and assets and cached copies.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Two remote streams and one local path, in the order the test lists use.
     */
    private static final String[] URIS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "/data/cache/c.mp3"};
    private static final String X = "com.brirolia.meliavideoshot.extra.";

    private final List<String> heard = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // Each URI gets a 3000 ms duration, so runFor(3100) always reaches the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.brirolia.meliavideoshot.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the action's last dot, such as STATE_CHANGED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // The fields are joined without separators, with null for a missing string and -1
                // for a missing position. So the Playing state reads "STATE_CHANGED
                // Playingnullnull-1".
                heard.add(action + " " + intent.getStringExtra(X + "STATE") + intent.getStringExtra(X + "NOW_PLAYING_TEXT")
                        + intent.getStringExtra(X + "ERROR_MESSAGE") + intent.getIntExtra(X + "SEEK_POSITION", -1));
            }
        }, filter);
    }

    private static Playlist list(Playlist.RepeatMode repeatMode) {
        String[] titles = {"Song A", "Song B", "Song C"};
        Playlist.Builder builder = new Playlist.Builder("com.brirolia.meliavideoshot.Audio226046", "songs");
        builder.repeatMode = repeatMode;
        // The track types make index 1 the only stream, which is why track 1 reports isStreaming
        // and track 2 does not.
        return builder.addTracks(URIS, titles, titles, new String[]{"file", "stream", "file"}).build();
    }

    /**
     * A negative index leaves out TRACK_INDEX, as the pause, next, prev and stop actions need.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts and player callbacks that the service posted before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's virtual clock, which fires position updates and track completion.
     */
    private void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStopsTheTracksOfItsList() {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent("com.brirolia.meliavideoshot.audio.action.START"));
        assertSame(service, binder.serviceRef.get());
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Song B", service.getTrackTitle());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The expected order is text, track, then Preparing and Playing states, then a first
        // position of 0.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED nullSong Bnull-1, TRACK_CHANGED nullnullnull-1, "
                + "STATE_CHANGED Preparingnullnull-1, STATE_CHANGED Playingnullnull-1, POSITION_CHANGED nullnullnull0]", heard.toString());

        runFor(1000);
        // After one second of looper time, the latest position broadcast reads 1000.
        assertEquals("POSITION_CHANGED nullnullnull1000", heard.get(heard.size() - 1));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the track that is already paused resumes it at 1000 ms instead of restarting it.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());

        // Next moves to index 2, a local file, so streaming ends.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // A stopped service holds no track, reports position -1 and leaves the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLoadedListPlaysTheTrackThatWaitedForIt() throws Exception {
        Context app = service.getApplicationContext();
        Intent play = new Intent("com.brirolia.meliavideoshot.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", "com.brirolia.meliavideoshot.Audio226046");
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio226046_PlaylistManager.getActionPrefix());
        play.putExtra(X + "TITLE", "Song B");
        Intent load = Audio226046_PlaylistManager.buildLoadIntent(app, "list.json");
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        new Playlist.PlaylistIo(list(Playlist.RepeatMode.OFF)).write(app, "list.json");

        // The service has no list yet, so it takes the title from the intent and fires the list's
        // load intent.
        service.onStartCommand(play, 0, 1);
        assertEquals("Song B", service.getTrackTitle());
        Intent started = shadowOf(service.getApplication()).getNextStartedService();
        // The load request reaches the application as a started service.
        assertEquals(Audio226046_PlaylistManager.ACTION_LOAD, started.getAction());

        // An expanded list is saved by its manager, so the service asks for the load once more.
        AudioService.onPlaylistExpanded(list(Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Audio226046_PlaylistManager.ACTION_LOAD, shadowOf(service.getApplication()).getNextStartedService().getAction());

        // The manager is run by hand on the first load request; its result makes the waiting track
        // 1 play.
        Audio226046_PlaylistManager manager = Robolectric.buildIntentService(Audio226046_PlaylistManager.class).create().get();
        manager.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals("com.brirolia.meliavideoshot.Audio226046", service.getPlaylist().id);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatModeAndPrevStaysOnTheFirstTrack() {
        Playlist off = list(Playlist.RepeatMode.OFF);
        service.setPlaylist(off);
        send(service.getPlayAction(), 2);
        // With repeat off, the end of the last track stops playback.
        runFor(3100);
        assertTrue("off stops after the last track", service.isStopped());

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(one);
        send(service.getPlayAction(), 1);
        // With repeat one track, the end of a track restarts the same index.
        runFor(3100);
        assertTrue(service.isPlaying());
        assertEquals("one restarts the track", 1, one.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        service.setPlaylist(all);
        send(service.getPlayAction(), 2);
        // With repeat all, the end of the last track wraps to index 0.
        runFor(3100);
        assertTrue(service.isPlaying());
        assertEquals("all wraps to the first track", 0, all.getCurrentIndex());

        service.setPlaylist(off);
        send(service.getPlayAction(), 0);
        runFor(1000);
        // Prev one second into the first track stays on index 0 and seeks back to 0.
        send(service.getPrevAction(), -1);
        assertEquals(0, off.getCurrentIndex());
        assertEquals("prev at the first track starts it again", 0, service.getPosition());
    }

    @Test
    public void aPlayerErrorStopsAndIsReportedByTheErrorBroadcast() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // An error is scheduled 500 ms in and replaces the info that setUp gave URIS[0].
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), info);
        service.setPlaylist(list(Playlist.RepeatMode.ALL_TRACKS));
        send(service.getPlayAction(), 0);
        // 600 ms passes the error's offset, so the player has failed by the assertion.
        runFor(600);

        assertTrue(service.isStopped());
        // The error broadcast carries "Unable to play" plus the track title.
        assertEquals("ERROR nullnullUnable to play Song A-1", heard.get(heard.size() - 1));
    }

    @Test
    public void playsAnAssetAndTheCachedCopyOfARemoteFile() {
        String remote = "http://localhost/d.mp3";
        // The remote uri itself cannot be played here; its cached copy can.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(remote)) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Index 0 is a bundled asset path; index 1 is remote and can only play from its cached
        // copy.
        String[] uris = {"trackinfo/chime.wav", remote};
        service.setPlaylist(new Playlist.Builder("assets", "assets").addTracks(uris, uris, uris, new String[]{"asset", "file"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        // The map marks the remote URI as a file at the cached path, so next plays that path
        // instead of the URI.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(remote, "/data/cache/d.mp3");
        cache.setItemIsFile(remote, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        send(service.getNextAction(), -1);
        // registerCache is static, so the map is cleared to keep it from leaking into later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(service.isPlaying());
    }
}
