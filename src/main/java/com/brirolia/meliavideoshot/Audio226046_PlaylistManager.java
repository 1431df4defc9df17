/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a saved playlist, checks its age,
 * and on success stores it in the static lastPlaylist. EXPAND builds a new playlist from that one
 * plus string-array resources, then replaces lastPlaylist and can save the result. SAVE writes
 * lastPlaylist to a file. Each step records its status in shared preferences, so static helpers
 * can query progress without a service instance. A CANCEL intent is acted on in onStartCommand,
 * which flags the running loader or builder while the worker thread is busy.
 */
package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226046_PlaylistManager extends IntentService {
    /**
     * Prefix of every action name and of BROADCAST_NS, so broadcast actions share it;
     * getActionPrefix hands it to callers.
     */
    private final static String ACTION_NS = "com.brirolia.meliavideoshot.Audio226046.PlaylistManager.";

    public final static String ACTION_LOAD = ACTION_NS + "action.LOAD";
    public final static String ACTION_SAVE = ACTION_NS + "action.SAVE";
    public final static String ACTION_EXPAND = ACTION_NS + "action.EXPAND";
    public final static String ACTION_CANCEL = ACTION_NS + "action.CANCEL";

    public final static String EXTRA_NS = "com.brirolia.meliavideoshot.PlaylistManager.extra.";

    public final static String EXTRA_FILENAME = EXTRA_NS + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_NS + "PLAYLIST_ID";

    public final static String EXTRA_FILES_RES_ID = EXTRA_NS + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_NS + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS + "TRACK_TYPES_RES_ID";

    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS + "SAVE_AFTER_EXPANDING";

    public final static String EXTRA_STATUS = EXTRA_NS + "STATUS";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; if the extra is absent,
     * onHandleIntent uses one day.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS + "MAX_AGE_MILLISECS";

    private final static String BROADCAST_NS = ACTION_NS + "broadcast.";

    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NS + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_NS + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_NS + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NS + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR = BROADCAST_NS + "ERROR";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist; LOAD and EXPAND replace it and SAVE writes it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistIo playlistLoader = null;
    private volatile Playlist.Builder playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL intent, nothing in this class resets it, so later LOAD or EXPAND
     * intents in the same instance are reported as cancelled.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Assigned in onCreate; every outcome is sent through it, so only receivers in this app see
     * the broadcasts.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio226046_PlaylistManager() {
        super("Audio226046_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio226046_PlaylistManager.ACTION_LOAD, null, context, Audio226046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist only when loading was neither cancelled nor failed and the age
     * check passes; otherwise it returns null. When the loader is cancelled or failed without
     * throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistIo();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when reading ended.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // The playlist is fresh when no maximum age is given, or when its age
                    // lies between zero and the maximum age.
                    long ageOfLoadedPlaylist = now - playlistLoader.timestamp;

                    // With the one-day default of 86,400,000 ms, a playlist saved 90,000,000 ms
                    // earlier is STALE, and so is one whose timestamp lies in the future (negative
                    // age).
                    if (maxAgeMillis <= 0L || (ageOfLoadedPlaylist >= 0L && ageOfLoadedPlaylist <= maxAgeMillis)) {
                        loadedPlaylist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // the saved playlist is older than we will accept
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // A missing file gets its own status, separate from ERROR_LOADING, so receivers of
                // PLAYLIST_NOT_LOADED can tell the two apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any ContextWrapper even while no
     * service instance is running. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.brirolia.meliavideoshot.Audio226046.PlaylistManager",
                                                                            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                                  PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The status ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an error
     * broadcast. A null playlist, a null or empty filename, and an IOException all lead to the
     * error case.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so every path that does not reach the end of a successful write falls
        // into the error branch below.
        boolean failed = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistIo(playlist);

            if(playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.write(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                failed = false;
    
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
                // The saved broadcast is sent only after the status is SAVED, so a receiver that
                // calls readStatus sees the final state.
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        // The status must be set before broadcastError, because that method copies the current
        // status into the intent.
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the status in the field for this instance and in shared preferences for readStatus and
     * the static is* helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences("com.brirolia.meliavideoshot.Audio226046.PlaylistManager",
                                                             Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; callers set the
     * status first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist newPlaylist) {
        Audio226046_PlaylistManager.lastPlaylist = newPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last state written, even one left
     * behind by a service that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_NS;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader's state is not touched; in any other status a
        // loader that is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // cancel a running load, but leave a running save alone
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistIo.IoState.CANCELLED;
            }
        }

        // A builder that is still adding tracks or running is cancelled, so a destroyed service
        // stops expanding.
        if (playlistExpander != null && 
            (playlistExpander.isAddingTracks() || playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }
     
    /**
     * IntentService calls this on its worker thread, one intent at a time, in the order the
     * intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
    
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                              DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    // A null or empty filename never reaches loadPlaylist; it is reported at once
                    // as ERROR_LOADING.
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel flag on the service, the loader or the builder takes precedence over
                // any loaded result, so a playlist read just before cancelling is discarded.
                if (cancelRequested || (playlistLoader != null && (playlistLoader.isCancelled())) || (playlistExpander != null && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                            // lastPlaylist is replaced before the broadcast, so receivers of
                            // PLAYLIST_LOADED can fetch it with getLastPlaylist.
                            Audio226046_PlaylistManager.lastPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, which tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from lastPlaylist, so it needs a prior LOAD or
                // setLastPlaylist; without one it ends as ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps one playlist for the whole expansion, even if the static
                // field changes in the meantime.
                Playlist lastPlaylist = Audio226046_PlaylistManager.lastPlaylist;

                if (lastPlaylist != null) {
                    String lastPlaylistId = lastPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four array ids are needed; each one is passed to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also requires the boolean extra. A null filename passes the
                    // empty-string test, and savePlaylist then ends with ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(filename)) && 
                                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips all the building work.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                        return;
                    } else {
                        if (lastPlaylist != null) {
                            Resources resources = getResources();
    
                            if (resources != null) {
                                // The new builder keeps the source playlist's id and name, so the
                                // expanded playlist takes the old one's place under the same id.
                                playlistExpander = new Playlist.Builder(lastPlaylist.id,
                                                                        lastPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                    // Playlist-level settings are copied from the source, so only
                                    // the track list differs from the old playlist.
                                    playlistExpander.description = lastPlaylist.description;
                                    playlistExpander.hidden = lastPlaylist.hidden;
                                    playlistExpander.category = lastPlaylist.category;
                                    playlistExpander.trackLookupPattern = lastPlaylist.trackLookupPattern;
                                    // The modes come along too, so a shuffled list is built shuffled.
                                    playlistExpander.shuffleMode = lastPlaylist.shuffleMode;
                                    playlistExpander.repeatMode = lastPlaylist.repeatMode;

                                    // The four arrays are passed to addTracks together, and the
                                    // returned object then builds the expanded playlist.
                                    expandedPlaylist = playlistExpander.addTracks(files,
                                                                                  titles,
                                                                                  descriptions,
                                                                                  trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    
                    // A builder cancelled during addTracks or build wins over any result, just as
                    // in the LOAD branch.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion,
                            // because lastPlaylist is replaced only a few lines below.
                            AudioService.onPlaylistExpanded(lastPlaylist);
                            
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                                // lastPlaylist is replaced before the broadcast, so receivers and
                                // a later SAVE see the expanded playlist.
                                Audio226046_PlaylistManager.lastPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        
                            // The save runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, lastPlaylistId);
                        }
                    }
                } else {
                    // No playlist to expand, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist sets SAVING again, but only after it has checked its inputs;
                // setting it here marks the save before those checks run.
                setStatus(PlaylistStatus.SAVING);

                // Saves the static lastPlaylist, which is whatever the last LOAD, EXPAND or
                // setLastPlaylist left there.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread for every start request, before IntentService queues the
     * intent, so a CANCEL reaches the running job without waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the cancel request is handled as soon as it arrives
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The worker thread checks this flag after loading and before building, and the
                // loader and builder are also flagged directly below.
                cancelRequested = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistIo.IoState.CANCELLED;
                }
    
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy once the worker thread finishes, and onDestroy
                // cancels again whatever is still running.
                stopSelf();
            }
        }

        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
