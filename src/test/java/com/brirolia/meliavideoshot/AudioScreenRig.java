package com.brirolia.meliavideoshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import shoutcast.ShoutcastServer;

/**
 * Runs an audio screen as the app joins it: opened from its row on the start screen, with a real
 * AudioService and AudioCacheService bound, the services it starts run in order (IntentServices
 * on this thread, but the downloader on its own), and the Shoutcast stand-in serving the list's
 * link on the port the screen's resources name. The media player stand-in is told each track lasts
 * five seconds.
 */
final class AudioScreenRig {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private final ShoutcastServer shoutcast = new ShoutcastServer(new byte[1000], 8, 128, "Melia Live");

    AudioScreenRig(int shoutcastUrl) throws Exception {
        Audio226046_PlaylistManager.setLastPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The player answers any bind; the cache service answers the screens' bind of it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(null));
        int port = Uri.parse(app.getString(shoutcastUrl)).getPort();
        bind(() -> shoutcast.start(port));
    }

    /** Runs start until its port is free: another run of these tests may hold it for a few seconds. */
    private static void bind(Callable<?> start) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                start.call();
                return;
            } catch (BindException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Serves the address of the string setting (a list's remote file) on its port, as the README's web server does. */
    static HttpServer serve(int fileUrl, HttpHandler handler) throws Exception {
        Uri uri = Uri.parse(RuntimeEnvironment.getApplication().getString(fileUrl));
        HttpServer[] server = new HttpServer[1];
        bind(() -> server[0] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0));
        server[0].createContext(uri.getPath(), handler);
        server[0].setExecutor(Executors.newCachedThreadPool());
        server[0].start();
        return server[0];
    }

    /** Serves the bundled file that the address of the string setting names, as the README's web server does. */
    static HttpServer serveBundled(int fileUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] file;
        try (InputStream in = app.getAssets().open(Uri.parse(app.getString(fileUrl)).getPath().substring(1))) {
            file = in.readAllBytes();
        }
        return serve(fileUrl, exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
    }

    void stopShoutcast() throws Exception {
        shoutcast.stop();
    }

    /** Taps the screen's row on the start screen and runs the screen until it has settled. */
    <T extends AndromoActivity> ActivityController<T> open(Class<T> screen, int row) {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        shadowOf(start.getListView()).performItemClick(row);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(start).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Hands each started service its intent, then runs the main thread, until none is left. */
    void runServices() {
        try {
            for (Intent intent = next(); intent != null; intent = next()) {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (isBind(intent)) {
                    continue; // Robolectric lists the binds among the started services
                } else if (cls == FileDownloader.class) {
                    downloader().onStartCommand(intent, 0, 1);
                } else if (cls == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (cls == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                } else {
                    @SuppressWarnings("unchecked")
                    IntentService service = Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Lets the given time pass on the main thread. */
    void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(AndromoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(AndromoActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static ListView list(AndromoActivity screen) {
        return (ListView) screen.findViewById(R.id.recycler);
    }

    /** The titles of the screen's rows, each followed by ';'. */
    static String rows(AndromoActivity screen) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list(screen).getCount(); i++) {
            rows.append(((AudioItem) list(screen).getItemAtPosition(i)).title).append(';');
        }
        return rows.toString();
    }

    /**
     * Turns Shuffle on with its indicator (again, until a shown row's track has moved) and taps
     * that row; returns the title the row showed and the title of what then plays.
     */
    String[] shuffleAndTapAMovedRow(AndromoActivity screen) {
        ListView list = list(screen);
        for (int tries = 0; tries < 20; tries++) {
            String[] shown = new String[list.getChildCount()];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
            }
            screen.findViewById(R.id.indicator_shuffle).performClick();
            runServices();
            runFor(100);
            for (int i = 0; i < shown.length; i++) {
                if (!((AudioItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).title.equals(shown[i])) {
                    View row = list.getChildAt(i);
                    String title = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
                    row.performClick();
                    runServices();
                    return new String[]{title, text(screen, R.id.track_title)};
                }
            }
            screen.findViewById(R.id.indicator_shuffle).performClick(); // off, to shuffle again
            runServices();
        }
        throw new AssertionError("no shuffle moved a shown row");
    }

    /** The view of the row, scrolled into sight as a user would. */
    static View row(AndromoActivity screen, int row) {
        ListView list = list(screen);
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** Long-presses the row and picks the entry of its context menu. */
    static void chooseFromRowMenu(AndromoActivity screen, int row, String entry) {
        row(screen, row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(entry + " is not in the row's menu");
    }

    /** The screens bind the player with its START action and the cache service with none. */
    private boolean isBind(Intent intent) {
        return intent.filterEquals(new Intent("com.brirolia.meliavideoshot.audio.action.START", null, app, AudioService.class))
                || intent.filterEquals(new Intent(app, AudioCacheService.class));
    }

    private FileDownloader downloader;

    /** One downloader, on its own thread as on a device, so a cancel reaches a running download. */
    private FileDownloader downloader() {
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        return downloader;
    }

    /** Runs the services and the main thread until done holds (at most ten seconds). */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runServices();
        }
    }
}
