/*
 * Tests for Playlist and its Builder and PlaylistIo helpers: index moves under each repeat mode,
 * shuffling, mapping track type strings to sources, expanding M3U and PLS links fetched over HTTP,
 * cancelling a blocked fetch, and a save-and-load round trip. `serve` starts a JDK HttpServer on a
 * free loopback port, and the builder fetches list files from it. `serve` writes the first bytes
 * of a body before the rest, and it holds the "/stall" response on the `release` latch.
 * `stopServer` opens the latch and shuts the server after each test, so a stalled handler never
 * outlives its test.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Holds only the latest server; a test that serves twice stops the first before calling
     * `serve` again.
     */
    private HttpServer server;
    /**
     * Opened only in `stopServer`, so the "/stall" response stays blocked for the whole test body.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private static Playlist list(String... uris) {
        // Empty title and description arrays; the builder test shows that missing titles become
        // "".
        String[] empty = new String[0];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        return builder.addTracks(uris, empty, empty, types).build();
    }

    /** Serves the path "/<name>" with the text; "/stall" sends a little and then waits. */
    private String serve(final String name, final String text) throws Exception {
        // Port 0 lets the OS choose a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/" + name)) {
                byte[] body = text.getBytes(StandardCharsets.UTF_8);
                // A length of 0 selects chunked transfer, so the body can be sent in pieces.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // At most the first 5 bytes are sent and flushed, so the client is already reading
                // when "/stall" blocks; "#EXTM3U..." sends "#EXTM".
                out.write(body, 0, Math.min(body.length, 5));
                out.flush();
                if (name.equals("stall")) {
                    try {
                        // Waits until the latch opens or 20 seconds pass.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Rest of the body: offset min(len, 5) and count max(0, len - 5); a 3-byte body
                // gives offset 3 and count 0.
                out.write(body, Math.min(body.length, 5), Math.max(0, body.length - 5));
            } else {
                // -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // The base ends in "/", so relative entries in a list resolve beside it, as "song.mp3"
        // does below.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // The latch is opened before stopping, so a handler blocked on "/stall" can finish.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertFalse(p.isValidIndex(-1));
        // An index out of range gives null rather than throwing.
        assertNull(p.getItem(3));

        p.previous();                                   // at the first track, OFF stays there
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);       // a manual step stays on the last track
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);  // the list is over
        // With repeat OFF, ending the last track leaves no current item (index -1).
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);  // plays the same track again
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        // Under ONE_TRACK a manual step still moves on, from 1 to 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("c", p.getCurrentItem().uri);

        p.setCurrentIndex(7);
        // An out-of-range index clears the selection to -1.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheSelectedOne() {
        Playlist p = list("a", "b", "c", "d", "e", "f", "g", "h");
        Playlist same = list("a", "b", "c", "d", "e", "f", "g", "h");
        p.setCurrentIndex(3);
        // Shuffles again until the order differs; each try has a 1 in 40320 chance of keeping the
        // original order of 8 tracks.
        do {
            p.shuffle();
        } while (p.hasSameOrderAs(same));
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        assertEquals(8, uris.size());
        // The selected track stays current after the shuffle, whatever index it moved to.
        assertEquals("d", p.getCurrentItem().uri);
        assertTrue(p.isSameAs(same));
        // `isSameAs` holds for the same tracks in another order, while `matches` fails once the
        // order differs.
        assertFalse(p.matches(same));
        assertTrue(same.matches(list("a", "b", "c", "d", "e", "f", "g", "h")));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void builderMapsTheTrackTypes() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "key";
        builder.playlistId = "com.brirolia.meliavideoshot.Audio226046";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Arrays of different lengths: 4 URIs, 3 titles, 1 description. Type " Stream", with its
        // space and capital letter, still maps to STREAM, and "other" maps to FILE.
        Playlist p = builder.addTracks(new String[]{"a.mp3", "http://h/b.mp3", "http://h/live", "http://h/c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"dA"},
                new String[]{"asset", "file", " Stream", "other"}).build();

        assertEquals("com.brirolia.meliavideoshot.Audio226046", p.id);
        // The builder's `playlistId` becomes the list's id and its `key` becomes the name.
        assertEquals("key", p.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(AudioItem.Source.ASSET, p.getItem(0).source);
        assertEquals("dA", p.getItem(0).description);
        assertEquals(AudioItem.Source.FILE, p.getItem(1).source);
        assertEquals(AudioItem.Source.STREAM, p.getItem(2).source);
        assertEquals(AudioItem.Source.FILE, p.getItem(3).source);
        assertEquals("", p.getItem(3).title);
        assertEquals(AudioService.PlaybackState.Stopped, p.playerState);
    }

    @Test
    public void expandsM3uAndPlsLinks() throws Exception {
        // The -1 duration marks a live stream, "song.mp3" resolves against the list URL, and the
        // blank line is dropped. The plain URL without EXTINF takes the link's own title and
        // description, giving 3 entries plus x.mp3.
        String base = serve("list.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio/one\n"
                + "#EXTINF:120,Song\nsong.mp3\n\nhttp://other/plain.mp3\n");
        Playlist p = new Playlist.Builder("id", "name").addTracks(new String[]{base + "list.m3u", "x.mp3"},
                new String[]{"Link", "X"}, new String[]{"from the link", ""}, new String[]{"m3u", "asset"}).build();
        assertEquals(4, p.size());
        assertEquals("Radio One", p.getItem(0).title);
        assertTrue(p.getItem(0).source.isLiveStream());
        assertEquals(base + "song.mp3", p.getUri(1));
        assertEquals(AudioItem.Source.FILE, p.getItem(1).source);
        assertEquals("Link", p.getItem(2).title);
        assertEquals("from the link", p.getItem(2).description);
        assertEquals("x.mp3", p.getUri(3));
        server.stop(0);

        // Entries are given out of order and are read by number, File1 first. Length -1 marks
        // File1 live, and File2 has no title, so it gets the link's title; the upper-case "PLS"
        // type is accepted.
        base = serve("list.pls", "[playlist]\nFile2=http://b/2.mp3\nLength2=300\nFile1=http://a/1\n"
                + "Title1=Live\nLength1=-1\nNumberOfEntries=2\n");
        p = new Playlist.Builder("id", "name").addTracks(new String[]{base + "list.pls"},
                new String[]{"Link"}, new String[]{""}, new String[]{"PLS"}).build();
        assertEquals(2, p.size());
        assertEquals("http://a/1", p.getUri(0));
        assertEquals("Live", p.getItem(0).title);
        assertTrue(p.getItem(0).source.isLiveStream());
        assertEquals("Link", p.getItem(1).title);
        assertEquals(AudioItem.Source.FILE, p.getItem(1).source);

        // a link that cannot be read gives no list
        Playlist.Builder broken = new Playlist.Builder("id", "name").addTracks(new String[]{base + "missing.pls"},
                new String[]{""}, new String[]{""}, new String[]{"pls"});
        assertNull(broken.build());
        // A fetch that fails (404 here) gives a null build without marking the builder cancelled.
        assertFalse(broken.isCancelled());
    }

    @Test
    public void cancelBreaksOffADownload() throws Exception {
        // The server sends "#EXTM" and then blocks until the test ends.
        String base = serve("stall", "#EXTM3U\nhttp://radio/one\n");
        final Playlist.Builder builder = new Playlist.Builder("id", "name");
        // `addTracks` blocks inside the download, so it runs on its own thread.
        Thread worker = new Thread(() -> builder.addTracks(new String[]{base + "stall", "b.mp3"},
                new String[]{"", ""}, new String[]{"", ""}, new String[]{"m3u", "file"}));
        worker.start();
        long until = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until adding has begun, then waits 200 ms so the read reaches
        // the stalled body.
        while (!builder.isAddingTracks() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertTrue(builder.isRunning());
        // Cancel must free the worker even though the server is still stalled, since the latch
        // opens only in `stopServer`.
        builder.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
        assertFalse(builder.isRunning());
    }

    @Test
    public void savesAndLoadsThePlaylistWithItsSaveTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = list("http://h/a.mp3", "http://h/b.mp3");
        // Fields set away from their defaults so that the round trip shows each one is saved.
        p.getItem(1).artist = "Artist";
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.playerState = AudioService.PlaybackState.Paused;
        p.category = "news";
        p.hidden = true;
        // Lower bound for the save time that `load` reports back.
        long before = System.currentTimeMillis();
        Playlist.PlaylistIo saver = new Playlist.PlaylistIo(p);
        saver.write(context, "test_playlist.json");
        assertEquals(Playlist.PlaylistIo.IoState.SAVED, saver.state);

        Playlist.PlaylistIo loader = new Playlist.PlaylistIo();
        // `load` reads the saved time and records failure; `read` then returns the playlist.
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist back = loader.read(context);
        assertTrue(back.matches(p));
        assertEquals("Artist", back.getItem(1).artist);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, back.playerState);
        assertEquals("news", back.category);
        assertTrue(back.hidden);

        Playlist.PlaylistIo cancelled = new Playlist.PlaylistIo();
        // A loader already marked CANCELLED stays cancelled through `load`, and `read` returns
        // null.
        cancelled.state = Playlist.PlaylistIo.IoState.CANCELLED;
        cancelled.load(context, "test_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));

        Playlist.PlaylistIo missing = new Playlist.PlaylistIo();
        try {
            // A missing file throws FileNotFoundException and leaves the loader marked failed.
            missing.load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
        }
    }
}
