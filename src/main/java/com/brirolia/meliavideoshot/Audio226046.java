/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls above it. onStart binds to AudioService for playback and to AudioCacheService for
 * downloads, and registers three local broadcast receivers; onStop undoes all of this. The
 * receivers update the controls from player events and take in playlists that
 * Audio226046_PlaylistManager has loaded or expanded, which it hands over through its static
 * last-playlist slot. Shuffle and repeat modes are stored in shared preferences and read back
 * whenever they are needed. A per-track context menu offers track info, setting the track as a
 * ringtone, notification or alarm sound once permissions are granted, sharing, and cache and
 * player actions.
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
import android.text.format.DateUtils;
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
 * Audio player screen showing the track list and the playback controls.
 */
public class Audio226046 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Keeps the controls in step with the player's local broadcasts. It is registered in onStart
     * and unregistered in onStop, so events that arrive while the screen is stopped are lost, and
     * onStart's refreshPlaybackUi call rebuilds the controls from the service instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This check comes before any extra is read, so events are dropped while no service is
            // bound and while the service plays a list other than this screen's. Another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) { return; }
            if ("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.brirolia.meliavideoshot.extra.STATE");
                intent.getIntExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws IllegalArgumentException for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Each state sets the buttons and the blinking of the elapsed time. Preparing
                // shows the new title with the position at zero, Stopped clears the title and the
                // progress, Playing reloads everything from the service, and Paused shows the play
                // button and starts the blinking.
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Passing true shows the pause button while the track is preparing,
                        // because isPlayingThisPlaylist already held when this receiver got past
                        // its first check.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when a real title is showing. If the "no
                        // track" placeholder is there, it stays, so a stop never leaves an empty
                        // title where the placeholder was.
                        if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // All rows are redrawn after any state change so each row can show its new play
                // state. trackList is set in onCreate, which always runs before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;
                // Position updates are applied only while progressBar is known. onStop clears it,
                // and refreshPlaybackUi or resetProgress looks it up again.
                if (progressBar != null)
                {
                    // The same value drives both the bar and the elapsed text, so the text always
                    // matches the thumb. A missing extra resets both to zero.
                    seekPosition = intent.getIntExtra("com.brirolia.meliavideoshot.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.brirolia.meliavideoshot.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. When the service has
                // stopped while a real title is still showing, the text is blanked instead, so a
                // late now-playing message can't bring back the title of a stopped track.
                if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.brirolia.meliavideoshot.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE");
                // When no message is given, the title is left as it was, so a bare error broadcast
                // changes nothing on screen.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brirolia.meliavideoshot.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED adopts the list read from file and
     * saves it again. NOT_LOADED falls back to expanding from the resources. EXPANDED adopts the
     * rebuilt list and ends the refresh animation. An expanding error also ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean handToService;
            if ("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before the playlist field is replaced. It compares the
                // service's list with the list this screen held before the load, and is true when
                // the service has no list or already plays the earlier version of this one.
                handToService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // The loaded list comes from the manager's static slot, not from the intent
                // extras, so the broadcast itself carries nothing but the action.
                loadedPlaylist = Audio226046_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The modes kept in preferences overwrite whatever the file stored, so the
                    // last toggle the user chose always wins over the saved list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried over into the new list before the
                    // rows are drawn, so the highlighted row keeps pointing at the same track
                    // after a reload.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The adopted list, with the modes applied, goes back to the manager to be
                    // written to the playlist file.
                    savePlaylist();
                    // When the service had no list or was on this one, it is handed the new
                    // instance again with its start position cleared, even if syncServicePlaylist
                    // has already done so.
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // refreshPlaybackUi resets the seek bar, the times and the buttons from the
                    // service, but it never starts the blinking, so the paused case is checked
                    // separately below.
                    refreshPlaybackUi();
                    // Keep the time blinking if the player is paused on this playlist
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If no stored list could be loaded, the list is rebuilt from the array resources.
                // expandPlaylist also starts the refresh animation, which runs until the EXPANDED
                // or error broadcast arrives.
                expandPlaylist();
            }
            else if ("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Worked out before the playlist field changes, in the same way as for a loaded
                // list, so it compares the service's list with the one shown until now.
                handToService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio226046_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Unlike the loaded case, savePlaylist is not called here, because
                    // expandPlaylist already asks the manager to save once expanding is done.
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager's slot held no list, so a failed
                // expansion never leaves the spinner running.
                stopRefreshing();
            }
            else if ("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that isn't a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner that
                    // expandPlaylist started. Save and load errors are left without any visible
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * files on disk and with the player's state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. The background pass reads the playlist, both
         * services and the file check through this reference.
         */
        Audio226046 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true when any item's cache record was changed, so onPostExecute redraws the
            // rows only when something may look different.
            boolean needUpdate = false;
            if ( (activity.playlist != null) && (activity.audioCacheService != null) )
            {
                // Both network policies are read once for each pass, so every item in the pass is
                // judged against the same rules.
                boolean cachingAllowed = NetworkChecker.isCachingAllowed();
                boolean autoDownload = NetworkChecker.isAutoDownloadAllowed();
                if (activity.audioService != null)
                {
                    // An item can be marked as playing only when the service plays this very list.
                    // For another list, current is AudioItem.empty(), and the continue further
                    // down skips the live-state update for every item in any case.
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    boolean isCurrentItem;
                    AudioItem current;
                    if (isCurrentList)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        current = AudioItem.empty();
                    }
                    CacheItem item;
                    String uri;
                    CacheItem.ItemState state;
                    AudioItem ai;
                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++)
                    {
                        // Cancellation is checked before each item, so the cancel(true) issued by
                        // onStop or by a newer startCacheSync ends the pass between items.
                        if (this.isCancelled()) { break; }
                        ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            uri = ai.uri;
                            isCurrentItem = ai.isSameAs(current);
                            // Only items that the cache service tracks get the file and state
                            // checks. Untracked items still reach the live-state step below if
                            // they are the current track.
                            if (activity.audioCacheService.isTracked(uri) )
                            {
                                item = activity.audioCacheService.getItem(uri);
                                // Check for pinned
                                if (item.pinned)
                                {
                                    if (!cachingAllowed || !activity.isCachedFileOnDisk(item.fileName))
                                    {
                                        activity.audioCacheService.setItemIsFile(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.ItemState.DOWNLOADED)
                                {
                                    if (cachingAllowed && activity.isCachedFileOnDisk(item.fileName))
                                    {
                                        activity.audioCacheService.setItemIsFile(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // state is read from the record fetched before the updates above,
                                // so a downloaded item that was reset to NONE in this pass is not
                                // taken for queued or playing here.
                                state = item.state;
                                // A queued item starts downloading only when auto download is
                                // allowed, the item is cacheable and it is not a live stream.
                                // Otherwise it stays queued for a later pass.
                                if ( (autoDownload) && (state == CacheItem.ItemState.QUEUED) )
                                {
                                    if ( (ai.isCacheable()) && (!ai.source.isLiveStream() ) )
                                    {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                }
                                else if ( (state == CacheItem.ItemState.PLAYING) || (state == CacheItem.ItemState.STREAMING) )
                                {
                                    if ( (!isCurrentList) || (!isCurrentItem) )
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // Only the service's current item in this list gets a live state. For
                            // example, with the service paused on the fourth track, that item is
                            // set to PAUSED and no other item is touched by this step.
                            if ( (!isCurrentList) || (!isCurrentItem) ) { continue; }
                            if (activity.audioService.isPlaying())
                            {
                                // Streaming or playing from a local file is decided by the
                                // service, not by the item's cache record.
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.PLAYING);
                                }
                                needUpdate = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.ItemState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the file checks can run. Queued downloads and
                    // play-state resets are left until the playback connection is made and
                    // startCacheSync runs again.
                    CacheItem item;
                    String uri;
                    AudioItem ai;
                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++)
                    {
                        if (this.isCancelled()) { break; }
                        ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            uri = ai.uri;
                            if (!activity.audioCacheService.isTracked(uri) ) { continue; }
                            item = activity.audioCacheService.getItem(uri);
                            // Check for pinned
                            if (item.pinned)
                            {
                                if (!cachingAllowed || !activity.isCachedFileOnDisk(item.fileName))
                                {
                                    activity.audioCacheService.setItemIsFile(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else if (item.state == CacheItem.ItemState.DOWNLOADED)
                            {
                                if (cachingAllowed && activity.isCachedFileOnDisk(item.fileName))
                                {
                                    activity.audioCacheService.setItemIsFile(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean that doInBackground returned.
            Boolean needUpdate = (Boolean)result;
            // The redraw is skipped after a cancel, when nothing changed, or when the list view is
            // gone.
            if ( (!isCancelled() ) && (needUpdate) && (activity.trackList != null) )
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog. The progress
     * dialog starts the lookup, and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * The request code for the system write-settings screen, matched in onActivityResult. It is
     * kept apart from the ringtone request codes 1 to 3 used for the storage permission.
     */
    private static final int PERMISSION_WRITE_SETTINGS_FOR_RINGTONES = 50;
    /**
     * The file that the manager loads, saves and expands into. The same name goes into every
     * manager intent and into the load intent built for cache-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio226046_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable uses it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The text last put in the title view by setTrackTitle. It is saved across recreation and
     * compared with the "no track" string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Set by the playback connection and cleared in onDestroy. Almost every use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * startCacheSync runs only when both this flag and serviceBound are set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync pass is kept here. startCacheSync cancels the previous pass before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView; // The track info view inside the dialog
    int trackInfoScrollY;       // Saved so we can restore the scrollview along with the info
    String trackInfoTitle;      // Saved so we can restore it along with the info
    String trackInfoAlbum;      // Saved so we can restore it along with the info
    String trackInfoArtist;     // Saved so we can restore it along with the info
    String trackInfoYear;       // Saved so we can restore it along with the info
    String trackInfoShoutcast;  // The shoutcast info formatted into a string
    String trackInfoDescription;// Saved so we can restore it along with the info
    int shareSourceIndex = -1;  // The source named in share texts
    AudioItem pendingItem;      // This is the item we are getting metadata for
    ContentLoaderTask pendingTask; // This task should only run for one item at a time
    volatile String lastBadHtml; // The url of the most recent stream for which we can't get a title
    private boolean playlistExpandable; // Whether or not the playlist can be expanded
    private boolean pendingAutoPlay;    // Whether the first track should still be started automatically
    /**
     * Set when the activity hands out its retained object during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem; // the refresh item that may change
    // True when the refresh animation should start once the menu is ready
    private boolean startRefreshWhenMenuReady;
    /**
     * Whether the options menu keeps its refresh entry. It is true only for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * After the playback service connects, this may be the same instance that the service plays,
     * so selection and player state changes are shared between them.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private int pendingRequestCode = -1; // A pending request code for set-ringtone requests
    /**
     * Paired with pendingRequestCode. Both hold -1 whenever no ringtone request is waiting for a
     * permission.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;  // The currently-selected player
    /**
     * The controls below are looked up lazily and cached. onStop and playTrack drop titleView and
     * progressBar so that the next use looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and is cleared, together with serviceBound,
     * only in onStop. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each of these flags gates its context menu entry and the matching branch of
     * onContextItemSelected. The share action flag decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker tick. stopBlinking leaves the time visible whatever this flag
     * holds.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, so posting to it brings dialog work from
     * background callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1; // The display rotation onCreate found
    private int autoPlayTrack = -1; // Track to autoplay

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is reached through the binder's serviceRef, so this connection works
            // with any binder that is a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // The controls are refreshed before the list is reconciled, so they reflect the
            // service as it was found.
            refreshPlaybackUi();
            // Keep the time blinking if the player is paused on this playlist
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if ( (playlist != null) && (audioService != null) )
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // Three cases. If the service has no list or an empty one, it gets this screen's
                // list without autoplay. If it has the same list, this screen adopts the service's
                // instance. If it has a different list, nothing changes and the other screen's
                // playback continues.
                if ( (activePlaylist == null) || (activePlaylist.size() == 0) )
                {
                    // There was either no active playlist, or it was empty; start our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(activePlaylist))
                {
                    // Same list in the service: use the service's instance
                    playlist = activePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Tell the adapter to use the new list
                    PlaylistAdapter adapter = (PlaylistAdapter)( trackList.getAdapter() );
                    if (adapter != null) { adapter.setPlaylist(activePlaylist); }
                }
                // A track index from the launching intent wins over pendingAutoPlay. Each is
                // cleared after one use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are drawn from the stored modes. The cache sync starts only if the
            // cache service is already bound; otherwise the cache connection starts it when it
            // arrives.
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
           // Only the flag is cleared. audioService keeps its reference until onDestroy.
           serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The connections share startCacheSync, and whichever of the two services connects
            // second is the one that actually starts the pass.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its data file first, then asked to preload and merge
            // this screen's own cache file, before the sync reads any item state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadAndMerge("Audio226046_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // With the flag cleared, startCacheSync does nothing until the cache service connects
            // again.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the elapsed time on and off while paused
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens until setCurrentTimeText has looked up the time view, so a tick
            // before that leaves the flag unchanged.
            if (currentTimeView != null)
            {
                // The view follows the flag and then the flag flips, so successive ticks alternate
                // between shown and hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the elapsed time once per second. It posts itself again only while
     * the service is playing, so the chain ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int progress;
                if (progressBar != null)
                {
                    progress = audioService.getPosition();
                    String text;
                    // A position of -1 means the service has no position; the text shows "0:00",
                    // and the bar's own range clamps the value to its minimum.
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        text = TimeFormat.format(progress);
                    }
                    else
                    {
                        progressBar.setProgress(progress);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as "Title (Album, Artist, Year) uri", wrapped in the
     * listening_to string. For example, a title Song with artist Band, year 1999, no album and a
     * URL gives "Song (Band, 1999)" followed by a space and the uri. An item without a title gives
     * just its uri.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ( (title != null) && (title.length() > 0 ) )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                // The brackets are added only when at least one of album, artist or year is
                // present. Missing parts are left out together with their commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // The uri is added only for items that report a URL, so the text for a bundled
                // file ends at the bracket.
                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ( (uri != null) && (uri.length() > 0) )
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so the permission callbacks can finish it. With the storage permission
     * already granted, it sets the sound at once. Otherwise the grant arrives in
     * onRequestPermissionsResult under the same code, 1 to 3, and that method reads
     * pendingTrackIndex.
     */
    private void checkStoragePermissionThenSetRingtone(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the system asks for an explanation first. The confirm dialog
            // gives it, and only its OK button sends the request. Cancel or back drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals the requestCode stored at the
                                        // top of the method, so onRequestPermissionsResult can
                                        // pick the sound type from it.
                                        ActivityCompat.requestPermissions(
                                                Audio226046.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes 1-3 map to the ringtone, notification and alarm types
            switch (requestCode)
            {
                // The code fixes the sound type. Any other code sets nothing but still clears the
                // pending request below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with code 50, and onActivityResult then checks canWrite and continues to
     * the storage check with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirolia.meliavideoshot"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_FOR_RINGTONES);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * maxAgeMilliseconds goes to the playlist manager unchanged: one day, or 0 from onCreate when a
     * track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // An explicit intent to the manager service. Its answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent(
                "com.brirolia.meliavideoshot.Audio226046.PlaylistManager.action.LOAD",
                null, this, Audio226046_PlaylistManager.class);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills in the track info fields from the item and the stream metadata
     * and brings up the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final DialogResult info)
    {
        // Cleared at once, so cancelling the progress dialog from now on finds no task and does
        // not remove the dialog a second time.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler so it runs on the thread that created the
            // activity, wherever the result came from.
            handler.post(
                new Runnable() { @Override public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        String shoutcast;
                        // Compared by identity, so only the exact DialogResult.empty() instance
                        // counts as having no stream data.
                        if ( (info != null) && (info != DialogResult.empty() ) )
                        {
                            String newline = System.getProperty("line.separator");
                            if (info.getDescription().length() > 0)
                            {
                                // A non-empty stream description is added below the title after
                                // two line separators.
                                trackInfoTitle = item.title + newline + newline + info.getDescription();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            // Five lines of stream data joined by the system line separator:
                            // status, current and unique listeners, peak listeners, maximum
                            // listeners and bitrate.
                            shoutcast =
                                getString(
                                    info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                        trackInfoShoutcast = shoutcast;

                        // Artist, album and year are blanked, so refreshTrackInfoViews hides those
                        // sections for this result.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A new result always opens scrolled to the top. Only a restored dialog
                        // uses a saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    } }
            );
        }
    }

    /**
     * Shuffle shows the primary color; sequential resets the icon and uses the secondary color, so
     * the mode can be told apart by color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the list the service plays, redraws the
     * rows, stores the mode under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list is changed even when it belongs to another screen. It is shuffled
        // again only when there is no screen list or when hasSameOrderAs says its order differs,
        // so a list shared with this screen is not shuffled twice.
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
            if ( (shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ( (playlist == null) || (!activePlaylist.hasSameOrderAs(playlist)) ) )
            {
                activePlaylist.shuffle();
            }
        }
        // A shuffle reorders the rows, so they are redrawn.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
        updateShuffleIndicator(shuffleMode);
        // Stored by enum name, which loadShuffleMode turns back with valueOf. commit writes
        // synchronously, so a reload right after sees the new mode.
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) )
        {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary color. One track shows the repeat-one icon
     * and all tracks the plain icon, both in the primary color set by the filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its own setter, while the screen's list gets the field directly.
     * The mode is then stored under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) )
        {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which. Back or a touch outside
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A play request alone is not enough. The pause button shows only when the service also plays
     * this list, so while another screen's list plays, this screen keeps showing play. Exactly one
     * of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playRequested)
    {
        boolean playing = playRequested && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether the cached file for the given name exists on disk
     */
    boolean isCachedFileOnDisk(String fileName)
    {
        // A missing cache service or an empty name gives false without touching the disk. The full
        // path comes from the cache service.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Whether the url is not the last one for which no title could be found
     */
    private boolean isNewHtml(String url) { return ( (url != null) && (!url.equals(lastBadHtml) ) ); }

    /**
     * Hands the new playlist to the service, keeping the track that is
     * currently selected in the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service the new list while keeping its current track. When the service is on
        // an unrelated list, it is left alone.
        if ( (audioService != null) && (newPlaylist != null) )
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null)
            {
                Playlist.sync();
                // Both callers pass the playlist field, so this compares the service's list with
                // the new one.
                if (!activePlaylist.matches(playlist))
                {
                    if (!activePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service list's current index is kept if it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // with indexOf and then by uri. For example, a track at index 4 of the old
                    // list that sits at index 6 of the new list makes 6 the new current index.
                    int trackNumber = activePlaylist.getCurrentIndex();
                    if ( (trackNumber == -1) ||
                            (!AudioItem.areSame(activePlaylist.getItem(trackNumber), audioService.getCurrentItem())) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            trackNumber = newPlaylist.indexOf(current);
                            if (trackNumber == -1)
                            {
                                trackNumber = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            trackNumber = -1;
                        }
                    }
                    // An index of -1, or any invalid one, leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackNumber))
                    {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The new list takes over the player's state so that rows and savePlaybackState
                // reflect it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all, which hands it this screen's list
            // straight away.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if ( (message != null) && (message.length() > 0) )
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A helper function to see if the service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() { return ( (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist() ) ) ); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The write-settings grant is judged by canWriteSettings, not by resultCode. The flow
        // continues only if both pending values are still set; a refusal clears them.
        if (requestCode == PERMISSION_WRITE_SETTINGS_FOR_RINGTONES)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    checkStoragePermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings permission, so the check passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this)
            : true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId() )
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service is given this screen's list before the play intent, so play
                        // always starts this list even if another one was playing. The track is
                        // the list's current index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", trackNumber);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, previous and next go to the service.
                    // Otherwise only the screen's selection moves and the rows redraw, and nothing
                    // starts playing.
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update the UI
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode, not the playlist field, so it stays right
                    // after a reload that replaced the list.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles off, then one track, then all tracks, then back to
                    // off, with a message for each step.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) { return; }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position;
     * onContextItemSelected reads both. The track info entry (group 6) is added only when the item
     * exists, and the ringtone entry (group 1) only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ( (playlist == null) || (!playlist.isValidIndex(position)) ) { return; }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11 to 19: the cache and player actions of onContextItemSelected (15 plays, as 14).
        int[] actions = {R.string.audio_context_menu_cache_and_play, R.string.audio_context_menu_cache_only, R.string.audio_context_menu_stop_caching, R.string.audio_context_menu_play, 0,
                R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete_cached};
        // Zero entries are skipped, so group 15 gets no entry here. For example, index 4 maps to
        // group 15 and is skipped, and index 8 maps to group 19, the delete-cached entry.
        for (int i = 0; i < actions.length; i++) { if (actions[i] != 0) { menu.add(11 + i, position, 0, actions[i]); } }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the menu has a refresh entry. An animation that
        // startRefreshing asked for before the menu existed is started now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenMenuReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio226046_activity_title);

        // Inflate the playback controls; hide the stub if that fails
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the layout has it, so layouts without some buttons still
        // work.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // The list view is required. Later code calls trackList without a null check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (shareSourceIndex == -1)
        {
            shareSourceIndex = ResourceNames.getDefaultSourceIndex(this);
        }

        boolean restoringTrackInfo;
        // Restored keys must match those written in onSaveInstanceState. A saved pendingItem means
        // a lookup was under way, and that counts as restoring track info.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            // These are used for setting the dialog contents
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The old title shows at once, before the service connects and refreshPlaybackUi
            // decides what to show.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startRefreshWhenMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A track index from the launching intent, or -1 for none. It is used once, by
            // onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list. Otherwise an expandable list is loaded from file, and a fixed list is
        // built straight from the array resources.
        if (!Audio226046_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226046_track_types, R.array.Audio226046_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A fresh start allows a stored list up to one day old, 86,400,000 ms. When track
                // info is shown or being restored, 0L is passed instead.
                loadPlaylist( (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Use the array resources to populate the playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key, expansion mode, modes and playlist id are used in expandPlaylist,
                // so lists built either way carry the same identity.
                builder.key = "Audio226046/playlist_706295_591227_226046";
                builder = builder.withResources(this,
                    R.array.Audio226046_track_files,
                    R.array.Audio226046_track_titles,
                    R.array.Audio226046_track_descriptions,
                    R.array.Audio226046_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start during a running load, the refresh flags come from the resources.
            // When restoring, they came from the bundle above.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio226046_track_types, R.array.Audio226046_track_files);
            }
            // If the menu isn't ready yet, the request is kept and onCreateOptionsMenu starts the
            // animation.
            if (Audio226046_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }

        // -1 makes applyThemeColors take the colors from the toolbar theme. onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // A fresh view is inflated each time the dialog is built, and onPrepareDialog
                // fills it. OK and cancel clear showingTrackInfo, so a closed dialog is not
                // restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    { @Override public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                    } } )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    { @Override public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                    } } )
                    .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
                    {
                        // Only a running lookup is cancelled, together with the dialog. Once
                        // showTrackInfo has cleared pendingTask, cancelling does nothing more.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    } } );
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into the same layout as in onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio226046_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    private static String getAnalyticsEventName()
    {
        // Always gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled and references are dropped before the base class tears down.
        // stopBlinking leaves the time visible.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        Intent intent;
        int id = item.getItemId();

        // Entries without an item id go to the base class. For this screen's entries, the item id
        // is the track position.
        if (id == -1) { return super.onContextItemSelected(item); }
        int group = item.getGroupId();
        // Track info only opens the progress dialog; onPrepareDialog then picks and starts the
        // right lookup for pendingItem.
        if (group == 6)
        {
            // Track info
            if (playlist != null)
            {
                audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (group)
        {
            // Each sound entry first needs permission to change system settings, then the storage
            // permission; the request code, 1 to 3, carries the sound type through both steps.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionThenSetRingtone(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionThenSetRingtone(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionThenSetRingtone(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // describeItem wraps its text in the listening_to string, and the
                            // source name is used when the text is empty.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) { text = getString(R.string.listening_to, ResourceNames.getSourceName(this, shareSourceIndex)); }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Builds a PLAY intent for the player, with the track, the list id, the manager's
            // action prefix, the title and a load intent, then wraps it in a PendingIntent that is
            // handed to the cache service to start playback. A fresh IdGenerator code for each
            // PendingIntent keeps one request from replacing another.
            case 11:
                // Cache and play
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    if ( (audioItem != null) && (audioItem.isCacheable() ) && (!audioItem.source.isLiveStream() ) )
                    {
                        int intentCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.brirolia.meliavideoshot.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", id);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null)
                        {
                            intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_MANAGER_PREFIX", Audio226046_PlaylistManager.getActionPrefix());
                        if ( (title != null) && (!title.isEmpty()) )
                        {
                            intent.putExtra("com.brirolia.meliavideoshot.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio226046_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0) );
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            // The bound service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Cache only
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    // Cache only accepts the same items as cache and play: cacheable and not a
                    // live stream. Without a bound service, the DOWNLOAD intent has autoplay off.
                    if ( (audioItem != null) && (audioItem.isCacheable() ) && (!audioItem.source.isLiveStream() ) )
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Stop caching
                if ( (playlist != null) && (audioCacheService != null) )
                {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if ( (audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayable(id)) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop
                if ( (audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayable(id)) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Rewind to the start
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean changed = false;
                    // If the service plays this list and the track is playable, it seeks to 0 and
                    // resets the item's download progress. Otherwise only the progress is reset,
                    // which needs the cache service.
                    if ( (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayable(id)) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloadProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // The bound service deletes directly; otherwise a DELETE intent asks the
                        // cache service to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                // Unknown groups above 4 go to the base class. Every other group, including those
                // whose action was skipped, ends as handled below.
                if (group > 4)
                {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.share:
                // Share the current track if we are playing; if not, the selected item
                String text = "";
                // While the service has a track, the text uses its title, if it is not the "no
                // track" string, and its URL. Otherwise it uses the selected item of this list.
                // For example, the title Song with a URL gives "listening to Song" and the uri.
                if ( (audioService != null) && (audioService.hasTrack() ) )
                {
                    String title = audioService.getTrackTitle();
                    if ( (title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)) ) )
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( (audioItem != null) && (audioItem.hasUrl() ) )
                    {
                        if (text.length() > 0) { text += " "; }
                        text += audioItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) { text = getString(R.string.listening_to, ResourceNames.getSourceName(this, shareSourceIndex)); }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved first, then expandPlaylist rebuilds
                // the list and starts the refresh animation.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false after the shuffle change, so the item is also offered to the
                // base class. The repeat entries do the same when there is no playlist.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) { return true; }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Every pause stores the list position and the player state, so refreshList can scroll
        // back to the same row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The info dialog is refilled each time it is shown, from the saved trackInfo fields.
            if ( (showingTrackInfo) && (trackInfoView != null) )
            {
                refreshTrackInfoViews();
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get a Shoutcast lookup, unless the url is lastBadHtml, in which
                // case the dialog shows at once without stream data. Assets get the artwork task,
                // and every other item gets the metadata task.
                if (item.source.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        ShoutcastInfoLoader.Callback callback = new TrackInfoCallback(this, item);
                        ShoutcastInfoLoader shoutcastTask = new ShoutcastInfoLoader(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DialogResult.empty());
                    return;
                }
                pendingItem = item;
                TrackDetailsCallback callback = new TrackDetailsHandler(this, item);
                if (item.isAsset())
                {
                    ArtworkTask artworkTask = new ArtworkTask(callback);
                    pendingTask = artworkTask;
                    try
                    {
                        String fileName = item.uri;
                        String fileFolder = (playlist != null) ? playlist.folder : null;
                        // The playlist folder is put in front of the asset name. For example,
                        // folder music and file a.mp3 give music/a.mp3; a null or empty folder
                        // gives just a.mp3.
                        String path = ( (fileFolder != null) && (!"".equals(fileFolder) ) )
                                ? fileFolder + "/" + fileName
                                : fileName;
                        artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset can't be opened, the lookup is dropped and the info is
                        // shown from the item alone, posted to the activity's thread.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Start up a background task to get the metadata
                MetadataTask metadataTask = new MetadataTask(callback);
                pendingTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no item is pending, so an error task is posted instead of a lookup.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; does nothing until the
     * dialog's view exists.
     */
    void refreshTrackInfoViews()
    {
        if (trackInfoView == null) { return; }
        TextView view;
        View headingView, lineView;

        view = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (view != null)
        {
            // An empty or missing title shows the track_has_no_title text.
            view.setText(
                ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
        }
        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section shows its heading, its divider and its text only when its field is not
        // empty. Otherwise all three are GONE, so they take no space.
        boolean haveArtist = ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) );
        if (haveArtist)
        {
            if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            if (view != null)
            {
                view.setText(trackInfoArtist);
                view.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) { headingView.setVisibility(View.GONE); }
            if (lineView != null) { lineView.setVisibility(View.GONE); }
            if (view != null) { view.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        view = (TextView)trackInfoView.findViewById(R.id.album_text);
        boolean haveAlbum = ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) );
        if (haveAlbum)
        {
            if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            if (view != null)
            {
                view.setText(trackInfoAlbum);
                view.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) { headingView.setVisibility(View.GONE); }
            if (lineView != null) { lineView.setVisibility(View.GONE); }
            if (view != null) { view.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        view = (TextView)trackInfoView.findViewById(R.id.year_text);
        boolean haveYear = ( (trackInfoYear != null) && (trackInfoYear.length() > 0) );
        if (haveYear)
        {
            if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            if (view != null)
            {
                view.setText(trackInfoYear);
                view.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) { headingView.setVisibility(View.GONE); }
            if (lineView != null) { lineView.setVisibility(View.GONE); }
            if (view != null) { view.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        boolean haveShoutcast = ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) );
        if (haveShoutcast)
        {
            if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            if (view != null)
            {
                view.setText(trackInfoShoutcast);
                view.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) { headingView.setVisibility(View.GONE); }
            if (lineView != null) { lineView.setVisibility(View.GONE); }
            if (view != null) { view.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        view = (TextView)trackInfoView.findViewById(R.id.description_text);
        boolean haveDescription = ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) );
        if (haveDescription)
        {
            if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            if (view != null)
            {
                view.setText(trackInfoDescription);
                view.setVisibility(View.VISIBLE);
                // The saved scroll offset is restored only when there is a description. The post
                // makes it run after layout, when the scroll range is known.
                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null)
                {
                    // Restore the saved scroll position once laid out
                    scroll.post(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            scroll.scrollTo (0, trackInfoScrollY);
                        }
                    } );
                }
            }
        }
        else
        {
            if (headingView != null) { headingView.setVisibility(View.GONE); }
            if (lineView != null) { lineView.setVisibility(View.GONE); }
            if (view != null) { view.setVisibility(View.GONE); }
        }
    }

    /**
     * Forgets the lookup that was pending and starts the next dialog scrolled to the top, as
     * showTrackInfo does.
     */
    void resetTrackInfoState()
    {
        // Clears the pending lookup and the scroll offset, as showTrackInfo does for a new result.
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu checks are set from the stored modes every time the menu opens, so they
        // follow changes made with the buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {item.setChecked(true); }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Off is the default, so any mode other than one track or all tracks checks the
                // off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending ringtone once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes 1 to 3 are the ringtone request codes; each maps to the ringtone, notification
            // or alarm type when granted.
            case 1:
                // The sound is set only when the first result is a grant. An empty result array
                // counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including after codes handled by
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status expands again and a
        // SAVED status reloads with a one-day age; any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio226046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A running lookup is saved, so onCreate can treat the new instance as restoring track
        // info.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the last known
        // value in trackInfoScrollY is not saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshWhenMenuReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START intent with BIND_AUTO_CREATE creates the service if needed. The
            // connection's callback fills audioService.
            Intent intent = new Intent("com.brirolia.meliavideoshot.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound along with the player; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none is held. onStop unregisters it
        // and clears the reference, so every start registers exactly once.
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirolia.meliavideoshot.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirolia.meliavideoshot.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirolia.meliavideoshot.Audio226046.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed at once from whatever service reference is already held,
        // before the new connection reports back.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding, since an expansion
        // saves on its own.
        if ( (playlistExpandable) && (!Audio226046_PlaylistManager.isSavingOrExpanding(this) ) )
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. A bind still waiting for
        // its callback is undone too.
        if (serviceBound || serviceBinding)
        {
           // Unbinding and clearing both flags together lets the next onStart bind again.
           unbindService(playbackConnection);
           serviceBound = false;
           serviceBinding = false;
        }
        // The cache service is bound on every onStart, so it is always unbound here, and its
        // reference is dropped.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        if (serviceReceiver != null)
        {
           localBroadcastManager.unregisterReceiver(serviceReceiver);
           serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
           localBroadcastManager.unregisterReceiver(ringtoneReceiver);
           ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on their next use.
        titleView = null;
        progressBar = null;

        // The refresh animation stops, and any deferred start is cancelled with it.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultToolbarColor, int vibrantToolbarColor)
    {
        // -1 means there is no default swatch color, and the control bar's background is left
        // unchanged.
        if (defaultToolbarColor != -1)
        {
            toolbarColor = defaultToolbarColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) { linearLayout.setBackgroundColor(toolbarColor); }
        }
        applyThemeColors(vibrantToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    private boolean hasPhoneService()
    {
        // A null manager counts as having telephony, so only a device reporting PHONE_TYPE_NONE
        // loses the ringtone entry.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without telephony report PHONE_TYPE_NONE
        return ( (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu exists
     */
    private void startRefreshing()
    {
        // Without a menu item yet, the request is kept in startRefreshWhenMenuReady and carried out
        // by onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.b(refreshItem);
            startRefreshWhenMenuReady = false;
        }
        else
        {
            // If the menu has not been created yet, set up a flag
            startRefreshWhenMenuReady = true;
        }
    }

    /**
     * Stops the refresh animation
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.a(refreshItem);
        }
        startRefreshWhenMenuReady = false;
    }

    private void applyThemeColors(int toolbarColorToUse)
    {
        // -1 asks for the toolbar theme's primary color. If no theme attribute is found,
        // primaryColor keeps its previous value.
        if (toolbarColorToUse == -1)
        {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarColorToUse = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, theme));
                primaryColor = toolbarColorToUse;
            }
        }
        else
        {
            primaryColor = toolbarColorToUse;
        }
        // The secondary color falls back to the primary one unless the theme provides its own for
        // that primary.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, theme), primaryColor);
        }

        // Play, pause, previous, next, the title and the times take the primary color; the shuffle
        // and repeat indicators take the secondary color until their update methods set them.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) { playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) { trackTitleView.setTextColor(primaryColor); }
        TextView elapsedTimeView = (TextView)findViewById(R.id.time_current);
        if (elapsedTimeView != null) { elapsedTimeView.setTextColor(primaryColor); }
        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) { totalTime.setTextColor(primaryColor); }
    }

    /**
     * Once both services are bound, brings the list's cache states in line with the player.
     */
    private void startCacheSync()
    {
        // Both services must be bound. Each connection calls this, so the one that connects second
        // starts the pass.
        if ( (!serviceBound) || (!cacheBound) ) { return; }
        if (cacheTask != null) { cacheTask.cancel(true); }
        cacheTask = new CacheSyncTask();
        // The task gets a reference to this activity before it runs, because its background pass
        // reads this activity's fields.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    void stopBlinking()
    {
        // Showing the time after stopping keeps a pause that ended on a hidden tick from leaving
        // it hidden.
        if ( (blinker != null) && (currentTimeView != null) )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The bar is looked up if onStop dropped it, then set to zero together with the "0:00"
        // text.
        if (progressBar == null)
        {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        // Both indicators are drawn from the stored modes, not from the playlist's own fields.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Stores the list position and the playlist's player state
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The position goes into this activity's own preferences, apart from the mode file,
            // and refreshList reads it back.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { listIndex = 0; }  // if no completely-visible items, use the first one
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The player state is stored by enum name, together with the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name() );
                        editor.putInt("currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the current playlist to internal storage
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.brirolia.meliavideoshot.Audio226046.PlaylistManager.action.SAVE",
                null, this, Audio226046_PlaylistManager.class);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is placed in the manager's static slot before the SAVE intent starts, since
        // that slot is where the manager finds what to write.
        Audio226046_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always expands from the raw items
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.brirolia.meliavideoshot.Audio226046.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio226046_PlaylistManager.class);
        // The builder carries the key, the modes and the id but no resources. The resource array
        // ids go in the intent, and the manager is told to save after expanding.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio226046/playlist_706295_591227_226046";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio226046_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226046_track_files);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226046_track_titles);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226046_track_descriptions);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226046_track_types);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshing();
    }

    /**
     * A helper function to reset the list from the current playlist
     */
    private void refreshList()
    {
        if (trackList == null) { return; }
        // The first call creates the adapter with this activity as context and as both listeners.
        // Later calls only swap the list.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this,
                this, this,
                playlist, R.layout.audio_list_row_audio226046 ));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)( trackList.getAdapter() );
            if (playlistAdapter != null)  { playlistAdapter.setPlaylist(playlist); }
        }
        // Restore the position if possible
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The list scrolls back to the row saved by savePlaybackState, or to the top if none
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }
        if ( (playlist != null) && (audioService != null) )
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list. For
                // example, autoPlayTrack 2 with the service paused on another screen's list plays
                // track 2; paused on this list, it isn't restarted, but the index is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without any autoplay request, it returns early and pendingAutoPlay is left as it
                // is.
                if (!pendingAutoPlay) { return; }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Starts playing the given track of this playlist
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The selection moves even when nothing can be played, so the row stays highlighted.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)( trackList.getAdapter() );
        // The item is read through the adapter. No service call is made without both an item and
        // the service.
        AudioItem item = (adapter != null) ? (AudioItem)( adapter.getItem(position) ) : null;

        if ( (item != null) && (audioService != null) )
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView forces a new lookup, so refreshPlaybackUi replaces the title.
            titleView = null;
            // If the service isn't bound, the same play intent is used to bind, and the
            // connection's callback then refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sets up the playback controls for the service's current state.
     */
    private void refreshPlaybackUi()
    {
        // The bar is looked up again on every call, because onStop drops it.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);
                String text;
                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration() );
                    // The service's title is used only when no real title is showing, so a title
                    // from a now-playing broadcast is not overwritten.
                    if ( (titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        text = TimeFormat.format(progress);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    progress = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    text = ( (progress != -1) ?
                        ( TimeFormat.format(progress) ) :
                        ("0:00") );
                    setTotalTimeText(text);
                    if (audioService.isPlaying())
                    {
                        // The once-per-second updater is started here only while the service is
                        // playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only drags by the user seek the player, and only while this list is
                            // still the one playing. The elapsed time follows the drag either way.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }
                        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no player or another list playing, the bar is disabled and every control
                // goes back to the "no track" state.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Return the shared prefs for the playback modes
     */
    private SharedPreferences getPlaybackPreferences()
    {
        // A named preferences file for the modes, apart from the per-activity file that
        // getPreferences gives to savePlaybackState.
        return getSharedPreferences("com.brirolia.meliavideoshot.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Return the shuffle mode from shared prefs or the playlist
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPlaybackPreferences();
        // The mode is stored by enum name and defaults to SEQUENTIAL. valueOf throws if the stored
        // name isn't a ShuffleMode constant.
        Playlist.ShuffleMode mode = (prefs != null)
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) )
            : null;
        if (mode == null)
        {
            mode = (playlist != null)
                ? playlist.shuffleMode
                : (audioService != null)
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Return the repeat mode from shared prefs or the playlist
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPlaybackPreferences();
        // The mode is stored by enum name and defaults to OFF. valueOf throws if the stored name
        // isn't a RepeatMode constant.
        Playlist.RepeatMode mode = ( (prefs != null) )
            ? ( Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) )
            : null;
        if (mode == null)
        {
            mode = (playlist != null)
                ? playlist.repeatMode
                : (audioService != null)
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up lazily, and the text is skipped while the view doesn't exist.
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Looked up lazily, like the elapsed-time view.
        if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to the name used in the error messages.
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only these three types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the saved state and the "no
        // track" checks still see the new title.
        statusText = title;
        if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Pass this off to the SetRingtoneService and let it handle the rest.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String errorMessage, state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, a list, a valid track, not a live stream, and
        // telephony only for a ringtone. Notification and alarm sounds are allowed without a phone.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // An index outside the list gives no item, which ends in the "could not get selected
            // item" message.
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (item.source.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if ( (!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The service receives the item, the playlist's folder and the sound type as
                    // extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        }
    }
}
