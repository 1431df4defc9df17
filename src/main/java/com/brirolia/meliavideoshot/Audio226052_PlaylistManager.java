/*
 * Runs playlist work on the IntentService worker thread, choosing by the intent's action: load a
 * playlist file, expand the current playlist with tracks from string-array resources, or save it.
 * Each step records a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can report
 * progress from any component. Results go out as local broadcasts carrying a filename, playlist id
 * or status name. The loaded or expanded playlist is kept in a static field that callers reach
 * through getCurrentPlaylist and setCurrentPlaylist. A cancel intent takes effect in
 * onStartCommand, on the main thread, by flagging the running loader or builder.
 */
package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time in arrival order, so a SAVE queued after a
 * LOAD sees the playlist that the load published.
 */
public class Audio226052_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.brirolia.meliavideoshot.Audio226052.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brirolia.meliavideoshot.PlaylistManager.extra.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * The value is in milliseconds. Zero or a negative value turns the staleness check off, and a
     * missing extra falls back to LOAD_MAX_AGE.
     */
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each service instance for as long as the process lives. It is written
     * by a successful load, a successful expand and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which is well inside int range, so the int
     * product does not overflow before widening.
     */
    private static final long LOAD_MAX_AGE = 24 * 60 * 60 * 1000;
    private static final String PREFS_NAME = "com.brirolia.meliavideoshot.Audio226052.PlaylistManager";
    private static final String STATUS_ATTR = "STATUS";
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value that updateStatus persisted, and is sent as EXTRA_STATUS in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight builder so that onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * Holds the in-flight reader or writer, which is replaced on every load and save, so that
     * cancellation reaches the current operation.
     */
    private volatile Playlist.PlaylistIo loader;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio226052_PlaylistManager() {
        super("Audio226052_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio226052_PlaylistManager.class);
        result.putExtra(Audio226052_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio226052_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return result;
    }

    /**
     * Loads the playlist from the given file. When maxAge is positive, a file older than
     * maxAge milliseconds is reported as stale and not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // A fresh loader per call replaces the field, so a cancel arriving now targets this load
        // rather than an earlier one.
        loader = new Playlist.PlaylistIo();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or reports failure without throwing, no status is
                // written here and null is returned; onHandleIntent checks for the cancelled case
                // itself.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Reject a file that is older than maxAge
                        long fileTimestamp = loader.timestamp;
                        long age = now - fileTimestamp;
                        // Example: with maxAge 86,400,000 and a file written 25 hours ago, age is
                        // 90,000,000, which is greater than maxAge, so the result is STALE and
                        // null is returned. A negative age, meaning a timestamp ahead of the
                        // clock, is also treated as stale.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            updateStatus(PlaylistStatus.STALE);
                        } else { // playlist is fresh enough
                            // The contents are only read once the file has passed the age check,
                            // and AudioService is told about the result before onHandleIntent
                            // publishes it.
                            result = loader.read(this);
                            updateStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first or the
                // compiler rejects it as unreachable.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted state rather than the field, so it works without a running service
     * instance. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for any
     * string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_ATTR)) {
                String statusName = prefs.getString(STATUS_ATTR, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Return the "com.brirolia.meliavideoshot.Audio226052.PlaylistManager." prefix that must be
     * prepended on all actions specific to this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and an
     * error broadcast, the same as an IOException during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The writer replaces loader, and onDestroy's SAVING check is what keeps it from being
            // cancelled there.
            loader = new Playlist.PlaylistIo(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(resultIntent);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is on disk before the
     * broadcast that follows each call.
     */
    private void updateStatus(PlaylistStatus newValue) {
        status = newValue;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_ATTR, newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status first. The filename and
     * the id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reflects the last persisted state, which may have been left
     * by an instance destroyed mid-work.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this LocalBroadcastManager, so results stay
        // within the app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a load still in progress, but let a save finish
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading()) {
                loader.state = Playlist.PlaylistIo.IoState.CANCELLED;
            }
        }
        // The builder is cancelled only while it is still adding tracks or running.
        if (expander != null) {
            if (expander.isAddingTracks() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch sets a status first and then ends in exactly one
     * result or error broadcast, except a successful expand that goes on to save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, a file older than one day counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, LOAD_MAX_AGE);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Report a cancellation that happened while loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // Notify that no playlist was loaded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                        // loader failed without throwing.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    } else if (loadedPlaylist != null) {
                        // Publish the loaded playlist
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on this success path; a cancelled
                        // load leaves it unchanged even if a playlist was read.
                        currentPlaylist = loadedPlaylist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion acts on the shared current playlist; when none is set, ERROR_EXPANDING
                // is broadcast with neither a filename nor an id.
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Get the parameters for expansion
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The filename to save the expanded playlist to
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes the empty-string test; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before the builder exists returns early, so nothing is built
                    // or saved.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        // Load from strings
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the original id and name, the header fields are
                            // copied below, and the tracks are added from the four resource
                            // arrays.
                            expander = new Playlist.Builder(originalPlaylist.id,
                                    originalPlaylist.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = originalPlaylist.title;
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.version = originalPlaylist.version;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a build cancelled part-way counts as
                    // cancelled even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist here, before the shared
                        // field is overwritten with the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify successful expansion
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; // overwrite original playlist
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // Saving runs in the same pass, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it saves whatever the current playlist is
                // when this intent is handled.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach work that the worker thread is doing right now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the loader state directly marks it cancelled, so loadPlaylist and
                    // onHandleIntent treat the load as cancelled.
                    loader.state = Playlist.PlaylistIo.IoState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it, and onHandleIntent treats
        // CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
