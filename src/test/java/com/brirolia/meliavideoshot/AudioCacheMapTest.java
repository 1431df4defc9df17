/*
 * Tests AudioCacheMap on its own, without a service. The tests check how state changes create
 * entries and notify a listener, how adoptFrom merges another map, and how save and load carry
 * entries through a file. Every map is built with a null argument. mapWithFile gives the common
 * start: one downloaded entry backed by a file.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.CacheItem.ItemState.DOWNLOADED;
import static com.brirolia.meliavideoshot.CacheItem.ItemState.DOWNLOADING;
import static com.brirolia.meliavideoshot.CacheItem.ItemState.ERROR;
import static com.brirolia.meliavideoshot.CacheItem.ItemState.NONE;
import static com.brirolia.meliavideoshot.CacheItem.ItemState.PLAYING;
import static com.brirolia.meliavideoshot.CacheItem.ItemState.QUEUED;
import static com.brirolia.meliavideoshot.CacheItem.ItemState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * After a save and load, the entry is pinned and its fileName is the last part of the path,
     * "fa" here.
     */
    private static AudioCacheMap mapWithFile(String uri, String path) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(uri, path);
        map.setItemIsFile(uri, true);
        map.setItemState(uri, DOWNLOADED);
        return map;
    }

    @Test
    public void statesMakeEntriesAndOnlyChangesAreTold() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (key, state) -> heard.add(key + " " + state);
        // Progress on an unknown key makes no entry, which stays untracked with state NONE and an
        // empty path.
        map.setDownloadProgress("a", 5);
        assertFalse(map.isTracked("a"));
        assertEquals(NONE, map.getStatus("a"));
        assertEquals("", map.getFilePath("a"));

        map.setItemState("a", QUEUED);
        // The repeated QUEUED is not reported again, so the listener hears two changes, not three.
        map.setItemState("a", QUEUED);
        map.setItemState("a", DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), heard);
        assertFalse(map.isCached("a"));

        // isCached needs both a path and the file flag; state alone left it false.
        map.setFilePath("a", map.getTargetFilePath("a"));
        map.setItemIsFile("a", true);
        assertTrue(map.isCached("a"));
        assertEquals(map.getTargetFilePath("a"), map.getFilePath("a"));
        assertEquals(map.getCachePath(), new File(map.getFilePath("a")).getParent());
        assertNotEquals(map.getTargetFilePath("a"), map.getTargetFilePath("b"));
        // Clearing pinned does not make a cached entry uncached.
        map.getItem("a").pinned = false;
        assertTrue(map.isCached("a"));
    }

    @Test
    public void adoptedEntriesWinButKeepTheFileTheyLack() {
        AudioCacheMap map = mapWithFile("a", "/dir/fa");
        map.setItemState("b", ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setItemState("a", PLAYING);
        other.setItemState("b", QUEUED);
        other.setItemState("c", READY);

        // Other's states replace this map's and add c, but a keeps the path and file flag that
        // other lacks, so it stays cached with fileName "fa".
        map.adoptFrom(other);
        assertEquals(PLAYING, map.getStatus("a"));
        assertTrue(map.isCached("a"));
        assertEquals("fa", map.getItem("a").fileName);
        assertEquals(QUEUED, map.getStatus("b"));
        assertEquals(READY, map.getStatus("c"));
    }

    @Test
    public void theFileFormKeepsTheEntriesAndRefusesOthers() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache.dat");
        AudioCacheMap map = mapWithFile("a", "/dir/fa");
        map.setDownloadProgress("a", 7);
        map.setItemState("b", DOWNLOADING);
        map.save(file);

        AudioCacheMap loaded = AudioCacheMap.load(file);
        CacheItem a = loaded.getItem("a");
        assertEquals(DOWNLOADED, a.state);
        assertTrue(a.pinned);
        assertEquals("fa", a.fileName);
        assertEquals(7, a.progress);
        // A download does not outlive the process that ran it
        assertEquals(QUEUED, loaded.getStatus("b"));

        // Four bytes that are not a saved map must make load throw rather than return a map.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 9});
        assertThrows(IOException.class, () -> AudioCacheMap.load(file));
    }
}
