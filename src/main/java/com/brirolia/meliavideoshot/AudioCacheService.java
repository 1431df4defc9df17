/*
 * Keeps a map of audio cache items for one named file at a time and runs downloads, loads and
 * saves of that map through other services. Every outcome is reported as a local broadcast.
 * Callers reach it through Intent actions in onStartCommand or directly through the binder.
 * Downloads go to FileDownloader, saving and loading the map go to AudioCacheSaver and
 * AudioCacheLoader, and downloads that finish for a file other than the current one go to
 * AudioCacheUpdater. Four inner receivers take those services' result broadcasts, update the
 * current map and rebroadcast the results under AudioCache actions. The shared state is the
 * current map and filename, the names of the save and load in flight, the pending-download set
 * with the counter that holds foreground status, and a static filename-to-map registry.
 */
package com.brirolia.meliavideoshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache; results and state changes are sent as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Receives the delete results of the current map: success rebroadcasts DELETED with the key
     * and path, and failure sends an ERROR for the key with the unable-to-delete message. It is
     * declared before cache because field initializers run in order, so it is already set when the
     * map below is built.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built here with the delete callback only. statusListener is attached in onCreate, because
     * that field is initialized further down and would still be null at this point. Every later
     * replacement map gets both listeners again.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload that have not ended. While it is above zero the
     * service stays in the foreground. Each receiver path clamps it back to zero instead of
     * letting it go negative.
     */
    private int activeDownloads;

    /**
     * Uris of downloads in flight. The set is created lazily and set back to null when its last
     * uri is removed, so isPending and the receivers test for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file the current map belongs to. An empty value means no file is open, and
     * onStartCommand and setCurrentFile use that to choose their fallback.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress, or empty. startSave refuses a second save of the same name,
     * and only saver results for this name are acted on.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. loadFile ignores a repeat request for it, and a
     * plain loader result for a name that is neither current nor loading is ignored.
     */
    private String loadingFilename;
    /**
     * A name to load once the running save ends; the saver receiver loads it and then clears it.
     */
    private String queuedFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock stamp of the latest change, compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime, when the matching SAVED result arrives.
     */
    private long lastSaveTime;
    /** When the save in progress started; a change after it is not in that save. */
    private long saveStartTime;

    /**
     * Optional extra receiver of every status change, called after the local broadcast is sent.
     */
    private AudioCacheApi.StatusListener externalListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Binder that gives clients direct access to this service
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four result receivers. Each
     * receiver is registered only while its field is null, and onDestroy unregisters and nulls
     * them again, so a new instance registers each of the four once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id audio_cache must match the one
        // getNotificationBuilder uses. Low importance, no lights, no vibration, no badge and
        // secret lock-screen visibility keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a map that is missing or is the shared EMPTY_CACHE instance; normally the field
        // initializer has already left a new map here.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // From here on, every status change in the map stamps lastChangeTime and is rebroadcast.
        cache.statusListener = statusListener;

        // The receivers are registered through LocalBroadcastManager, so only broadcasts sent with
        // it inside this process reach them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brirolia.meliavideoshot.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brirolia.meliavideoshot.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brirolia.meliavideoshot.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brirolia.meliavideoshot.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as in progress yet, so the first startSave for any name goes
                // ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader results. LOADED, FILE_NOT_FOUND and ERROR may also carry MERGE_AND_DELETE,
            // which the receiver treats as the result of a preload from preloadAndMerge.
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater results for downloads whose cache file was not the current one when they
            // finished.
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Dispatches on the action of the starting Intent. LOAD_CACHE and SAVE_CACHE fall back to the
     * current file when no name is given. If neither is set, loadFile and startSave get an empty
     * or null name and return without doing anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method is needed to allow Intents to trigger the service
        String action = intent.getAction();
        String filename;
        if (action.equals("com.brirolia.meliavideoshot.AudioCache.action.START")) {
            // Nothing else to do: this action only puts the service in started state.
        } else if (action.equals("com.brirolia.meliavideoshot.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
            // An empty filename means the current file
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.brirolia.meliavideoshot.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
            // An empty filename means the current file
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set to true, the save runs only when hasUnsavedChanges holds.
            // Without the extra, every request saves, unless a save of the same name is already
            // running.
            if ((!intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.ONLY_IF_CHANGED", false)) ||
                    (hasUnsavedChanges())) {
                saveCache(filename);
            }
        } else if (action.equals("com.brirolia.meliavideoshot.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD")) {
            // The extras map straight onto startDownload's parameters. OVERWRITE becomes force, so
            // a cached file is fetched again.
            startDownload(
                    intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.brirolia.meliavideoshot.AudioCache.action.DELETE")) {
            // The uri to delete travels in FROM_URI, the same extra the download actions use.
            filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI");
            deleteCached(filename);
        }
        // TELL SYSTEM TO NOT RE-START IF SERVICE GETS KILLED
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind later
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters every receiver first, so no result can change state during teardown, and then
     * saves the current map if it changed. The save must start before cache is set to null,
     * because startSave registers that map in the static registry, where it outlives this
     * instance. The map's listeners are cleared afterwards so it no longer calls into the
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above together with the saver receiver, so an earlier save of
        // the same name that never finished does not block this one. With the receivers gone, this
        // instance never sees the result.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Process-wide registry from cache filename to its map. Every instance of this service shares
     * it, and it is created on the first registration. It keeps a map reachable by name after the
     * service switches files or is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the map under the filename, or removes the entry when the map is null. A null or
     * empty filename is ignored, so a map with no name is never registered. A second call with the
     * same name replaces the earlier map.
     */
    static public void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) ||
                (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns the map registered for a name. It returns null for a null or empty name, for an
     * unknown name, or when nothing has been registered yet.
     */
    static public AudioCacheMap findCache(String filename) {
        if ((filename == null) ||
                (filename.length() <= 0) ||
                (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Starts a save of the current map under the current name only when a change is newer than the
     * last recorded save. It runs when the last active download ends and on destroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Writes notfound_ followed by the filename as true into the private AudioCacheService
     * preferences. preloadAndMerge reads the same key and skips such names. apply() commits the
     * edit to memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) &&
                (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands one map to the saver service. It does nothing for an empty name, a null map or a name
     * that is already being saved, so a request made during a running save of that file is
     * dropped, not queued. The saver receives only the name, which is why the map is registered
     * under that name first.
     */
    private void startSave(String filename, final AudioCacheMap fileCache) {
        if ((filename == null) ||
                (filename.length() <= 0) ||
                (fileCache == null) ||
                filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, fileCache);
        intent.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
        // Set before the saver starts so the saver receiver can match the result. The start time
        // is what a later SAVED result records as lastSaveTime.
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // On Android O and later this uses startForegroundService, which requires the started
        // service to enter the foreground soon after it starts. On older releases it is a plain
        // startService.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename the current file. If no map is registered for the name, a new empty map
     * becomes current, is registered and a load is started; the LOADED receiver later calls this
     * method again with mergeCache true. If a map is registered, it is reattached to this
     * service's listeners and becomes current. When mergeCache is set and the registered map
     * differs from the one in use, the map in use is first passed to adoptFrom.
     */
    private void openFile(String filename, boolean mergeCache) {
        AudioCacheMap fileCache = findCache(filename);
        if (fileCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            fileCache.deleteListener = deleteCallback;
            fileCache.statusListener = statusListener;
            if (mergeCache && (cache != null) && (fileCache != cache)) {
                fileCache.adoptFrom(cache);
            }
            cache = fileCache;
        }
        // Set in both branches once the map is chosen. The LOADED receiver accepts a load result
        // only when its name equals this value.
        currentFilename = filename;
    }

    /**
     * Changes and saves are compared by wall-clock time. lastChangeTime is stamped by every status
     * change and by each load, and lastSaveTime, with the time the save started, only by a SAVED
     * result for the save in progress.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused for every notification. Content text and progress are set on this
     * shared builder just before each build, so values from the previous build stay on it until
     * they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            // Set the Icon that will be shown in the notifications bar
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            // Set the alert to not show repetitively
                            .setOnlyAlertOnce(true)
                            // Make it ongoing so it can't be swiped away and the service keeps its
                            // Foreground status
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves whatever map is current at call time under the given name, which need not equal
     * currentFilename.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Adds a uri to the lazily created set. Adding a uri that is already present has no effect, so
     * activeDownloads, not the set size, tracks how many downloads were started.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Attached to every map that becomes current. The stamp comes before the broadcast, so any
     * status change makes hasUnsavedChanges true until a later save.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();
            // Rebroadcasts a status change as a local broadcast
            Intent intent = new Intent();
            intent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brirolia.meliavideoshot.extra.STATUS", status.name());
            intent.putExtra("com.brirolia.meliavideoshot.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to another cache file. SAVED with a non-empty key may send the autoplay
     * PendingIntent and always rebroadcasts DOWNLOADED. All three actions release the download
     * count only if the uri is still in the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.KEY");
                if ((uri != null) &&
                        (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.brirolia.meliavideoshot.extra.PATH");
                    if (intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                // A CanceledException is swallowed, so an autoplay target that no
                                // longer exists does not stop the result from being handled.
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // The uri is still pending only when FileDownloaderReceiver did not release
                    // it, which happens when the current map does not track the uri. Otherwise the
                    // count was already lowered there, and only the DOWNLOADED broadcast is sent.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads -= 1;
                        // When the last download ends, pending changes are saved and
                        // stopForeground(true) removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Unlike SAVED, cancel and error results from the updater only release a pending
                // download and send nothing to listeners.
                String uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.KEY");
                if ((uri != null) &&
                        (uri.length() > 0) &&
                        (isPending(uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.KEY");
                if ((uri != null) &&
                        (uri.length() > 0) &&
                        (isPending(uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. An action is applied when the broadcast's
     * AUDIO_CACHE_FILENAME is the current file or when the current map tracks the uri. DOWNLOADED
     * also passes downloads that belong to other files on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.AUDIO_CACHE_FILENAME");
            // A null filename counts as not current. For example, a download started while file A
            // was open that finishes after the switch to B arrives with A, so current is false and
            // only the isTracked check can apply it to B's map.
            boolean current = (filename != null) && filename.equals(currentFilename);

            String uri;
            String path;
            // Moves the item to DOWNLOADING and adds the uri to the pending set again.
            // activeDownloads is not touched here; only startDownload raises it.
            if ("com.brirolia.meliavideoshot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI");
                if ((uri != null) &&
                        (uri.length() > 0) &&
                        (current || cache.isTracked(uri))) {
                    path = intent.getStringExtra("com.brirolia.meliavideoshot.extra.TO_PATH");
                    cache.setItemState(uri, CacheItem.ItemState.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", uri);
                    localIntent.putExtra("com.brirolia.meliavideoshot.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            // Updates the current map when it owns the download, and then hands the result on for
            // any other file. Both happen for one broadcast when the current map tracks the uri
            // but the download was made for another file.
            if ("com.brirolia.meliavideoshot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (current || cache.isTracked(uri)) {
                        path = intent.getStringExtra("com.brirolia.meliavideoshot.extra.TO_PATH");
                        // The item is marked as a file before the state change, so listeners that
                        // react to DOWNLOADED already see it as a file.
                        cache.setItemIsFile(uri, true);
                        cache.setItemState(uri, CacheItem.ItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // Evaluated before the uri is removed below. For the current file the
                        // count is lowered even when the uri was not in the set; the clamp to zero
                        // absorbs an extra decrement.
                        boolean wasPending = (current || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there
                        path = intent.getStringExtra("com.brirolia.meliavideoshot.extra.TO_PATH");
                        // Nothing is forwarded unless both the owning filename and a destination
                        // path are known.
                        if ((filename != null) && (filename.length() > 0) &&
                                (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent("com.brirolia.meliavideoshot.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first. The extras below then overwrite any of the same
                                // name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brirolia.meliavideoshot.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.brirolia.meliavideoshot.extra.KEY", uri);
                            updaterIntent.putExtra("com.brirolia.meliavideoshot.extra.PATH", path);
                            if (cache.isTracked(uri)) {
                                // The current map's update above has already sent the autoplay intent
                                updaterIntent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false);
                            }
                            // The outcome returns through AudioCacheUpdaterReceiver, which reads
                            // the KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT extras set here.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returns, so the PROGRESS, CANCELLED and ERROR branches below, which are chained
                // to one another with else-if, are never tested for this action.
                return;
            } else if ("com.brirolia.meliavideoshot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI");
                if ((uri != null) &&
                        (uri.length() > 0) &&
                        (current || cache.isTracked(uri))) {
                    // Byte counts default to 0 when absent and are cast to int for the
                    // notification's progress bar.
                    long done = intent.getLongExtra("com.brirolia.meliavideoshot.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.brirolia.meliavideoshot.extra.TOTAL_BYTES", 0);
                    // Update our per-service notification
                    String fileToShow = intent.getStringExtra("com.brirolia.meliavideoshot.extra.TO_PATH");
                    if (fileToShow != null) {
                        // Keeps only the last path segment, looking for a backslash when there is
                        // no slash. For example, /sdcard/cache/song.mp3 becomes song.mp3, and a
                        // bare name stays as it is.
                        int pos = fileToShow.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileToShow.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileToShow = fileToShow.substring(pos + 1);
                        }
                    } else {
                        fileToShow = "";
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileToShow)
                                    .setProgress((int) total, (int) done, false)
                                    .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brirolia.meliavideoshot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI");
                if ((uri != null) &&
                        (uri.length() > 0) &&
                        (current || cache.isTracked(uri))) {
                    // Listeners learn of the cancel only through the status-change broadcast this
                    // state change causes; no separate cancel broadcast is sent here.
                    cache.setItemState(uri, CacheItem.ItemState.CANCELLED);

                    // Unlike DOWNLOADED, the uri leaves the set only inside this check. A tracked
                    // but non-pending uri from another file leaves both the set and the counter
                    // alone.
                    boolean wasPending = (current || isPending(uri));
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brirolia.meliavideoshot.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FROM_URI");
                if ((uri != null) &&
                        (uri.length() > 0) &&
                        (current || cache.isTracked(uri))) {
                    // The state is set before the error broadcast, so listeners already see ERROR
                    // in the map when the broadcast reaches them.
                    cache.setItemState(uri, CacheItem.ItemState.ERROR);

                    String errorMessage = intent.getStringExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) &&
                            (errorMessage.length() > 0)) {
                        // The text goes in ERROR_MESSAGE and the uri in FILE
                        broadcastErrorFor(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = (current || isPending(uri));
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each action applies only to the name in savingFilename. It
     * clears that name so the file can be saved again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                if ((filename != null) &&
                        filename.equals(savingFilename)) {
                    // Only a result for the save this service started counts. A SAVED broadcast
                    // for any other filename leaves the unsaved-changes state as it was. The save
                    // counts from its start, so a change made while it ran is saved next time.
                    lastSaveTime = saveStartTime;
                    // Rebroadcasts the saved result as our own
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // Cleared after the broadcast; from here on startSave accepts this name again.
                    savingFilename = "";
                    // loadFile clears queuedFilename itself when the names match. The clearing
                    // below still removes the name when loadFile returns early because that name
                    // is already loading.
                    if ((queuedFilename != null) &&
                            (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so the map still counts as
                // unsaved.
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                if ((filename != null) &&
                        filename.equals(savingFilename)) {
                    // Rebroadcast the cancelled event
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) &&
                            (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saver errors leave lastSaveTime unchanged, so the next saveIfChanged tries the
                // save again.
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                if ((filename != null) &&
                        filename.equals(savingFilename)) {
                    // Raw error will get lost, but an error will be
                    // rebroadcasted as our own
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) &&
                            (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Results flagged MERGE_AND_DELETE come from preloadAndMerge
     * and fold another file's map into the current one. The other results complete a load started
     * by loadFile and are applied only for the current file or the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean changed = false;
                    if (intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.MERGE_AND_DELETE", false)) {
                        // We switch cache to the preloaded one for that filename, and then we also delete the file we loaded
                        if ((filename.length() > 0) &&
                                (!filename.equals(currentFilename))) {
                            // Only a map registered under the preloaded name can be merged.
                            // Without one, nothing changes and no LOADED is sent.
                            AudioCacheMap fileCache = findCache(filename);
                            if (fileCache != null) {
                                // The listeners are attached before adoptFrom runs, so any status
                                // change it causes reaches this service.
                                fileCache.deleteListener = deleteCallback;
                                fileCache.statusListener = statusListener;
                                if ((fileCache != cache) && (cache != null)) {
                                    fileCache.adoptFrom(cache);
                                }
                                cache = fileCache;
                                // The merged map is registered under the current file's name, so
                                // that name now maps to it.
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Only an existing file is handed to the
                                // asynchronous deleter.
                                File cacheFile = getFileStreamPath(filename);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean ok) {
                                            // The result of deleting the merged cache file is ignored
                                        }
                                    }).execute(cachePath);
                                }
                                // When we merge a cache, we mark it as "Not Found" so we don't preload it just by asking for it
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the registry entry leaves the merged map reachable only
                                // under the current name.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        // The change stamp makes the merged result count as unsaved, so the next
                        // saveIfChanged writes it under the current name. LOADED carries the
                        // merged file's name, not the current one.
                        if (changed) {
                            // Rebroadcasts the loaded result as our own
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // openFile now finds the map registered for this name and makes it
                        // current. With mergeCache true, the map that was in use while loading is
                        // passed to adoptFrom when the two differ.
                        openFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the map switch and the broadcast.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The load has ended, so a later loadFile for that name is not ignored
                        loadingFilename = "";
                    }
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                // Only a cancel for the load in progress is rebroadcast.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    // Rebroadcast the cancelled event
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                // A preload never sets loadingFilename, so its FILE_NOT_FOUND only records the
                // flag.
                if (intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.MERGE_AND_DELETE", false)) {
                    // We remember its "Not Found" status to avoid trying to reload it again
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    // Raw error will get lost, but an error will be
                    // rebroadcasted as our own
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brirolia.meliavideoshot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.brirolia.meliavideoshot.extra.FILENAME");
                if (intent.getBooleanExtra("com.brirolia.meliavideoshot.extra.MERGE_AND_DELETE", false)) {
                    // Errors while preloading a cache to merge are ignored
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    // Raw error will get lost, but an error will be
                    // rebroadcasted as our own
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Accessors for the current cache
     */
    public boolean isTracked(String uri) {
        // Each accessor here delegates to the current map. When no map is set, as after onDestroy,
        // it falls back to false, CacheItem.empty() or an empty path.
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public String getFilePath(String uri) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(uri);
        }
        return path;
    }

    /**
     * The full path of the cache file named by a CacheItem's fileName, or "".
     */
    public String getCachedFilePath(String fileName) {
        String path = "";
        if (cache != null) {
            path = cache.getPathOf(fileName);
        }
        return path;
    }

    public void setItemState(String uri, CacheItem.ItemState state) {
        if (cache != null) {
            cache.setItemState(uri, state);
        }
    }

    public void setDownloadProgress(String uri, int progress) {
        if (cache != null) {
            cache.setDownloadProgress(uri, progress);
        }
    }

    public void setItemIsFile(String uri, boolean isFile) {
        if (cache != null) {
            cache.setItemIsFile(uri, isFile);
        }
    }

    /**
     * Switches the current file. An empty name is ignored, and the same name returns early. With a
     * file open, the old map is registered and saved under the old name, and then openFile
     * switches without merging, so the old map keeps its own entries. With a map but no open file,
     * openFile merges the map in use only if a map is already registered for the new name. With no
     * map at all, openFile runs without merging.
     */
    public void setCurrentFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cache != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename != null) &&
                        (currentFilename.length() > 0)) {
                    // First we cache the current file's cache map, and then we switch to the new one
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    // When nothing was open, use saved cache
                    openFile(newFilename, true);
                    return;
                }
            }
            openFile(newFilename, false);
        }
    }

    /**
     * Deletes the downloaded file for a cached uri. It returns false when there is no map, the uri
     * is empty, there is no network connection or the uri is not cached, and true otherwise. An
     * existing file is deleted asynchronously, and the item is reset only when that succeeds. A
     * missing file resets the item at once, and an empty path leaves the item as it is.
     */
    public boolean deleteCached(final String uri) {
        if ((cache != null) &&
                (uri != null) &&
                (uri.length() > 0) &&
                (NetworkChecker.isNetworkConnected())) {
            if (cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                if ((path != null) &&
                        (path.length() > 0)) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                            @Override
                            public void onResult(boolean ok) {
                                if (ok) {
                                    // The file flag is cleared before READY is set, the same order
                                    // used below for a file that is already missing.
                                    cache.setItemIsFile(uri, false);
                                    cache.setItemState(uri, CacheItem.ItemState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    cache.setItemIsFile(uri, false);
                    cache.setItemState(uri, CacheItem.ItemState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Asks FileDownloader to cancel only items the current map shows as QUEUED or DOWNLOADING; any
     * other state is ignored. FileDownloaderReceiver handles a CANCELLED result for the uri by
     * setting CANCELLED and releasing the count.
     */
    public void cancelDownload(String uri) {
        if ((cache != null)
                && (uri != null)
                && (uri.length() > 0)) {
            CacheItem.ItemState status = cache.getStatus(uri);
            if ((status == CacheItem.ItemState.QUEUED) || (status == CacheItem.ItemState.DOWNLOADING)) {
                final Intent cancelIntent = new Intent("com.brirolia.meliavideoshot.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", uri);
                // The timestamp and the current file name go with the request, just as in
                // startDownload.
                cancelIntent.putExtra("com.brirolia.meliavideoshot.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.brirolia.meliavideoshot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay target.
     */
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, when it is cached and its file still exists
     * (after broadcasting ALREADY_IN_CACHE), or when a download was started. It returns false when
     * there is no map, the uri is empty or there is no network connection.
     */
    public boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayTargetIntent) {
        // Checked before anything else, so a second request for a download in flight reports
        // success without starting again. isPending is false for a null uri.
        if (isPending(uri)) {
            return true;
        }

        if ((cache == null) ||
                (uri == null) ||
                (uri.length() <= 0)) {
            return false;
        }
        // With force the cached copy is ignored. Without force, a cached entry whose file is gone
        // falls through to a new download.
        if ((!force) &&
                (cache.isCached(uri))) {
            // A cached item whose file still exists needs no download
            String path = cache.getFilePath(uri);
            File cached = new File(path);
            if (cached.exists()) {
                cache.setItemState(uri, CacheItem.ItemState.READY);
                Intent intent = new Intent();
                intent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", uri);
                intent.putExtra("com.brirolia.meliavideoshot.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Without a connection nothing changes: the item's state stays as it was and false is
        // returned.
        if (NetworkChecker.isNetworkConnected()) {
            // QUEUED is set first, so the status broadcast and cancelDownload see the item before
            // FileDownloader reports DOWNLOADING.
            cache.setItemState(uri, CacheItem.ItemState.QUEUED);
            String path = "";
            // Guarantees the existence of our cache dir
            File dir = new File(cache.getCachePath());
            // mkdirs returns false when the directory already exists, and its result is not
            // needed.
            dir.mkdirs();
            // Determine the target path of the file and store it in the cache
            path = cache.getTargetFilePath(uri);
            cache.setFilePath(uri, path);
            // Downloads the file

            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.TO_PATH", cache.getFilePath(uri));
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each result with
            // currentFilename to decide which map the result belongs to.
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayTargetIntent != null) {
                downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT", autoplayTargetIntent);
            }
            downloadIntent.putExtra("com.brirolia.meliavideoshot.extra.OVERWRITE", force);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.brirolia.meliavideoshot.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter is raised only when a download is really started, so the early returns
            // above leave neither a count nor the notification behind. Every receiver path that
            // ends a pending download lowers it again, and stopForeground runs when it reaches zero.
            activeDownloads++;
            // Enters the foreground before the downloader starts. The PROGRESS handler reuses the
            // same notification id to update this notification.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // Added after the start. The DOWNLOADING handler adds the same uri again, which the
            // set ignores.
            addPendingDownload(uri);
            return true;
        }
        return false;
    }

    // Tells listeners that a cached file was deleted
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", uri);
        intent.putExtra("com.brirolia.meliavideoshot.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Tells listeners that a file was downloaded
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", uri);
        intent.putExtra("com.brirolia.meliavideoshot.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, sent when a save, load or download failure
     * comes without usable text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.meliavideoshot.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one uri, which goes in FILE, together with a readable message.
     */
    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brirolia.meliavideoshot.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge; in the merge case the name is that of the merged
     * file.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by save and load cancellations, so receivers cannot tell the two apart from the
     * action alone.
     */
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brirolia.meliavideoshot.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Null-safe membership test; a null set means nothing is pending.
     */
    final boolean isPending(String uri) {
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * Starts AudioCacheLoader for a name unless the name is empty or already loading.
     * loadingFilename is set before the start so the matching result is recognized. Maps are not
     * switched here; that happens in the LOADED receiver.
     */
    final void loadFile(String newFilename) {
        if ((newFilename == null) ||
                (newFilename.length() <= 0) ||
                newFilename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", newFilename);
        loadingFilename = newFilename;
        startService(intent);
        // If we're loading the file we had queued for loading, we cancel its queue as we're already loading it
        if (newFilename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Asks the loader for another file's map so it can be merged into the current one. Names
     * flagged notfound_ in preferences are skipped, and so is the current name. loadingFilename is
     * not set, so this request neither blocks nor is blocked by loadFile, and the loader receiver
     * treats results flagged MERGE_AND_DELETE as preloads.
     */
    public void preloadAndMerge(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            // First we check that the file was not already marked as "NotFound" from a previous attempt to load it
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Defaults to false, so a name that was never marked is preloaded.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.brirolia.meliavideoshot.extra.FILENAME", filename);
                    intent.putExtra("com.brirolia.meliavideoshot.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
}
