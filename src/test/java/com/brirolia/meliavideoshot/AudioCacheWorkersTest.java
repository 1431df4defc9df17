/*
 * Tests the cache worker services by calling onStartCommand on each one directly and reading back
 * what they broadcast. A local receiver turns every result broadcast into one short string, giving
 * a log that each test compares with a list of expected strings. The start helper then waits, with
 * a time limit, until that log has grown by the number of broadcasts the test expects. The last
 * test checks NetworkChecker against the shadowed active network: none, mobile or Wi-Fi.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The worker services' error paths, each started as AudioCacheService starts it, and the network rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * Prefix of every extra key that the workers read and write; request and the receiver add it
     * to the short key names.
     */
    private static final String X = "com.brirolia.meliavideoshot.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Condensed broadcasts in the order the main looper delivered them, shared by start, the
     * receiver and every assertion.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Four workers times six events gives 24 actions, so one receiver catches any result from
        // any worker.
        for (String worker : new String[] {"AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater", "FileDownloader"}) {
            for (String event : new String[] {"LOADED", "FILE_NOT_FOUND", "SAVED", "DOWNLOADING", "CANCELLED", "ERROR"}) {
                filter.addAction("com.brirolia.meliavideoshot." + worker + ".broadcast." + event);
            }
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this also admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra(X + "FILENAME");
                String message = intent.getStringExtra(X + "ERROR_MESSAGE");
                // The key is FILENAME, else KEY, else FROM_URI, and only the first word of an
                // error is kept. For example, the loader's FILE_NOT_FOUND for none.dat with
                // MERGE_AND_DELETE true becomes "AudioCacheLoader.FILE_NOT_FOUND none.dat true".
                results.add(intent.getAction().replace("com.brirolia.meliavideoshot.", "").replace(".broadcast", "")
                        + " " + (name != null ? name : intent.getStringExtra(X + (intent.hasExtra(X + "KEY") ? "KEY" : "FROM_URI")))
                        + (intent.hasExtra(X + "MERGE_AND_DELETE") ? " " + intent.getBooleanExtra(X + "MERGE_AND_DELETE", false) : "")
                        + (message != null ? " " + message.substring(0, message.indexOf(' ')) : ""));
            }
        }, filter);
    }

    /** Starts the service with the intent, as the system would, and waits for its broadcasts. */
    private void start(Service service, Intent intent, int broadcasts) throws InterruptedException {
        // Computed before the call because results may already hold broadcasts from earlier starts
        // in the same test.
        int expected = results.size() + broadcasts;
        service.onStartCommand(intent, 0, expected);
        // Polls at most 500 times, 10 ms apart, which is about five seconds. Idling the looper
        // delivers broadcasts posted from worker threads. A timeout is not an error here; the
        // test's assertEquals reports whatever is missing.
        for (int i = 0; (i < 500) && (results.size() < expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Takes name and value pairs, so extras must have an even length.
     */
    private static Intent request(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + extras[i], extras[i + 1]);
        }
        return intent;
    }

    @Test
    public void loaderSaverAndUpdaterReportMissingAndBrokenFiles() throws Exception {
        // A one-byte file that exists but cannot be read as a cache map, used for the loader and
        // updater error paths.
        Files.write(app.getFileStreamPath("broken.dat").toPath(), new byte[] {1});
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        // none.dat does not exist, so the loader reports FILE_NOT_FOUND and echoes the merge flag.
        start(loader, request("FILENAME", "none.dat").putExtra(X + "MERGE_AND_DELETE", true), 1);
        start(loader, request("FILENAME", "broken.dat"), 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // A file name no cache was registered under; the saver reports ERROR and writes no file.
        start(saver, request("FILENAME", "unregistered.dat"), 1);
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
        // The updater is pointed at the broken file, so its ERROR is keyed by KEY rather than a
        // file name.
        start(updater, request("AUDIO_CACHE_FILENAME", "broken.dat", "KEY", "http://host/a.mp3", "PATH", "/dir/fa"), 1);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());

        assertEquals(Arrays.asList("AudioCacheLoader.FILE_NOT_FOUND none.dat true",
                "AudioCacheLoader.ERROR broken.dat false",
                "AudioCacheSaver.ERROR unregistered.dat",
                "AudioCacheUpdater.ERROR http://host/a.mp3"), results);
        assertFalse(app.getFileStreamPath("unregistered.dat").exists());
    }

    @Test
    public void updaterRecordsADownloadInAFileThatIsNotOpen() throws Exception {
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
        // other.dat does not exist, yet the updater still records the download and broadcasts
        // SAVED.
        start(updater, request("AUDIO_CACHE_FILENAME", "other.dat", "KEY", "http://host/a.mp3", "PATH", "/dir/fa")
                .putExtra(X + "AUTOPLAY", true), 1);

        assertEquals(Arrays.asList("AudioCacheUpdater.SAVED http://host/a.mp3"), results);
        CacheItem item = AudioCacheMap.load(app.getFileStreamPath("other.dat")).getItem("http://host/a.mp3");
        // Reloading the map from disk proves the item was written out as downloaded and pinned,
        // with fileName taken from PATH's last segment, "fa".
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals("fa", item.fileName);
    }

    @Test
    public void downloaderReportsHttpErrorsAndDropsRequestsMadeBeforeACancel() throws Exception {
        // Port 0 picks any free loopback port. The server has no contexts, so it answers every
        // request with a 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String uri = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/missing.mp3";
        String path = new File(app.getFilesDir(), "missing").getPath();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel stamped 2000 is sent without waiting; its CANCELLED broadcast counts toward the
        // next start's one expected broadcast.
        downloader.onStartCommand(request("FROM_URI", uri).setAction(FileDownloader.ACTION_CANCEL).putExtra(X + "TIMESTAMP", 2000L), 0, 1);
        // Stamped 1000, before the cancel, so this request is dropped and broadcasts nothing.
        start(downloader, request("FROM_URI", uri, "TO_PATH", path).putExtra(X + "TIMESTAMP", 1000L), 1);
        // Stamped 3000, after the cancel, so it runs: DOWNLOADING, then ERROR once the server
        // answers 404.
        start(downloader, request("FROM_URI", uri, "TO_PATH", path).putExtra(X + "TIMESTAMP", 3000L), 2);
        server.stop(0);

        assertEquals(Arrays.asList("FileDownloader.CANCELLED " + uri,
                "FileDownloader.DOWNLOADING " + uri,
                "FileDownloader.ERROR " + uri + " HTTP"), results);
        // The failed download leaves no file at the target path.
        assertFalse(new File(path).exists());
    }

    @Test
    public void cachingNeedsANetworkAndAutoDownloadAnUnmeteredOne() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's network is mobile data
        assertTrue(NetworkChecker.isCachingAllowed());
        assertFalse(NetworkChecker.isAutoDownloadAllowed());
        // A connected Wi-Fi network lets auto-download through.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.isAutoDownloadAllowed());
        // With no active network, the device counts as disconnected and caching is refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isNetworkConnected());
        assertFalse(NetworkChecker.isCachingAllowed());
    }
}
