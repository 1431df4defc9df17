/*
 * Drives Audio226046_PlaylistManager by calling onHandleIntent directly, then idles the main
 * looper so its local broadcasts reach a receiver. The receiver writes each broadcast into heard
 * as its last action segment and its STATUS extra. setUp clears the manager's static last
 * playlist, so each test starts with no list in memory. The other managers run through
 * Robolectric's IntentServiceController, with a CANCEL sent before their EXPAND job.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio226046PlaylistManagerTest {
    /**
     * The extras' prefix is the same for every manager class tested here.
     */
    private static final String X = "com.brirolia.meliavideoshot.PlaylistManager.extra.";

    private final List<String> heard = new ArrayList<String>();
    private Audio226046_PlaylistManager manager;

    @Before
    public void setUp() {
        Audio226046_PlaylistManager.setLastPlaylist(null);
        // No intent is handled at creation; each test feeds its requests through handle.
        manager = Robolectric.buildIntentService(Audio226046_PlaylistManager.class).create().get();
        listen(Audio226046_PlaylistManager.getActionPrefix());
    }

    /** Writes down each broadcast of the manager with this prefix in heard. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix, then broadcast., then the name.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A broadcast with no STATUS extra is written as null, so a save reads as
                // PLAYLIST_SAVED null.
                heard.add(action + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    private Intent request(String action, String filename) {
        return request(Audio226046_PlaylistManager.class, Audio226046_PlaylistManager.getActionPrefix(), action, filename);
    }

    private Intent request(Class<?> type, String prefix, String action, String filename) {
        // An explicit intent: the action is prefix + action. + name, and the component is the
        // given class.
        Intent intent = new Intent(prefix + "action." + action, null, manager, type);
        if (filename != null) {
            intent.putExtra(X + "FILENAME", filename);
        }
        return intent;
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so heard is filled only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent expandRequest() {
        return expandRequest(request("EXPAND", "list.json"));
    }

    private Intent expandRequest(Intent intent) {
        for (String name : new String[]{"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"}) {
            // All four arrays are the same resource; the expand test expects five tracks built
            // from it.
            intent.putExtra(X + name, R.array.activity_000_classes);
        }
        // Makes the expand also save the list, which adds a PLAYLIST_SAVED broadcast after
        // PLAYLIST_EXPANDED.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadFindsNoFileUntilAListIsSaved() {
        handle(Audio226046_PlaylistManager.buildLoadIntent(manager, "list.json"));
        // No file exists yet, so the load answers NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());

        Audio226046_PlaylistManager.setLastPlaylist(new Playlist.Builder("songs", "Songs")
                .addTracks(new String[]{"http://localhost/a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).build());
        handle(request("SAVE", "list.json"));
        // Cleared so the next load must read the list back from the saved file.
        Audio226046_PlaylistManager.setLastPlaylist(null);
        handle(Audio226046_PlaylistManager.buildLoadIntent(manager, "list.json"));

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED null, PLAYLIST_LOADED null]", heard.toString());
        assertEquals("http://localhost/a.mp3", Audio226046_PlaylistManager.getLastPlaylist().getItem(0).uri);
        assertEquals(PlaylistStatus.FRESH, Audio226046_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        Playlist.Builder template = new Playlist.Builder("songs", "Songs");
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Expanding keeps the template's id and repeat mode while it fills the tracks from the
        // arrays.
        Audio226046_PlaylistManager.setLastPlaylist(template.build());
        handle(expandRequest());

        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
        Playlist expanded = Audio226046_PlaylistManager.getLastPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("songs", expanded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // Loading the saved file gives back the same five tracks.
        handle(Audio226046_PlaylistManager.buildLoadIntent(manager, "list.json"));
        assertEquals(5, Audio226046_PlaylistManager.getLastPlaylist().size());
    }

    @Test
    public void afterCancelTheJobsReportThatTheyWereCancelled() {
        // CANCEL goes through onStartCommand, not the handler, so it takes effect before the
        // EXPAND and LOAD that follow, and each of them reports its own cancelled status.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        Audio226046_PlaylistManager.setLastPlaylist(new Playlist.Builder("songs", "Songs").build());
        handle(expandRequest());
        handle(request("LOAD", "list.json"));

        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", heard.toString());
    }

    /** Sends CANCEL, then EXPAND, to a new manager of the type; tells what it broadcast. */
    private String cancelThenExpand(Class<? extends IntentService> type, String prefix) {
        heard.clear();
        // The receiver from setUp stays registered; this adds one for the other manager's prefix.
        listen(prefix);
        IntentServiceController<? extends IntentService> other =
                Robolectric.buildIntentService(type, expandRequest(request(type, prefix, "EXPAND", "list.json"))).create();
        // The CANCEL arrives through onStartCommand before handleIntent runs the EXPAND given at
        // build time.
        other.get().onStartCommand(request(type, prefix, "CANCEL", null), 0, 1);
        other.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return heard.toString();
    }

    @Test
    public void theOtherManagersAnswerACancelBeforeExpandOnceAndKeepThatStatus() {
        Playlist songs = new Playlist.Builder("songs", "Songs").build();
        // Each of the other managers gets a current playlist, so the EXPAND has a list to work on.
        Audio226048_PlaylistManager.setCurrentPlaylist(songs);
        Audio226052_PlaylistManager.setCurrentPlaylist(songs);
        Audio376503_PlaylistManager.setCurrentPlaylist(songs);

        assertEquals("[ERROR CANCELLED_EXPANDING]", cancelThenExpand(Audio226048_PlaylistManager.class, Audio226048_PlaylistManager.getActionPrefix()));
        // The status is read through the test manager's context and stays CANCELLED_EXPANDING
        // after the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio226048_PlaylistManager.readStatus(manager));
        assertEquals("[ERROR CANCELLED_EXPANDING]", cancelThenExpand(Audio226052_PlaylistManager.class, Audio226052_PlaylistManager.getActionPrefix()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio226052_PlaylistManager.readStatus(manager));
        assertEquals("[ERROR CANCELLED_EXPANDING]", cancelThenExpand(Audio376503_PlaylistManager.class, Audio376503_PlaylistManager.getActionPrefix()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376503_PlaylistManager.getStatus(manager));
    }

    @Test
    public void badRequestsAnswerWithTheErrorBroadcast() {
        // A LOAD and a SAVE with no filename, and an EXPAND with no last playlist, each answer
        // with an ERROR broadcast of their own status.
        handle(request("LOAD", null));
        Audio226046_PlaylistManager.setLastPlaylist(new Playlist.Builder("songs", "Songs").build());
        handle(request("SAVE", null));
        Audio226046_PlaylistManager.setLastPlaylist(null);
        handle(expandRequest());

        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]", heard.toString());
    }
}
