/*
 * Runs an audio playlist screen: a list of tracks with player controls that drive a bound
 * AudioService through start intents, while a bound AudioCacheService keeps each track's cache
 * state in line with disk and player. onStart binds both services and registers three local
 * broadcast receivers. onStop saves an expandable list, cancels the cache sync, unbinds and
 * unregisters, so the receivers and service references are live only between those two calls. The
 * list is either built from resource arrays in onCreate or comes back from the playlist manager
 * service through LOADED, NOT_LOADED and EXPANDED broadcasts, which put it into the field, the
 * adapter and the player. Player broadcasts move the seek bar, times, title and play or pause
 * buttons, and the row context menu routes per-track actions such as set-as-sound, share, caching
 * and track info, which uses dialogs 2 and 3.
 */
package com.brirolia.meliavideoshot;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own row-click and row-context-menu listener for PlaylistAdapter; refreshAdapter
 * passes this activity to the adapter constructor three times, once for each role.
 */
public class Audio226048 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Turns the player's local broadcasts into control updates. STATE_CHANGED carries the new
     * state as an enum name, POSITION_CHANGED a seek position, NOW_PLAYING_TEXT_CHANGED the title
     * text and ERROR a message that takes the place of the title. Every broadcast is dropped
     * unless the service currently holds a list that isSameAs this activity's list, so playback
     * started from another list never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ours;
            ours = isCurrentPlaylistPlaying();

            if (!ours) {
                return;
            }

            if ("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirolia.meliavideoshot.extra.STATE");
                intent.getIntExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant: a
                // missing extra makes it throw NullPointerException and an unknown name makes it
                // throw IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title is taken from the service when one is
                    // bound, the pause button replaces play, and the seek bar and current time go
                    // back to zero before the first position broadcast for the new track arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // schedules the once-a-second progress updater, which keeps reposting
                        // itself only while the service reports that it is playing.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        // Stop blinking while playing
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        // Start blinking while paused
                        startBlinking();
                        break;

                    // On Stopped the title is blanked only when it is not already the no-track
                    // string, so a stop that follows a reset by refreshPlaybackUi keeps showing
                    // that string instead of an empty label.
                    case Stopped:
                        resetPosition();
                        updatePlayPauseVisibility(false);
                        // Don't blink while stopped
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Reached for every STATE_CHANGED, including states the switch does not list,
                // after the controls above have been set, so every row is rebuilt from the current
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent. It uses the same units
                    // as the seek bar's max, which refreshPlaybackUi takes from getDuration, and
                    // TimeFormat.format turns it into the label text.
                    int pos = intent.getIntExtra("com.brirolia.meliavideoshot.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirolia.meliavideoshot.extra.NOW_PLAYING_TEXT");
                // Text choice: a missing or empty text shows the no-track string; a non-empty text
                // is blanked while the service is Stopped and the title is not the no-track
                // string, which matches the Stopped branch above; otherwise the text is shown as
                // sent. For example, a stopped service sending "Song" while the label reads "Song"
                // leaves the label empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirolia.meliavideoshot.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title unchanged.
                String text = intent.getStringExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirolia.meliavideoshot.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Takes the playlist manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current list, stamp it with the stored repeat and shuffle modes, merge it with
     * what the player holds and redraw. LOADED also saves it back and refreshes the player
     * controls, while EXPANDED calls stopRefreshing. PLAYLIST_NOT_LOADED falls back to expanding
     * the list from the resource arrays, whose reply comes back through this same receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old list. It is true when the service holds no list at all, so a fresh
                // service also receives the new list, and false whenever no service is bound.
                boolean audioServicePlaylistIsSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes replace whatever modes the loaded list carries, so the user's
                // last shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repMode = getRepeatMode();
                Playlist.ShuffleMode shufMode = getShuffleMode();

                Playlist list = Audio226048_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen untouched: nothing is merged,
                // saved or handed to the player.
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shufMode;

                    // mergePlaylist carries the player's current index and state into the new list
                    // when the player is on the same list, and hands the list to the service
                    // unless the service holds an unrelated list.
                    mergePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // The list, with the modes just applied, becomes the manager's current list
                    // again and a SAVE request goes out to the same json file.
                    savePlaylist();

                    if (audioServicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a list to the service also resets startPosition to 0.
                        // The same pair of steps appears wherever setPlaylist is called.
                        audioService.startPosition = 0;
                    }

                    // Runs after the list swap so that isCurrentPlaylistPlaying, which the
                    // controls depend on, compares against the new list.
                    refreshPlaybackUi();

                    // refreshPlaybackUi never starts the blinker, so a track of this list that is
                    // paused is checked for here to make the current time blink again after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list the list is rebuilt from the resource arrays; the
                // outcome arrives here again as PLAYLIST_EXPANDED or as ERROR.
                expandPlaylist();
            } else if ("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServicePlaylistIsSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repMode = getRepeatMode();
                Playlist.ShuffleMode shufMode = getShuffleMode();

                Playlist list = Audio226048_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shufMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (audioServicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no list, so every expansion reply ends the
                // refresh started by expandPlaylist.
                stopRefreshing();
            } else if ("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the refresh started by
                // expandPlaylist. valueOf throws IllegalArgumentException for a status name that
                // is not a PlaylistStatus constant.
                String statusName =
                        intent.getStringExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that brings each tracked cache entry of the activity's list in line with the
     * files on disk and with the player. It clears file flags whose file is gone, confirms or
     * resets DOWNLOADED entries, starts queued downloads when allowed, demotes PLAYING or
     * STREAMING entries that are no longer current, and marks the current item PLAYING, STREAMING
     * or PAUSED. The result tells whether anything was rewritten, and only then are the rows
     * redrawn. The activity field must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio226048 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Set whenever an entry is rewritten; it becomes the Boolean result handed to
            // onPostExecute.
            Boolean changed = false;

            // Make sure the playlist and the cache service are available
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network checks are read once per pass, so a network change in the middle of
                // a pass takes effect only on the next sync.
                boolean cachingAllowed = NetworkChecker.isCachingAllowed();
                boolean autoDownloadAllowed = NetworkChecker.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // playingThis tells whether the player holds this list. When it does not,
                    // every PLAYING or STREAMING entry is demoted to STOPPED and no item is marked
                    // as current, whatever sameItem holds.
                    boolean playingThis = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    AudioItem currentItem = playingThis
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each item, so cancel(true) from startCacheSync
                    // or onStop ends the pass between items; entries already rewritten stay as
                    // written.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry keeps its state and only loses its file flag when
                                // the file is missing. When caching is not allowed the file counts
                                // as missing, so the flag is cleared even if the file is still on
                                // disk.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cachingAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(
                                                        activity.audioCacheService.getCachedFilePath(
                                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // The cached file is missing
                                        activity.audioCacheService.setItemIsFile(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(
                                                        activity.audioCacheService.getCachedFilePath(
                                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemIsFile(url, true);
                                    } else {
                                        // No file?  Just remove the stale state
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.ItemState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.ItemState state = cacheItem.state;
                                // A queued item downloads only when auto-download is allowed and
                                // the item is cacheable and not a live stream; otherwise it stays
                                // QUEUED for a later pass.
                                if (autoDownloadAllowed && (state == CacheItem.ItemState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.ItemState.PLAYING)
                                        || (state == CacheItem.ItemState.STREAMING)) {
                                    // Demotion happens when the player is on another list or on
                                    // another item of this one, so at most the current item keeps
                                    // a PLAYING or STREAMING state.
                                    if (!playingThis || !sameItem) {
                                        // Item is no longer current
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.ItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and a stopped player
                            // leaves the entry as it was. This runs whether or not the url is
                            // tracked by the cache service.
                            if (playingThis && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.ItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            url, CacheItem.ItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run: no queued download starts
                    // and no play state is touched.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cachingAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(
                                                        activity.audioCacheService.getCachedFilePath(
                                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // The cached file is missing
                                        activity.audioCacheService.setItemIsFile(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(
                                                        activity.audioCacheService.getCachedFilePath(
                                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemIsFile(url, true);
                                    } else {
                                        // No file? Just remove the stale state
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.ItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled pass never redraws, and neither does a pass that rewrote nothing.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Stays -1 until onCreate replaces it with ResourceNames.getDefaultSourceIndex; share text
     * falls back to the name of this source when nothing else is available.
     */
    int audioSourceId = -1;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady and used as the background colour of the music controls.
     */
    private int toolbarSwatch;
    /**
     * Copy of the title last passed to setTrackTitle. It is saved in the instance state and
     * compared with the no-track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * The three receiver fields are non-null exactly while the receiver is registered: onStart
     * creates and registers each one only when its field is null, and onStop unregisters it and
     * clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop; startCacheSync needs it together
     * with serviceBound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest sync pass; starting a new pass or stopping the activity cancels the one
     * held here.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True while the info dialog, id 2, is meant to be on screen. It survives recreation through
     * the instance state and decides whether onPrepareDialog fills the dialog's views.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the info dialog, taken in onSaveInstanceState and reapplied when
     * the description is shown again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info the progress dialog, id 3, is waiting for. It is saved as a Parcelable
     * so a recreated activity can resume the fetch, and cleared once the fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    ContentLoaderTask infoTask;
    /**
     * isNewHtml is false for the url held here, so onPrepareDialog skips the stream info loader
     * for it and shows empty stream info instead. Declared volatile, so a write from another
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for an expandable
     * list.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * Asks for playback from the first track once both the list and the service exist;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set when a refresh starts before the options menu has been built, so onCreateOptionsMenu can
     * start it once the refresh item is found; saved across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with pendingTrackIndex it carries a set-as-sound request across the permission
     * dialog and the write-settings screen; -1 in either field means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints start as the same mostly opaque white in ARGB form; applyToolbarColors replaces
     * them from the theme or the toolbar badge colour.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBinding is raised when a bind is requested and serviceBound when the connection
     * arrives; onStart binds only when both are false, so a bind in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility phase of the blinking current-time label, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. refreshAdapter
     * and onServiceConnected each consume it once both the list and the service exist, and reset
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection. On connect it takes the service from the binder, refreshes the controls
     * and reconciles lists: a service with no list or an empty one receives this list, a service
     * holding a list that isSameAs this one becomes the source and the activity adopts that very
     * object, and a service holding another list is left alone. A pending autoplay then runs, and
     * the cache sync is tried.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio226048.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio226048.this.serviceBound = true;
                // Refresh the title, in case a track is currently playing
                Audio226048.this.refreshPlaybackUi();
                if (Audio226048.this.audioService != null) {
                    boolean usePlaylist = Audio226048.this.isCurrentPlaylistPlaying();

                    if (usePlaylist) {
                        // Start blinking when in paused state
                        if (Audio226048.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            Audio226048.this.startBlinking();
                        }
                    }
                }
                if (Audio226048.this.playlist != null && Audio226048.this.audioService != null) {
                    Playlist servicePl = Audio226048.this.audioService.getPlaylist();
                    if (servicePl == null || servicePl.size() == 0) {
                        Audio226048.this.audioService.setPlaylist(Audio226048.this.playlist);
                        Audio226048.this.audioService.startPosition = 0;
                        Audio226048.this.audioService.setAutoPlay(false);
                    } else if (Audio226048.this.playlist.isSameAs(servicePl)) {
                        // Adopting the service's object means both fields refer to one list, so
                        // index and order changes made by the service are what the rows show.
                        Audio226048.this.playlist = servicePl;
                        Audio226048.this.audioService.startPosition = 0;
                        Audio226048.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Audio226048.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePl);
                        }
                    }
                    // Covers a service that connects after the list was built: an explicit track
                    // index wins over autoPlayPending, which plays from the first track, and both
                    // markers are cleared afterwards.
                    if (Audio226048.this.autoPlayTrack >= 0) {
                        Audio226048.this.playTrackAt(Audio226048.this.autoPlayTrack);
                        Audio226048.this.autoPlayTrack = -1;
                        Audio226048.this.autoPlayPending = false;
                    } else if (Audio226048.this.autoPlayPending) {
                        Audio226048.this.playTrackAt(0);
                        Audio226048.this.autoPlayPending = false;
                    }
                }
                Audio226048.this.updateModeIndicators();
                // The sync starts only once both connections are up, so whichever of the two
                // connects last is the one that starts it.
                Audio226048.this.startCacheSync();
                    }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Audio226048.this.serviceBound = false;
        }
    };
    /**
     * Cache connection. On connect it points the cache service at its shared data file, merges
     * this screen's own cache file into it, and tries to start the sync, which needs the player
     * connection too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio226048.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio226048.this.cacheBound = true;
            Audio226048.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio226048.this.audioCacheService.preloadAndMerge("Audio226048_cache.dat");
            Audio226048.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
                Audio226048.this.cacheBound = false;
                Audio226048.this.infoLoader = null;
            }
        };

    /**
     * Toggles the current-time label between View.VISIBLE and View.INVISIBLE every tick while
     * paused. Using INVISIBLE rather than GONE keeps the label's space, so the other
     * controls do not shift.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (Audio226048.this.currentTimeView != null) {
                Audio226048.this.currentTimeView.setVisibility(Audio226048.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                // From the initial false, the first tick hides the label, so the time disappears
                // as soon as blinking starts.
                Audio226048.this.blinkOn = !Audio226048.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the time label and reposts itself through the seek bar only while isPlaying is true,
     * so the chain ends at the first tick after playback pauses or stops. A position of -1 is
     * written to the bar as is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Audio226048.this.audioService != null && Audio226048.this.seekBar != null) {
                position = Audio226048.this.audioService.getPosition();
                if (position != -1) {
                    Audio226048.this.seekBar.setProgress(position);
                    Audio226048.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    Audio226048.this.seekBar.setProgress(position);
                    Audio226048.this.setCurrentTime("0:00");
                }
                if (Audio226048.this.audioService.isPlaying()) {
                    Audio226048.this.seekBar.postDelayed(Audio226048.this.progressUpdater, 1000L);

                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. A non-empty title
     * gets a bracketed list of whichever of artist, album and year are non-empty, joined by
     * commas, and the uri is appended after a space when hasUrl is true; an item without a title
     * falls back to its uri alone. For example title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)" followed by a space and the uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    details += ")";
                    title = details;
                }
                if (audioItem.hasUrl()) {
                    // The title is non-empty in this branch, so the space before the uri is always
                    // added.
                    text = title.length() > 0 ? title + " " : title;
                    text = text + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * First half of the set-as-sound flow. requestCode is 1 ringtone, 2 notification or 3 alarm,
     * and trackIndex the track's index. Both are parked in the pending fields so the permission
     * callback can finish the job.
     */
    private void requestMediaPermissionThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first and only its
            // positive answer sends the system request, using the pending code as request code so
            // onRequestPermissionsResult can map it back to a media type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio226048.this.pendingRequestCode = -1;
                                Audio226048.this.pendingTrackIndex = -1;

                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio226048.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio226048.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio226048.this.pendingRequestCode = -1;
                                Audio226048.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio226048.this.pendingRequestCode = -1;
                        Audio226048.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system request goes out at once; the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission already held, the request code is mapped to the media type: 1 to
            // ringtone, 2 to notification, and 3 to alarm.
            switch (requestCode) {
                case 1: {
                    this.setMediaAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setMediaAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setMediaAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            // The request is finished on this path, so the pending fields go back to -1 and no
            // later callback acts on it.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list if it is younger than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // The same json file name is used by savePlaylist, expandPlaylist and the cache-and-play
        // load intent, so load, save and expand all work on one file.
        Intent intent = new Intent("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.action.LOAD", null, this, Audio226048_PlaylistManager.class);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio226048_playlist.json");
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info fields for item and shows dialog 2, with all the work done later through the
     * handler rather than in the caller. The progress dialog 3 is removed first. A null or empty
     * dialogResult leaves only the title and description; otherwise the title gets the result's
     * description after a blank line, and the stream status, listener counts, peak, maximum and
     * bitrate become the stream text, one per line. Artist, album and year are always cleared, so
     * those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final DialogResult dialogResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio226048.this.removeDialog(3);
                    String shoutcastText = "";
                    // The check uses ==, so only null or the very object DialogResult.empty()
                    // returns counts as empty.
                    if (dialogResult == null || dialogResult == DialogResult.empty()) {
                        Audio226048.this.trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        Audio226048.this.trackInfoTitle = dialogResult.getDescription().length() > 0 ? item.title + eol + eol + dialogResult.getDescription() : item.title;
                        // online is an int flag; any non-zero value reads as online.
                        int state = dialogResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = Audio226048.this.getString(state) + eol + Audio226048.this.getString(R.string.metadata_current_listeners, new Object[]{dialogResult.currentListeners, dialogResult.uniqueListeners}) + eol + Audio226048.this.getString(R.string.metadata_peak_listeners, new Object[]{dialogResult.peakListeners}) + eol + Audio226048.this.getString(R.string.metadata_max_listeners, new Object[]{dialogResult.maxListeners}) + eol + Audio226048.this.getString(R.string.metadata_bitrate, new Object[]{dialogResult.bitrate});
                    }
                    Audio226048.this.trackInfoShoutcast = shoutcastText;
                    Audio226048.this.trackInfoArtist = "";
                    Audio226048.this.trackInfoAlbum = "";
                    Audio226048.this.trackInfoYear = "";
                    Audio226048.this.trackInfoDescription = item.description;
                    Audio226048.this.trackInfoScrollY = 0;
                    Audio226048.this.trackInfoShowing = true;
                    Audio226048.this.showDialog(2);

                    String url = item.uri;
                    Audio226048.this.isNewHtml(url);
                }
            });
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields. It also runs before
     * trackInfoShowing is set, so the track-info helpers can fill the views first.
     */
    void refreshTrackInfoViews() {
        TextView textView;
        View heading;
        View line;
        ScrollView scrollview;

        // Nothing is filled in until the info dialog's view has been inflated.
        if (this.trackInfoView == null) return;

        // An empty or missing title falls back to the track_has_no_title string instead of hiding
        // the row, unlike the sections below.
        textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String titleText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                    ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
            textView.setText(titleText);
        }
        heading = this.trackInfoView.findViewById(R.id.artist_heading);
        line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream text and description all follow one pattern: a non-empty
        // value shows its heading, divider and text, and an empty or null one hides all three with
        // GONE so the dialog closes up around them.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    final ScrollView scroll = scrollview;
                    // Posted to the scroll view so it runs after the view has taken the new text,
                    // restoring the saved trackInfoScrollY, which is 0 for a freshly opened
                    // dialog.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, Audio226048.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The steps showTrackInfo takes besides filling the fields: the finished request is
     * dropped and the dialog opens at the top.
     */
    void resetTrackInfoState() {
        this.infoTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets and persists the shuffle mode on both the activity's list and the service's list.
     * message is shown as a toast only when non-empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the activity's list at once; turning it off only changes
            // the mode and keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if(audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when its order differs from the
            // activity's list, so when both fields hold the one object just shuffled above it is
            // not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrderAs(this.playlist))) {
                serviceList.shuffle();
            }
        }
        // A shuffle reorders the rows, so they are redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key back with valueOf, so only ShuffleMode constant
                // names may be stored here.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the current image with the active tint; SEQUENTIAL and any other mode
     * also reset the image to the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets repeat mode on the service and the list, redraws the indicator and persists the mode
     * under REPEAT_MODE. message is shown as a toast only when non-empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
     * drawable and end up apart only by tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Both buttons share the one click listener, which tells them apart by its which argument; a
     * back press or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds our list. In every
     * other case the play button is shown. Both views are looked up lazily, because onStop does
     * not clear them.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean ours = playing && this.isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (ours) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (ours) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url other than lastBadHtml. A null url is never new, so
     * onPrepareDialog shows empty stream info for it instead of starting a loader.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Set-as-sound entry used when settings cannot be written. After the user agrees, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes from the pending fields, continuing into requestMediaPermissionThenSet only if
     * writing is now allowed. Any other answer, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
         this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio226048.this.pendingRequestCode = -1;
                        Audio226048.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirolia.meliavideoshot"));
                        Audio226048.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio226048.this.pendingRequestCode = -1;
                        Audio226048.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio226048.this.pendingRequestCode = -1;
                Audio226048.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the bound service while keeping the track the service is on. If the
     * service's list does not match the activity's list but isSameAs the new one, the current
     * index is carried over: taken from the service's list when its item there is the service's
     * current item, else searched in the new list by item and then by uri; an index that is not
     * valid in the new list is not applied. A service holding an unrelated list gets nothing. Both
     * callers assign the field to newPlaylist before calling.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList;
            serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        currentIndex = -1;
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service holds a list, so savePosition
                // later stores it under playerState.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, so a new message changes the text of
            // the toast already on screen instead of queueing another one.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means the active tint is resolved from the toolbar theme. If the theme cannot be
     * resolved, the previous active tint is kept. The inactive tint equals the active one unless
     * the theme provides its own.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, theme));
                this.activeTint = color;
            }
        } else {
            this.activeTint = color;
        }
        this.inactiveTint = this.activeTint;
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, theme), this.activeTint);
        }
        // Play, pause, previous, next, the title and both times take the active tint; only the
        // shuffle and repeat indicators take the inactive tint, which updateShuffleIcon and
        // updateRepeatIcon then recolour per mode.
        ImageView image = (ImageView)this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeTint);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeTint);
        }
        image = (ImageView)this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeTint);
        }
    }

    /**
     * mediaType must be RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because
     * getMediaTypeLabel throws on anything else. The actual work happens in SetRingtoneService.
     */
    private void setMediaAsType(int trackIndex, int mediaType) {
        // The checks run in order: external storage mounted, a list present, a valid item, not a
        // live stream, and a phone for ringtones. Each failure shows its own long toast and stops;
        // an invalid index ends up as the could-not-get-item toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getMediaTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused on devices without telephony.
                    if (!this.isCellPhone() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getMediaTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row. The list's current index is set first and the item is taken from
     * the adapter at the same index; only when both an item and a service exist is the list handed
     * over and a play intent with the index sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // When the service is not bound yet, binding on the play intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed here at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws
     * IllegalArgumentException.
     */
    private String getMediaTypeLabel(int mediaType) {
        int labelId;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            }
        }
        return this.getString(labelId);
    }

    /**
     * statusText changes even when the view is not found, so the saved state and the no-track
     * checks follow the intended title rather than what is on screen.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * the json file afterwards. A list built with only this screen's key, automatic expansion, the
     * stored modes and the class name as id is set as the manager's current list before the
     * service starts. startRefreshing runs at once, and the receiver calls stopRefreshing on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio226048_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio226048/playlist_706295_591227_226048";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio226048_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226048_track_files);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226048_track_titles);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226048_track_descriptions);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226048_track_types);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio226048_playlist.json");
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    /**
     * Shows this.playlist in the recycler view, creating the adapter on first use, then scrolls to
     * the row index savePosition stored, or 0 if none. When both the list and the service exist it
     * also resolves a pending autoplay, and both autoplay markers are cleared whether or not
     * playback started, so each autoplay request is tried once.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio226048));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences opens this activity's own preference file, separate from the shared
            // file getPrefs opens: row index and player state live here, the modes there.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean audioServicePlaylistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Parsed as isStopped() || (isPaused() && !same): autoplay starts when the
                    // service is stopped, or when it is paused on a different list. A service
                    // paused on this same list is not restarted.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !audioServicePlaylistIsSame) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean audioServicePlaylistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !audioServicePlaylistIsSame) {
                        this.playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirolia.meliavideoshot.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. The list and service
     * fallbacks are reached only when getPrefs returns null, because valueOf never returns null
     * and throws IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Resolves the mode the same way as getRepeatMode, with PLAYLIST_MODE as the key and
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for refreshAdapter to
     * scroll back to, plus the list's player state and current index. Nothing is saved until
     * onCreate has created the layout manager.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = first != -1 ? first : 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds a list that isSameAs this one, whatever its playback
     * state, so a paused or stopped service on this list counts too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can;
        can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when no manager
     * is returned it also counts as a phone.
     */
    private boolean isCellPhone() {
        boolean isPhone = false;
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");

        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * When the refresh menu item exists it is updated now and the flag cleared; otherwise the flag
     * stays set so onCreateOptionsMenu can act on it once the item exists.
     */
    private void startRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.b(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    private void resetPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * refreshInProgress is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start the refresh again.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.a(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the controls from the service; the seek bar is looked up on every call because
     * onStop clears it. When the service holds this list, the bar is enabled, its max is the track
     * duration, position and both times are copied, the title is filled only when missing or
     * showing no-track, the progress updater is scheduled while playing and user drags seek the
     * player. Otherwise everything resets: bar disabled at 0, both times 0:00, title no-track,
     * blinking stopped and rows redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentTimeText = "0:00";
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    // A duration of -1 shows as 0:00 in the total-time label.
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        // Only changes made by the user reach the player; progress set by the
                        // updater or by broadcasts has byUser false. If another list took over the
                        // service since the listener was set, a drag only moves the time label.
                        if (byUser && Audio226048.this.audioService != null) {
                            if (Audio226048.this.isCurrentPlaylistPlaying()) {
                                Audio226048.this.audioService.seekTo(progress);
                            }
                            Audio226048.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * this.playlist becomes the manager's current list before the SAVE intent starts, and the
     * manager is given the same json file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.action.SAVE", null, this, Audio226048_PlaylistManager.class);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio226048_playlist.json");
        Audio226048_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Once both services are bound, brings the list's cache states in line with the player.
     */
    private void startCacheSync() {
        if (!this.serviceBound || !this.cacheBound) {
            return;
        }
        // A running pass is cancelled before the new one starts, so the older pass stops at its
        // next item check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both steps need the time label, so nothing happens until setCurrentTime or the blinker setup
     * has looked the label up; once it exists the label is left visible whatever phase the blinker
     * was in.
     */
    void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids tell onContextItemSelected what to do: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 to 19 cache and player actions. The item id carries the track index.
     * Ringtone is offered only on phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info is offered only for a non-null item; a null item gets the generic
                    // header, and the remaining actions are added either way.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && this.isCellPhone()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Groups 11 to 19: the cache and player actions of onContextItemSelected (15
                // plays, as 14).
                int[] actions = {R.string.audio_context_menu_cache_and_play, R.string.audio_context_menu_cache_only,
                        R.string.audio_context_menu_stop_caching, R.string.audio_context_menu_play, 0,
                        R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                        R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete_cached};
                for (int i = 0; i < actions.length; i++) {
                    // A 0 entry keeps its slot because the group id is 11 plus the array index:
                    // the fifth entry is 0, so group 15 is never added while pause stays at group
                    // 16 and delete at 19.
                    if (actions[i] != 0) {
                        contextMenu.add(11 + i, position, 0, actions[i]);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio226048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * requestWriteSettingsThenSet. If writing is now allowed, a waiting request continues into the
     * storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestMediaPermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this list to the service and plays from the list's
     * current index, and pause and stop go out as intents. Previous and next go to the service
     * only when it holds this list; otherwise they just move the list's current index and redraw,
     * so the next play starts from there. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no list the index sent is 0.
                intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                Playlist playlist = this.playlist;
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                Playlist list = this.playlist;
                list.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track index. An item id
     * of -1 or an unknown group goes to the superclass. Every known group returns true even when
     * its action was skipped, so the choice is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        boolean handled = false;
        int index = menuItem.getItemId();

        if (index != -1) {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Settings access comes first: with it the flow goes straight to the
                        // storage permission step, without it the write-settings screen is
                        // requested and its result resumes the flow.
                        if (this.canWriteSettings()) {
                            this.requestMediaPermissionThenSet(1, index);
                        } else {
                            this.requestWriteSettingsThenSet(1, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestMediaPermissionThenSet(2, index);
                        } else {
                            this.requestWriteSettingsThenSet(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestMediaPermissionThenSet(3, index);
                        } else {
                            this.requestWriteSettingsThenSet(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                // When the built text is empty, the source name wrapped in the
                                // listening_to string is shared instead.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ResourceNames.getSourceName(this, this.audioSourceId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Cache and play: the download starts together with a pending play intent for the
                // cache service to fire. The play intent carries the track index, player type 0,
                // the list id, the manager's action prefix, the title when non-empty and a pending
                // load intent for the saved list. Without a bound cache service the same request
                // goes out as a DOWNLOAD intent with autoplay set.
                case 11: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            // Each pending intent gets a fresh request code from IdGenerator, so a
                            // new pending intent does not match, and so does not replace, one made
                            // for an earlier request.
                            int actionRequestCode = IdGenerator.next();
                            Playlist playbackPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.brirolia.meliavideoshot.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                            if (playbackPlaylist != null) {
                                playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_ID", playbackPlaylist.id);
                            }
                            playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_MANAGER_PREFIX", Audio226048_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brirolia.meliavideoshot.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio226048_PlaylistManager.createLoadIntent(this, "Audio226048_playlist.json");
                            PendingIntent playlistAction = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_LOAD_INTENT", playlistAction);
                            PendingIntent autoPlay = PendingIntent.getService(this, actionRequestCode, playIntent, 0);

                            if (autoPlay != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false, true, autoPlay);
                                } else {
                                    Intent service = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", item.uri);
                                    service.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", true);
                                    service.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT", autoPlay);
                                    this.startService(service);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cache only: the same download without autoplay, through the bound cache service
                // or, when it is not bound, a DOWNLOAD intent.
                case 12: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                            } else {
                                intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", item.uri);
                                intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                case 15: {
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause and stop act only when the service holds this list and the row is
                // playable. The row index is not sent, so they pause or stop whatever track the
                // service is on.
                case 16: {
                    if (this.audioService != null) {
                        boolean matches = this.playlist != null
                                ? this.playlist.isSameAs(this.audioService.getPlaylist())
                                : false;
                        boolean hasTrack = matches && this.playlist.isPlayable(index);

                        if (matches && hasTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        boolean sameList = playlist != null
                                ? playlist.isSameAs(audioService.getPlaylist()) : false;
                        boolean hasTrack = sameList && playlist.isPlayable(index);

                        if (sameList && hasTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Rewind seeks the service's current track to 0 only when the service holds this
                // list and the row is playable. With a bound cache service, the row's download
                // progress is reset to 0 and the rows redrawn in either case.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean hasTrack = sameList && playlist.isPlayable(index);

                        boolean requestUpdate = false;

                        if (sameList && hasTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                            }
                            requestUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                            requestUpdate = true;
                        }
                        if (requestUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the row's cached file through the bound cache service or, when it is not
                // bound, a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent service = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", item.uri);
                                this.startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Track info: the item is parked in pendingItem and dialog 3 shown, and
                // onPrepareDialog starts the fetch for it.
                case 6: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.source.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Wires the controls and the list view, restores the info dialog and refresh state, then
     * obtains the list. An expandable list is loaded from the manager's saved file, and a plain
     * list is built straight from the resource arrays and shown at once. While the manager is busy
     * no request starts, as the existing comment below says.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio226048_activity_title);

        // Inflate the ViewStub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout already carries instead of giving it a
            // new one.
            musicControls.setInflatedId(ViewStub.NO_ID);

            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previous = (ImageButton) this.findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (audioSourceId == -1) {
            this.audioSourceId = ResourceNames.getDefaultSourceIndex(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must stay identical to the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            } else {
                trackInfoPending = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is loading or expanding, no new load is started. Only the flags and
        // the spinner are restored, and the manager's broadcast finishes the job.
        if (!Audio226048_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio226048_track_types, R.array.Audio226048_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 86400000 ms is one day, the age limit for the saved list; with an info dialog
                // showing or pending the limit is 0 instead.
                long ttl = trackInfoShowing || trackInfoPending
                        ? 0L : 86400000L;
                loadPlaylist(ttl);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio226048/playlist_706295_591227_226048";
                builder = builder.withResources(this,
                        R.array.Audio226048_track_files, R.array.Audio226048_track_titles,
                        R.array.Audio226048_track_descriptions, R.array.Audio226048_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.playlistId = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio226048_track_types, R.array.Audio226048_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio226048_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);

        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors resolve the tints from the toolbar theme;
        // onToolbarSwatchReady applies them again later with the badge colour.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it cancels
     * the running fetch and forgets the pending item. Dialog 2 is the info view, inflated here and
     * kept in trackInfoView so refreshTrackInfoViews and onSaveInstanceState can reach it; both
     * the OK button and a cancel clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(this.getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio226048.this.infoTask != null) {
                            Audio226048.this.infoTask.cancel(true);
                            Audio226048.this.infoTask = null;
                            Audio226048.this.pendingItem = null;
                            Audio226048.this.removeDialog(3);
                        }
                    }
                });
                return prog;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is placed in the action bar with its icon when enabled and removed otherwise. The
     * refresh item is kept only when the list needs refreshing, and a refresh requested before the
     * menu existed is started now through startRefreshing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
    }

    /**
     * Cancels a running info fetch, forgets the pending item, drops the service reference and ends
     * the blinker if the time label was looked up.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Refresh stores the scroll position first, so the rebuilt list reopens at the same row, then
     * re-expands the list from resources. Share builds its text from the service's current track
     * when it has one, else from the list's current item, and falls back to the source name when
     * the text is empty. The repeat items need a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText;
                String text = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    // A title equal to the no-track string is not shared.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                shareText = text;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceNames.getSourceName(this, this.audioSourceId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        boolean result = handled;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause records the scroll position and player state for the next start.
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingItem. A live stream uses the stream info loader unless
     * its url is not new by isNewHtml, in which case empty info is shown at once. An asset track
     * reads its tags from the asset file under the list's folder, and any other track from its
     * uri. If the asset cannot be opened, basic info is posted instead of failing.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch(id) {
            case 2: {
                // Nothing is filled in unless the info dialog is meant to be showing.
                if (this.trackInfoShowing) {
                    this.refreshTrackInfoViews();
                }
                break;
            }
            case 3: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            ShoutcastInfoLoader loader = new ShoutcastInfoLoader(new Audio226048StreamInfo(this, item));
                            this.infoTask = loader;
                            loader.execute(new String[]{item.uri});
                            break;
                        }
                        this.showTrackInfo(item, DialogResult.empty());
                        break;
                    }
                    this.pendingItem = item;
                    TrackDetailsCallback tagListener = new Audio226048TagInfo(this, item);
                    if (item.isAsset()) {
                        ArtworkTask assetLoader = new ArtworkTask(tagListener);
                        this.infoTask = assetLoader;
                        try {
                            String fileName = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // A null or empty folder means the file name is used as is; folder
                            // "audio" with file "a.mp3" gives "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio226048BasicInfo(this, item));
                            }
                        }
                        break;
                    }
                    MetadataTask urlLoader = new MetadataTask(tagListener);
                    this.infoTask = urlLoader;
                    urlLoader.execute(new String[]{item.uri});
                    break;
                }
                // Without a pending item the progress dialog is removed, and the failure shown,
                // through a post, not during this prepare call.
                if (this.handler == null) break;
                this.handler.post(new Audio226048InfoError(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked; repeat starts from OFF before the switch picks the stored mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        MenuItem repeatItem;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(modeId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                    }
                }
                MenuItem repeatTypeItem = repeatSubMenu.findItem(modeId);
                if (repeatTypeItem != null) {
                    repeatTypeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step of set-as-sound: a granted answer for codes 1, 2 or 3
     * sets the pending track as the matching sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The
                // pending fields are cleared whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other codes go to the superclass, yet the pending fields below are still cleared.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, coming back re-syncs with the manager's last status: EXPANDED
     * re-expands, SAVED reloads the saved file with a one-day limit, and any other status leaves
     * the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio226048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is stored only while the info dialog is up with its view inflated;
     * otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is done or in flight, binds the cache
     * service, registers the three receivers, each only if its field is null, and refreshes the
     * controls. That refresh can run before the new player connection arrives, and
     * onServiceConnected refreshes again once it does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.brirolia.meliavideoshot.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound along with the player; onStop unbinds it.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirolia.meliavideoshot.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226048.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the title view and
     * seek bar so they are looked up again after the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio226048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // serviceBinding is cleared together with serviceBound, so the next onStart binds again. A
        // bind still waiting for its callback is undone too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service is unbound on every stop, pairing with the bind onStart issues on
        // every start.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the badge colour goes to
     * applyToolbarColors in every case, where -1 means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int badge) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        this.applyToolbarColors(badge);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
