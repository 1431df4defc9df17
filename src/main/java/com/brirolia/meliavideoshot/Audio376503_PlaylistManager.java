/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: startService intents
 * are handled one at a time on a worker thread in onHandleIntent, while a cancel is caught earlier
 * on the main thread in onStartCommand. Loading reads a file through Playlist.PlaylistIo and
 * rejects it when older than a maximum age. Expanding rebuilds the shared current playlist with
 * tracks from four string-array resources and may then save it, while saving writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can query progress, and results go out as local broadcasts
 * carrying the filename, playlist id or status name.
 */
package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents, so a load, expand and save never overlap inside one instance;
 * onStartCommand and onDestroy touch the shared fields from the main thread, which is why those
 * fields are volatile.
 */
public class Audio376503_PlaylistManager extends IntentService {

    /**
     * Every action string is this prefix plus a suffix, and getActionPrefix returns it unchanged.
     */
    private static final String ACTION_PREFIX = "com.brirolia.meliavideoshot.Audio376503.PlaylistManager.";

    // Supported actions for startService() Intents

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Works on currentPlaylist rather than a file and reads the four *_RES_ID extras, plus
     * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING when a save should follow.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand; when it later reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Supported actions for broadcast Intents

    private static final String BROADCAST_PREFIX = "com.brirolia.meliavideoshot.Audio376503.PlaylistManager.";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; the playlist itself is reached through
     * getCurrentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS holds the status name at that moment,
     * such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS; the filename and playlist id are added only when non-null.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    // Supported extras for Intents.

    private static final String PREFIX = "com.brirolia.meliavideoshot.PlaylistManager.";

    /**
     * Package-visible, unlike the other extras, and built from a different prefix than the action
     * strings.
     */
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Zero or less turns the age check off; createLoadIntent sends 0, and a load intent without
     * this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Has no effect when EXTRA_FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    /**
     * Preference file mirroring the status, so getStatus can read it without a service instance.
     */
    private static final  String SHARED_PREF_NAME = "com.brirolia.meliavideoshot.Audio376503.PlaylistManager";

    private static final String STATUS_NAME = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the I/O object and builder of the latest operation, so onStartCommand and onDestroy can
     * cancel them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistIo store = null;
    private volatile Playlist.Builder builder = null;

    /**
     * Set only by a cancel intent and never cleared, so later load and expand requests handled by
     * this instance also see it.
     */
    private volatile boolean cancelled = false;

    /**
     * Obtained in onCreate; these broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Returns a playlist only when the read succeeds and passes the age check, then also setting
     * FRESH and notifying AudioService. Otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status unchanged when the store reports itself cancelled or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistIo();
        if (store != null) {
            try {
                // Read before load, so the age is measured from when the request started.
                long nowTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    // A saved time stamp lying in the future also counts as stale.
                    long staleness = nowTime - store.timestamp;
                    // Example: timestamp 1000 and now 4000 give staleness 3000, accepted under a
                    // limit of 5000; a limit of 2000 marks it STALE and the method returns null.
                    if (maxAgeMillis <= 0 || (staleness >= 0 && staleness <= maxAgeMillis)) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Return playlist whether non-null or null depending upon what happened above.
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gives NOT_FOUND and prints nothing.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistIo held in store, so a cancel can reach it. Ends with SAVED and
     * a PLAYLIST_SAVED broadcast, or ERROR_SAVING and an error broadcast; a null playlist, or a
     * null or empty filename, fails without touching the disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = true;

        if (playlist == null || filename == null || "".equals(filename)) {
            saved = false;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistIo(playlist);
            if (store != null) {
                try {
                    store.write(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }

        // Status is settled before broadcasting because broadcastError reports the status field.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        if (saved) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
        }
        else {
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field, so callers must set the final status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }


    /**
     * Updates the field used in this instance's broadcasts and the preference read by the static
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor statusEditor = null;
        if (sharedPrefs != null) {
            statusEditor = sharedPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(STATUS_NAME, this.status.name());
                // commit writes synchronously, so a getStatus right after sees the new value; the
                // enum name is stored so getStatus can rebuild it with valueOf.
                statusEditor.commit();
            }
        }
    }

    /**
     * Max age 0 means the saved file is used whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio376503_PlaylistManager.class);
        intent.putExtra(Audio376503_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio376503_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any check, so isLoadingOrExpanding reports true during the
                // work.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio376503_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(Audio376503_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // Fails at once; an empty name is still sent in the error broadcast, while a null
                // one is left out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result, so even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING; builder still holds the one from any earlier
                    // expand in this instance.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only on success, so a failed load keeps the previous playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_FILENAME, filename);
                        localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_STATUS, status.name());
                        localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from the static playlist, so a load or setCurrentPlaylist must have
                // supplied one; without it the request ends with ERROR_EXPANDING and no playlist
                // id.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(Audio376503_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio376503_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        Audio376503_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio376503_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(Audio376503_PlaylistManager.EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so a save is still
                    // attempted and savePlaylist then reports ERROR_SAVING; only an empty string
                    // turns saving off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        Audio376503_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building returns at once, leaving
                    // currentPlaylist as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id, name and metadata, and the four
                            // resource arrays are handed to addTracks together.
                            builder = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = oldPlaylist.description;
                                builder.author = oldPlaylist.author;
                                builder.category = oldPlaylist.category;
                                builder.coverImage = oldPlaylist.coverImage;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled from onStartCommand or onDestroy ends here even if build
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(Audio376503_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // Runs on this worker thread after the broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio376503_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel can reach work already in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // The state field is set directly, and onHandleIntent then sees it through
                    // store.isCancelled().
                    store.state = Playlist.PlaylistIo.IoState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio376503_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio376503_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onHandleIntent and its helpers broadcast through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread and cancels only the store and builder the worker may still be
     * using.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, a write in progress is left running when the service is
        // destroyed. Only reads, or writes outside SAVING, are marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
            (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistIo.IoState.CANCELLED;
        }

        // Cancels a builder caught while adding tracks or running, which an expand in progress
        // then reports as CANCELLED_EXPANDING.
        if (builder != null && (builder.isAddingTracks() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads the persisted status, so it works without a running service and gives UNKNOWN when
     * nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_NAME)) {
            String name = sharedPrefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code install a playlist for a later expand or save without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these checks reads the preferences afresh through getStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = getStatus(context);
        return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = getStatus(context);
        return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
    }


}
