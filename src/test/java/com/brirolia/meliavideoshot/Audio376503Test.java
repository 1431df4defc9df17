package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class Audio376503Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio376503> controller;
    private Audio376503 screen;
    private ListView list;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent("com.brirolia.meliavideoshot.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Taps Melia Radio on the start screen and starts the screen it opens. */
    private void open() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        shadowOf(start.getListView()).performItemClick(3);
        controller = Robolectric.buildActivity(Audio376503.class, shadowOf(start).getNextStartedActivity()).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        idle();
    }

    /** Runs the main thread, handing each service started meanwhile to its service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            } else if (name.equals(Audio376503_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio376503_PlaylistManager.class, started).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private AudioItem item(int position) {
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
        idle();
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsOwnTracksAndHandsThemToThePlayer() {
        open();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Day Bell", item(0).title);
        assertEquals("Audio376503/night_bell.wav", item(1).uri);
        assertEquals("http://localhost:8000/radio", item(2).uri);
        assertTrue(item(2).source.isLiveStream());
        assertEquals(Audio376503.class.getName(), audio.getPlaylist().id);
        assertEquals("No track", shown(R.id.track_title));
    }

    @Test
    public void aSavedPlaylistLoadedByItsManagerReplacesTheList() throws Exception {
        open();
        Playlist saved = new Playlist.Builder(Audio376503.class.getName(), "saved").addTracks(new String[]{"Audio376503/night_bell.wav"},
                new String[]{"Saved Bell"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistIo(saved).write(app, "Audio376503_playlist.json");
        Robolectric.buildIntentService(Audio376503_PlaylistManager.class,
                Audio376503_PlaylistManager.createLoadIntent(app, "Audio376503_playlist.json")).create().handleIntent();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Saved Bell", item(0).title);
        // The screen saves what it got back through the manager.
        assertEquals(PlaylistStatus.SAVED, Audio376503_PlaylistManager.getStatus(app));
    }

    @Test
    public void playsTheTappedTrackAndPausesIt() {
        open();
        screen.onItemClick(2);
        idle();
        assertTrue(audio.isPlaying());
        assertEquals("Melia Radio Live", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void showsTheLiveStreamsListenersFromItsServer() throws Exception {
        ShoutcastServer server = new ShoutcastServer(new byte[4000], 20, 96, "Evening news");
        int port = server.start(0);
        try {
            open();
            item(2).uri = "http://localhost:" + port + "/radio";
            choose(6, 2);
            waitFor(() -> screen.showingTrackInfo);
        } finally {
            server.stop();
        }
        assertEquals("Melia Radio Live" + System.lineSeparator() + System.lineSeparator() + "Evening news", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.endsWith("96 kbps"));
    }

    @Test
    public void showsTheArtistAlbumAndYearOfAFile() throws Exception {
        String uri = "http://localhost:9/night_bell.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melia Bells");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        item(1).source = AudioItem.Source.FILE;
        item(1).uri = uri;
        choose(6, 1);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Melia Bells", screen.trackInfoArtist);
        assertEquals("Hours", screen.trackInfoAlbum);
        assertEquals("2024", screen.trackInfoYear);
        assertEquals("A one-second bell at 523 Hz.", screen.trackInfoDescription);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsABundledTrackAsTheNotificationSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(sound, copy);
        open();
        choose(2, 0);
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(8044, copy.size());
    }

    @Test
    public void savesAFileForOfflineAndKeepsItsCacheStateInStepWithThePlayer() throws Exception {
        open();
        for (int group = 11; group <= 19; group++) {
            assertEquals(group != 15, entry(group, 1) != null);
        }
        AudioItem file = item(1);
        file.source = AudioItem.Source.FILE;
        file.uri = "http://localhost:9/night_bell.wav";
        choose(12, 1);
        assertEquals(CacheItem.ItemState.QUEUED, cache.getItem(file.uri).state);

        // A file marked as playing that the player does not play is set back to stopped when the
        // screen comes back and binds the cache again.
        cache.setItemState(file.uri, CacheItem.ItemState.PLAYING);
        controller.stop().start();
        waitFor(() -> cache.getItem(file.uri).state == CacheItem.ItemState.STOPPED);
    }

    @Test
    public void aStreamWhoseStatusPageCannotBeReadIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    asked.incrementAndGet();
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html>no status here</html>".getBytes("ISO-8859-1"));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        try {
            open();
            AudioItem live = item(2);
            live.uri = "http://localhost:" + server.getLocalPort() + "/radio";
            choose(6, 2);
            waitFor(() -> screen.showingTrackInfo);
            assertEquals(live.uri, screen.lastBadHtml);
            assertEquals("", screen.trackInfoShoutcast);

            screen.showingTrackInfo = false;
            choose(6, 2);
            waitFor(() -> screen.showingTrackInfo);
            assertEquals(1, asked.get());
        } finally {
            server.close();
        }
    }

    @Test
    public void withNoTrackPendingTheProgressGivesWayToAnError() {
        open();
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }
}
