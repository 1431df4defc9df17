/*
 * Runs AudioCacheService as a plain object against a local HTTP server whose track route sends
 * half its body and then blocks on a latch, so a test can see a download in progress and decide
 * when it ends. Started services do not run by themselves under Robolectric, so runStartedServices
 * builds each named service once and hands it every queued intent. waitFor alternates those runs
 * with the main looper until a condition holds or ten seconds pass. Local broadcasts for cache
 * events are collected in a list that broadcast() searches. The tests cover download, cancel,
 * delete, refusing HTML, saving changes made during a save, and downloads that never start.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs through AudioCacheService, as a bound screen calls it, against a local HTTP
 * server. The services it starts are handed their intents here, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * tearDown registers null under this name to drop the map the service kept for it.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so later intents reach the instance that handled the first one.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The track's second half is sent once this is released. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down after the first 10000 bytes are flushed, so a test can cancel mid-download.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * A new id for each onStartCommand call, as the system gives one per start.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 20000 bytes, which the notification's progress maximum must show.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[10000]);
            body.flush();
            halfSent.countDown();
            try {
                // Waits at most ten seconds, so a test that never releases still lets the exchange
                // finish.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(new byte[10000]);
            exchange.close();
        });
        // An HTML page with status 200, which a download must refuse.
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        // A thread pool keeps the blocked track handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.brirolia.meliavideoshot.AudioCache.broadcast." + event);
        }
        filter.addAction("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Intents that carry the DEFAULT category match only if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked before the server stops.
        release.countDown();
        server.stop(0);
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /** Hands each intent the app started to its service, creating the service first. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue, so services started by a service are handled in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the started services and the main thread until done holds. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for at most ten seconds, failing with "timed out" after that.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A cache service as a screen has it after binding: the shared cache file is opened. */
    private AudioCacheService bindCache() throws Exception {
        // setCurrentFile queues service work and ends with a broadcast; waiting for an empty queue
        // and a broadcast, then clearing the list, leaves each test only its own broadcasts.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile(CACHE_FILE);
        waitFor(() -> shadowOf(app).peekNextStartedService() == null && !broadcasts.isEmpty());
        broadcasts.clear();
        return cache;
    }

    private Intent broadcast(String event) {
        for (Intent intent : broadcasts) {
            // Matches on the action suffix and returns the first match, or null.
            if (intent.getAction().endsWith(".AudioCache.broadcast." + event)) {
                return intent;
            }
        }
        return null;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsATrackAndANewServiceLoadsItFromTheCacheFile() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/track.mp3";
        assertTrue(cache.download(uri));

        // The progress goes above zero once the first half is read, while the server still holds
        // back the rest.
        waitFor(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheItem.ItemState.DOWNLOADING, cache.getItem(uri).state);
        assertEquals(20000, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        release.countDown();

        waitFor(() -> broadcast("SAVED") != null);
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(20000, new File(cache.getCachedFilePath(item.fileName)).length());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(downloadNotification());

        // A new process: the registered maps are gone and only the cache file is left
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.setCurrentFile(CACHE_FILE);
        waitFor(() -> again.isCached(uri));
        assertEquals(CacheItem.ItemState.DOWNLOADED, again.getItem(uri).state);
        // The new service resolves the cached track to the same path the first one wrote.
        assertEquals(cache.getFilePath(uri), again.getCachedFilePath(again.getItem(uri).fileName));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/track.mp3";
        cache.download(uri);
        // Waiting on halfSent as well as DOWNLOADING makes sure bytes are flowing before the
        // cancel.
        waitFor(() -> halfSent.getCount() == 0 && cache.getItem(uri).state == CacheItem.ItemState.DOWNLOADING);

        cache.cancelDownload(uri);
        // Cancel only queues an intent; running it before release lets it stop the download before
        // the rest arrives.
        runStartedServices();
        release.countDown();

        waitFor(() -> cache.getItem(uri).state == CacheItem.ItemState.CANCELLED);
        String path = cache.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left on disk.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(downloadNotification());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/track.mp3";
        // Released before the download, so the whole track is sent at once.
        release.countDown();
        cache.download(uri);
        waitFor(() -> cache.isCached(uri));
        String path = cache.getFilePath(uri);

        assertTrue(cache.deleteCached(uri));
        waitFor(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.ItemState.READY, cache.getItem(uri).state);
        assertEquals(uri, broadcast("DELETED").getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI"));
    }

    @Test
    public void anHtmlPageIsRefusedWithAnError() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/page";
        cache.download(uri);

        waitFor(() -> broadcast("ERROR") != null);
        Intent error = broadcast("ERROR");
        assertEquals(uri, error.getStringExtra("com.brirolia.meliavideoshot.extra.FILE"));
        // The error message names the refused content type.
        assertTrue(error.getStringExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedNextTime() throws Exception {
        AudioCacheService cache = bindCache();
        // A change is made and a save started, a second change comes while the looper runs the
        // save, and a later SAVE_CACHE must still start a service for that unsaved change.
        Intent save = new Intent("com.brirolia.meliavideoshot.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra("com.brirolia.meliavideoshot.extra.ONLY_IF_CHANGED", true);
        cache.setItemState(base + "/a.mp3", CacheItem.ItemState.READY);
        cache.onStartCommand(save, 0, ++startId);
        // Advancing the looper 10 ms between steps puts the second change inside the running save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        cache.setItemState(base + "/b.mp3", CacheItem.ItemState.READY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        waitFor(() -> broadcast("SAVED") != null);

        cache.onStartCommand(save, 0, ++startId);
        assertNotNull("the later change is saved", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadsThatDoNotStartLeaveNoForegroundBehind() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/track.mp3";
        release.countDown();
        cache.download(uri);
        waitFor(() -> broadcast("SAVED") != null);

        // Downloading a track already cached still returns true and broadcasts ALREADY_IN_CACHE
        // instead of fetching it.
        assertTrue(cache.download(uri));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network a new download is refused, and so is an empty URI.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/other.mp3"));
        assertFalse(cache.download(""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, broadcast("ALREADY_IN_CACHE").getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(downloadNotification());
        // None of the three calls left a service start in the queue.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
