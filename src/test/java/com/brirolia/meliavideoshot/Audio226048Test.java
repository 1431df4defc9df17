package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import shoutcast.ShoutcastServer;

/** The jobs of Audio226048, opened from the start screen, with the Shoutcast stand-in on its port. */
@RunWith(RobolectricTestRunner.class)
public class Audio226048Test {
    private static final String CHIME = "Audio226048/station_chime.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bindPlayer = new Intent("com.brirolia.meliavideoshot.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private final Map<String, Service> services = new HashMap<String, Service>();
    private ShoutcastServer shoutcast;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        shoutcast = new ShoutcastServer(new byte[4000], 8, 64, "Melia Live");
        shoutcast.start(8048);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class.getName(), player);
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, new ComponentName(app, AudioService.class), player.onBind(bindPlayer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    @After
    public void tearDown() throws Exception {
        shoutcast.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the main thread and hands each started service its intent, as the system would. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        Intent started;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((started = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            if (started.filterEquals(bindPlayer) || started.filterEquals(bindCache)) {
                continue;
            }
            Class<?> type = Class.forName(name);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, started).create().handleIntent();
            } else {
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) type).create().get());
                }
                services.get(name).onStartCommand(started, 0, 1);
            }
        }
    }

    private ActivityController<Audio226048> open() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        shadowOf(start.getListView()).performItemClick(1);
        ActivityController<Audio226048> screen = Robolectric.buildActivity(Audio226048.class, shadowOf(start).getNextStartedActivity()).setup();
        run();
        return screen;
    }

    private static RecyclerView list(Audio226048 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Builds the row's menu, as a long press does, and picks the entry with this title. */
    private void pick(Audio226048 screen, int row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                item = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(item);
        run();
    }

    /** Waits for the screen's track-info loader, then shows what its dialog says. */
    private String trackInfo(Audio226048 screen) throws Exception {
        if (screen.infoTask != null) {
            screen.infoTask.get(10, TimeUnit.SECONDS);
        }
        run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String shown = "";
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            shown += (view.getVisibility() == View.VISIBLE) ? view.getText() + "|" : "-|";
        }
        return shown;
    }

    @Test
    public void listsItsTracksFromTheStandInsPlaylistAndReadsThemBackFromItsFile() throws Exception {
        Audio226048 screen = open().get();

        assertEquals("Melia Live", screen.getTitle());
        assertEquals(2, list(screen).getChildCount());
        AudioItem stream = (AudioItem) list(screen).getAdapter().getItem(0);
        assertEquals("http://localhost:8048/ Melia Live STREAM", stream.uri + " " + stream.title + " " + stream.source);
        assertEquals("Station Chime", ((TextView) list(screen).getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals(PlaylistStatus.SAVED, Audio226048_PlaylistManager.readStatus(screen));
        assertTrue(new File(app.getFilesDir(), "Audio226048_playlist.json").exists());

        shoutcast.stop();
        Audio226048 again = open().get();
        assertEquals(2, list(again).getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio226048_PlaylistManager.readStatus(again));
    }

    @Test
    public void playsATappedTrackAndPausesIt() throws Exception {
        Audio226048 screen = open().get();
        list(screen).getChildAt(1).performClick();
        run();

        assertTrue(player.isPlaying());
        assertEquals(CHIME, player.getCurrentItem().uri);
        assertEquals("Station Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void showsTheStreamsStatusAndTheChimesDetails() throws Exception {
        Audio226048 screen = open().get();
        pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Melia Live\n\nMelia Live|-|Online\n0 listening now (0 unique)\nPeak: 0 listeners\nRoom for 8 listeners\n64 kbps|"
                + "The live stream of the local Shoutcast server.|", trackInfo(screen));

        pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Station Chime|-|-|The station's three-note chime.|", trackInfo(screen));
        assertNull(screen.pendingItem);
    }

    @Test
    public void setsTheChimeAsAlarmSound() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());
        Audio226048 screen = open().get();

        pick(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void marksThePlayingTrackInTheCacheAndStopsItFromTheRowMenu() throws Exception {
        ActivityController<Audio226048> controller = open();
        Audio226048 screen = controller.get();
        list(screen).getChildAt(1).performClick();
        run();
        controller.stop().start();
        run();
        for (long end = System.currentTimeMillis() + 10000; cache.getItem(CHIME).state != CacheItem.ItemState.PLAYING; Thread.sleep(10)) {
            assertTrue("cache not synced", System.currentTimeMillis() < end);
        }

        pick(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void remembersAStreamWithoutStatusPageAndTellsWhatItCannotRead() throws Exception {
        Audio226048 screen = open().get();
        shoutcast.stop();
        int[] asked = {0};
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8048), 0);
        http.createContext("/", exchange -> {
            asked[0]++;
            byte[] page = "<html><body>Not here</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        try {
            for (int i = 0; i < 2; i++) {
                pick(screen, 0, R.string.audio_context_menu_track_info);
                assertEquals("Melia Live|-|-|The live stream of the local Shoutcast server.|", trackInfo(screen));
            }
        } finally {
            http.stop(0);
        }
        assertEquals(1, asked[0]);
        assertEquals("http://localhost:8048/", screen.lastBadHtml);

        screen.pendingItem = new AudioItem("Audio226048/gone.wav", "Gone", "Not bundled", AudioItem.Source.ASSET);
        screen.showDialog(3);
        assertEquals("Gone|-|-|Not bundled|", trackInfo(screen));
        screen.showDialog(3);
        run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doesNotLoadTheListAgainWhileItsManagerLoadsIt() throws Exception {
        app.getSharedPreferences("com.brirolia.meliavideoshot.Audio226048.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio226048.class).setup();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(Audio226048_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
    }
}
