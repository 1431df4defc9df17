/*
 * Runs an audio player screen that binds to AudioService for playback and to AudioCacheService for
 * downloads, lists the playlist in a RecyclerView, and mirrors playback in a seek bar, time
 * labels, play and pause buttons and shuffle and repeat indicators. The playlist is either built
 * at once from string-array resources or, when expandable, requested from
 * Audio376503_PlaylistManager by start-service intents whose outcome comes back as local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so those connections live only between the two calls. Once both bindings
 * have connected, an AudioCacheSyncTask brings every row's cache state in line with the player.
 * Row context menus lead to ringtone setting behind write-settings and storage permissions,
 * sharing, a track-info dialog, and cache and player actions.
 */
package com.brirolia.meliavideoshot;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this for all three
 * roles when it creates the adapter.
 */
public class Audio376503 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener {

    // Request codes used for the ringtone, notification, and alarm permissions
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Each of these codes is stored in pendingRequestCode and also passed to requestPermissions,
     * so onRequestPermissionsResult can map the code straight back to a RingtoneManager type, for
     * example 2 to TYPE_NOTIFICATION.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    // result of intent used to get permission to write to ringtone, notification sounds and alarms
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs: showDialog creates each through onCreateDialog once and
     * onPrepareDialog refills it on every show.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * The progress dialog shown while track info is fetched; preparing it is what starts the
     * lookup.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean enabledByDefault = true;
    /**
     * Used by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;
    private String statusText;     // Status, error, or selected track title

    // Fields used to start the AudioService service and receive state changes from it
    private AudioService audioService;   // Reference to the service when it's connected
    /**
     * Registered with the local broadcast manager in onStart only while null and unregistered and
     * nulled in onStop, so a non-null value means it is registered.
     */
    private AudioServiceReceiver audioReceiver;

    // Fields used for the audio cache
    private boolean cacheBound;
    /**
     * Set in cacheConnection and nulled in onStop; every use checks for null and falls back to a
     * start-service intent or does nothing.
     */
    private AudioCacheService cacheService; // Reference to the cache manager service when it's connected
    /**
     * Follows the same null-means-unregistered rule as audioReceiver for the ringtone service's
     * broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; registered and
     * released with the same rule as audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate before onStart first needs it to register receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one task runs: startCacheSync cancels the previous one before starting another and
     * onStop cancels and drops it.
     */
    private AudioCacheSyncTask cacheSyncTask;   // Thread to get/update the audio cache state

    // Fields used by the track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState captures it while the
     * dialog is open and refreshTrackInfoViews applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed refreshTrackInfoViews and are saved and restored under matching
     * bundle keys, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * showTrackInfo sets artist, album and year to empty strings, which makes
     * refreshTrackInfoViews hide those sections.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onSaveInstanceState stores it as "GettingTrackInfo" and
     * onCreate treats a restored one as a pending lookup, which also makes the playlist load skip
     * the cached file.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    ContentLoaderTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page could not be read (ShoutcastInfoCallback sets
     * it). isNewHtml uses it so the same stream isn't queried again. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes through the playlist manager; it gates loading in onCreate,
     * reloading in onRestart and saving in onStop, and survives recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshPlaylistView, which play track 0 when it is set and
     * then clear it; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    // Fields for the playlist
    protected RecyclerView playlistView;
    /**
     * Besides laying out rows, it gives saveListState the first fully visible row and
     * refreshPlaylistView the scroll target stored as "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    // Fields used with the options menu
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True while the info dialog should show content; onPrepareDialog fills the views only when
     * set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's object
     * when the two are the same playlist, and the playlist receiver replaces it when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    /**
     * Nulled when the cache service disconnects.
     */
    private AudioCacheApi serviceHelper;    // Cache manager service helper

    // Widgets used by the progress bar and the time indicator
    private SeekBar progressBar;
    /**
     * These views are looked up lazily on first use; onStop drops trackTitleView and progressBar
     * so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate resolves the default source index; share texts use its source name
     * as a fallback.
     */
    int defaultSourceId = -1;

    // Fields to handle selection of ringtone, notification, or alarm ringtone
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means nothing is pending; they are set before any dialog or permission
     * request because the answer arrives later in a callback, and every cancel, deny or finish
     * path puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * onStart reloads it from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM; // Actual playerType used by the audioService
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start at the same ARGB value and stay equal until applyToolbarTheme derives them
     * from the theme or toolbar colors.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound is true between the connection callbacks; bindRequested is set when bindService
     * is called so onStart does not bind twice before the callback arrives, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Variables for the context menu items
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The four menu flags gate the ringtone, notification, alarm and share rows of the context
     * menu, while shareActionEnabled decides whether the toolbar share action is kept.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink; timeBlinker applies it and flips it each tick.
     */
    private boolean titleVisible = false;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so runnables
     * posted from lookup callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Save the device rotation so we know whether it's changed later
    private int displayRotation = -1;

    /**
     * Row to play from the launching intent's "AutoPlayTrack" extra; -1 means none, and the first
     * code path that uses it resets it so it plays once.
     */
    private int autoPlayTrackIndex = -1;

    // serviceConnection is used to get status when AudioService broadcasts messages.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the player binding completes, possibly well after onStart. It stores the
        // service, redraws the player, reconciles the two playlists, performs any pending
        // auto-play and finally starts the cache sync, which also needs the cache binding.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Save the service object for future use
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Needs audioService set, so it comes after the assignment; until now the UI showed
            // the no-track state.
            refreshPlaybackUi();

            // If playback is paused, start the title blinker
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Playback paused on this playlist before the screen opened shows the blinking
                // time at once.
                startTimeBlink();
            }

            // Get the playlist (if it exists) and pass it to the service
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that is the same playlist replaces the activity's
                // copy so both share one object and current index; a non-empty different playlist
                // is left alone, and an empty or absent one is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play row wins over autoPlayPending; both are cleared after use
                // so reconnecting does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
            // Either connection may finish second, so both call startCacheSync and it proceeds
            // only when both flags are set.
            startCacheSync();
        }

        // Only the flag is cleared; the last service reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // cacheConnection gets the service object of the audio cache service when it starts
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Unwraps the cache service the same way as the player binding, marks it bound, points it
        // at its data files and then tries the cache sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Save the service object for future use
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // Make sure the cache service is initialized with the right state
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadAndMerge("Audio376503_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // serviceHelper is dropped along with the binding.
            serviceHelper = null;
        }
    };

    // Blinks the current time while playback is paused
    private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            // The view is found lazily, so ticks before the first lookup do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so consecutive ticks alternate.
                // stopTimeBlink forces the view visible again in case it stops on a hidden tick.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returning here also ends the polling loop, since nothing is reposted.
            if (audioService == null || progressBar == null) return;

            int position = audioService.getPosition();

            // A position of -1 means the service has none, so the label falls back to "0:00"; for
            // example 65000 ms is formatted by TimeFormat for the current-time label.
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds the share text for an item: the title with artist, album and year in brackets, then
     * the uri when the item has a URL, all passed into the listening_to string. An item without a
     * title uses only its uri, and a null item or one with neither gives listening_to applied to
     * an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null &&
            audioItem.title != null && audioItem.title.length() > 0) {

            String titleText = audioItem.title;
            String artistName = audioItem.artist;
            String albumTitle = audioItem.album;
            String dateStr = audioItem.year;

            boolean artistPresent = artistName != null && artistName.length() > 0;
            boolean albumPresent = albumTitle != null && albumTitle.length() > 0;
            boolean datePresent = dateStr != null && dateStr.length() > 0;

            // The bracket opens only when at least one detail exists; for example title "Song",
            // artist "A" and year "1999" give "Song (A, 1999)", while album "B" alone gives "Song
            // (B)".
            if (artistPresent || albumPresent || datePresent) {
                titleText = audioItem.title + " (";

                // The first present field goes in without a leading comma, so album and year
                // follow an artist or each other with ", ".
                if (artistPresent) {
                    titleText += artistName;
                    if (albumPresent) {
                        titleText += ", " + albumTitle;
                    }
                    if (datePresent) {
                        titleText += ", " + dateStr;
                    }
                }
                else
                if (albumPresent) {
                    titleText += albumTitle;
                    if (datePresent) {
                        titleText += ", " + dateStr;
                    }
                }
                else
                if (datePresent) {
                    titleText += dateStr;
                }

                titleText += ')';
            }

            // The title is non-empty on this branch, so the uri is joined to it with one space.
            if (audioItem.hasUrl()) {
                nowPlayingText = (titleText.length() > 0 ? titleText + ' ' : titleText) + audioItem.uri;
            }
            else {
                nowPlayingText = titleText;
            }
        }
        else
        if (audioItem != null &&
            audioItem.uri != null && audioItem.uri.length() > 0) {

            nowPlayingText = audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage write permission is held. The
     * type and row are stored first because the rationale dialog and the system permission request
     * answer later, in onClick or onRequestPermissionsResult, and read them from the fields. With
     * the permission already granted it starts the ringtone service at once and clears the pending
     * pair.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, the request waits for the
            // user's OK in a confirm dialog; otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals type here, so the result is routed
                                    // by the same code.
                                    ActivityCompat.requestPermissions(Audio376503.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                // Cancel, or any other button, drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog without a button also drops the pending
                            // request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // permission has been granted
            switch(type) {
                // A type outside the three codes starts nothing but still clears the pending pair
                // below.
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only when
     * younger than maxAge milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.brirolia.meliavideoshot.Audio376503.PlaylistManager.action.LOAD",
            null,
            this,
            Audio376503_PlaylistManager.class);

        // The same file name is used by expandPlaylist, savePlaylist and the cached-play load
        // intent, so all of them read and write one file.
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio376503_playlist.json");
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Finishes a track-info lookup. The task and pending item are cleared at once so a later save
     * does not restart the lookup, then on the UI thread the progress dialog is removed and the
     * info dialog opened with fields built from the item and, when present, the lookup result.
     */
    void showTrackInfo(final AudioItem item, final DialogResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // A null result or the DialogResult.empty() value leaves only the item's
                    // title, with no stream status section.
                    if (result != null && result != DialogResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty description goes under the title after two line separators,
                        // for example "Song", blank line, then the station description.
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle += newline;
                            trackInfoTitle += newline;
                            trackInfoTitle += result.getDescription();
                        }
                        // Five status lines: online or offline (online when the field is
                        // non-zero), current and unique listeners, peak, maximum and bitrate, the
                        // last one without a trailing separator.
                        trackInfoShoutcast =
                            String.format("%s%s", getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline), newline) +
                            String.format("%s%s", getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners), newline) +
                            String.format("%s%s", getString(R.string.metadata_peak_listeners, result.peakListeners), newline) +
                            String.format("%s%s", getString(R.string.metadata_max_listeners, result.maxListeners), newline) +
                            String.format("%s", getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the views only when this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle mode on its button: SHUFFLE keeps the current drawable and takes the
     * active tint, while SEQUENTIAL and any other mode reset the shuffle drawable with the
     * inactive tint. A missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, redraws the rows,
     * updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service copy is shuffled only when its order differs from ours, so when both fields
        // refer to one object, already shuffled above, it is not shuffled a second time.
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || servicePlaylist.hasSameOrderAs(playlist) == false)) {

                servicePlaylist.shuffle();
            }
        }
        // A shuffle reorders the rows, so they are redrawn.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(mode);

        // The mode is stored under "PLAYLIST_MODE" with a synchronous commit;
        // getShuffleModeSetting reads it back, so the stored value, not the playlist field,
        // decides later toggles.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        // Menu callers pass null, so changes made from the options menu show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode: OFF uses the plain icon with the inactive tint, ONE_TRACK the
     * repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, updates the indicator,
     * stores it under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so its onClick tells them apart by the which argument;
     * back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of some other playlist counts as not playing here, so this screen shows its
        // play button then.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // With both buttons found, exactly one of them is visible at a time.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks whether the cache file for the given cache entry exists
    private boolean isFileCached(String filename) {
        // Called from the background sync task; a null service or an empty file name counts as not
        // cached without touching the file system.
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * False for a null uri; for example, after a stream's status page failed and its uri was
     * stored, that same uri gives false and the query is skipped, while a null lastBadHtml makes
     * every non-null uri new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app cannot yet write system settings; the OK button opens
     * the system screen for this package and the user's answer returns to onActivityResult under
     * code 50, which resumes with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri limits the system settings screen to this
                            // application.
                            intent.setData(Uri.parse("package:com.brirolia.meliavideoshot"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a newly loaded or expanded playlist to the service while keeping the track it is
        // on. When the service already has a playlist that does not match the activity's, the
        // hand-over happens only if the new list is the same playlist as the service's; otherwise
        // the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when it still points at the item the service
                    // is playing; otherwise the item is looked up in the new list by identity and
                    // then by uri, for example an item that moved from row 2 to row 5 is found at
                    // 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Check the current item first, and, failing that,
                    // get the index of the item from the audio service.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list carries the service's current playback state so the rows draw the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and then
     * reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Chooses the active and inactive tints and paints the controls with them. A primaryColor of
     * -1 means none was given, so the color comes from the toolbar theme attribute when it
     * resolves; if it does not, the previous active tint stays. The inactive tint starts equal to
     * the active one and is replaced by the theme's secondary color when the theme resolves.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, resId));
                activeTint = primaryColor;
            }
        }
        else {
            activeTint = primaryColor;
        }

        inactiveTint = activeTint;
        int inactiveId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (inactiveId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, inactiveId), activeTint);
        }

        // Play, pause, previous, next, title and time labels take the active tint; the shuffle and
        // repeat indicators take the inactive tint here, and updateShuffleIndicator and
        // updateRepeatIndicator apply their mode tints.
        ImageView _playButton = (ImageView) findViewById(R.id.play);
        if (_playButton != null) {
            _playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView _pauseButton = (ImageView) findViewById(R.id.pause);
        if (_pauseButton != null) {
            _pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView _trackTitle = (TextView) findViewById(R.id.track_title);
        if (_trackTitle != null) {
            _trackTitle.setTextColor(activeTint);
        }
        TextView _timeCurrent = (TextView) findViewById(R.id.time_current);
        if (_timeCurrent != null) {
            _timeCurrent.setTextColor(activeTint);
        }
        ImageView _prevButton = (ImageView) findViewById(R.id.prev);
        if (_prevButton != null) {
            _prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView _nextButton = (ImageView) findViewById(R.id.next);
        if (_nextButton != null) {
            _nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView _shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (_shuffleIndicator != null) {
            _shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView _repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (_repeatIndicator != null) {
            _repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView _timeTotal = (TextView) findViewById(R.id.time_total);
        if (_timeTotal != null) {
            _timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Validates in order, with a long toast and return on the first failure: external storage
     * mounted, a playlist, a valid row, a track that is not a live stream, and telephony when a
     * ringtone is asked for. Only then does it send the item, playlist folder and type to
     * SetRingtoneService, whose outcome is broadcast to ringtoneReceiver.
     */
    private void startRingtoneService(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getTypeLabel throws for anything other than the three RingtoneManager types, which
            // are the only ones callers here pass.
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeLabel),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLiveStream()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, typeLabel),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        // Devices without a phone radio cannot take a call ringtone, but notification and alarm
        // sounds are still allowed.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    /**
     * Makes a row current and asks the service to play it. The index is changed even when playback
     * then cannot start, because the early return comes after it. The play intent carries the row
     * so the service starts that exact track.
     */
    private void playTrackAt(int trackIndex) {
        // if trackIndex is already the currentIndex value, this method won't change it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem currentItem = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null);
        // The adapter, not the playlist, must yield an item; without one, or without a service,
        // nothing is sent.
        if (currentItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The service supplies its own play action string and class, so the intent targets
        // whichever player the service reports.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the view reference makes refreshPlaybackUi see a null title view and rewrite
        // the title from the service.
        trackTitleView = null;

        // When not yet bound, binding with the same play intent also sets up the connection whose
        // callback refreshes the UI; otherwise the UI is refreshed right away.
        if (serviceBound == false) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    /**
     * Yields "audio_event", the lower-cased type name with the suffix.
     */
    private static String getAnalyticsEventName() {
        String activityTypeStr = "Audio";
        return activityTypeStr.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts.
     */
    private String getTypeLabel(int type) {
        int typeLabelResId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabelResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabelResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabelResId = R.string.alarm_sound;
            break;
        default:
            // Any other type is a caller error and throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeLabelResId);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even when the view cannot be found, so
        // onSaveInstanceState can still save it as "StatusText".
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A
     * descriptor playlist with the fixed key, the stored shuffle and repeat settings and this
     * class name as id is published as the manager's current playlist before the EXPAND request.
     * The manager saves after expanding and answers with PLAYLIST_EXPANDED, which replaces the
     * activity's playlist and stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.brirolia.meliavideoshot.Audio376503.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio376503_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio376503/playlist_706295_591227_376503";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.playlistId = getClass().getName();

        Audio376503_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not strings, are sent, so the service reads the arrays itself.
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376503_track_files);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376503_track_titles);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376503_track_descriptions);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376503_track_types);
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio376503_playlist.json");
        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap its
     * playlist. It then restores the scroll position saved by saveListState and, when the service
     * is there, performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        // If the playlist hasn't been initialized yet, create an adapter
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376503));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // List position is kept in the activity's own preferences, separate from the shared audio
        // preferences used for modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or is paused on a different
            // playlist, so it never interrupts something already playing.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The requested row is consumed even when auto-play was declined, so it is not
                // retried later.
                autoPlayTrackIndex = -1;
            }
            else {
                // Nothing is pending, so the return skips only the reset of a flag that is already
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared by name, holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.brirolia.meliavideoshot.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored; for example a stored
     * "ONE_TRACK" gives ONE_TRACK. The playlist and service fallback below is reached only when
     * the preferences object is null. Enum valueOf throws IllegalArgumentException on a stored
     * name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            repeatMode =
                playlist != null ? playlist.repeatMode :
                audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatModeSetting for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            shuffleMode =
                playlist != null ? playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in the activity's preferences with a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleListItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so the restored scroll target is valid.
            if (firstVisibleListItemIndex == -1) {
                firstVisibleListItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstVisibleListItemIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service holds the same playlist as this screen, whether
     * it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A null telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it calls MenuItemCompat.b on it and clears the flag; otherwise
     * the flag records the request and onCreateOptionsMenu calls this again once it has the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Returns the seek bar and current-time label to zero, finding the seek bar first if it was
     * dropped in onStop.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared whether or not the item exists, so a later menu creation does not replay
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this playlist the seek
     * bar is enabled and filled with duration, position, title and times; otherwise everything is
     * reset to the no-track state. The seek bar is looked up again on each call.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is set before the progress so the position lands within range.
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, no
                    // status is set, or the status is the no-track text, so an error message shown
                    // there survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // -1 means the service has no position yet and shows as "0:00"; the same rule
                    // applies to the duration below.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // The listener is reinstalled on every refresh; only user drags seek, and only
                // while the service holds this playlist, though the time label follows the drag
                // either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disallow changes when no audio track is loaded.
                progressBar.setEnabled(false);
                // Rows are redrawn because none of them should show a playing state any more.
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter playlistViewAdapter = playlistView.getAdapter();
                if (playlistViewAdapter != null) {
                    playlistViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the service to write
     * it to the shared file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.brirolia.meliavideoshot.Audio376503.PlaylistManager.action.SAVE",
            null,
            this,
            Audio376503_PlaylistManager.class);

        intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio376503_playlist.json");

        Audio376503_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Once both services are bound, brings the list's cache states in line with the player.
     */
    private void startCacheSync() {
        // Both bindings must be connected, because the task reads the player and writes the cache
        // service.
        if (!serviceBound || !cacheBound) {
            return;
        }
        // A task still running is cancelled so two passes never update the same entries at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new AudioCacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Starts the periodic blink of the current time while paused.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops the blink and forces the label visible so it cannot stay hidden on an off tick;
     * nothing happens until the label has been found.
     */
    void stopTimeBlink() {
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws both indicators from the stored settings rather than from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    // The following method is executed when the user clicks on an item in the list.
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the -1 a RecyclerView reports for a row with no position,
        // is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu where the group id names the action and the item id is the row,
     * which onContextItemSelected decodes. The info entry needs an item, the ringtone entry needs
     * telephony, and the cache and player actions are added from the table, skipping its zero
     * slot.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Groups 11 to 19: the cache and player actions of onContextItemSelected (15 plays, as 14).
        int[] actions = {R.string.audio_context_menu_cache_and_play, R.string.audio_context_menu_cache_only,
            R.string.audio_context_menu_stop_caching, R.string.audio_context_menu_play, 0,
            R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
            R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete_cached};
        // Group id is 11 plus the table index, for example index 0 becomes group 11 (cache and
        // play) and index 8 becomes group 19 (delete cached).
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] != 0) {
                menu.add(11 + i, position, Menu.NONE, actions[i]);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared helper with the "material" style
        // argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen: when writing is now allowed and
     * both pending fields are set, it continues with the storage permission step; otherwise it
     * drops the request. Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // the user has granted the permission so we can continue
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // cancel any pending requests
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player control clicks. Play, pause and stop go to the service as start-service
     * intents. Previous and next drive the service only while it holds this playlist; otherwise
     * they just move this playlist's current row. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes sure the service has this playlist, then plays its current row,
                // or row 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Without service playback, only the highlighted row moves and the list redraws;
                // nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the stored setting, so any value other than SEQUENTIAL
            // switches shuffle off.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Any repeat mode outside the three cases leaves the mode unchanged.
            switch (getRepeatModeSetting()) {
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
        }
    }

    /**
     * Handles a row context-menu action, where the item id is the row and the group id the action
     * set up in onCreateItemContextMenu. Returns true for every handled group, including the early
     * return of group 11, and passes unknown groups and invalid rows to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();

        // INVALID_POSITION (-1) marks items that did not come from a row menu.
        if (trackIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {   // Ringtone
                if (ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm take the same path: with write-settings
                    // access the storage step runs, otherwise the write-settings screen is
                    // requested first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            }

            case 2: {   // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            }

            case 3: {   // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            }

            // Sharing a row uses buildNowPlayingText and hands a plain-text intent to the system
            // chooser.
            case 4: {   // Share
                if (!shareMenuEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String shareString = buildNowPlayingText(audioItem);

                        // This fallback applies only to an empty string, while buildNowPlayingText
                        // wraps its text in the listening_to string.
                        if (shareString.length() == 0) {
                            shareString =
                                getString(R.string.listening_to, ResourceNames.getSourceName(this, defaultSourceId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            // Only records the item and opens the progress dialog; onPrepareDialog then chooses
            // and starts the lookup.
            case 6: {   // Get more info (metadata) for the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }

            // Cache-and-play: only cacheable rows that are not live streams qualify. A play intent
            // for the row is wrapped in a PendingIntent and given to the cache service, which
            // downloads the file and fires the intent when it is ready.
            case 11: {  // Play cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // A fresh request code is drawn for each PendingIntent so two rows'
                        // intents do not resolve to the same PendingIntent and overwrite each
                        // other's extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        // Build an intent to launch the audio service
                        Intent playTrackIntent = new Intent("com.brirolia.meliavideoshot.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playTrackIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_ID", playlist.id);
                        // The prefix and the pending load intent below let the audio service
                        // reload this playlist if it has none when the download finishes.
                        playTrackIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_MANAGER_PREFIX", Audio376503_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playTrackIntent.putExtra("com.brirolia.meliavideoshot.extra.TITLE", title);

                        Intent loadPlaylistIntent = Audio376503_PlaylistManager.createLoadIntent(this, "Audio376503_playlist.json");
                        playTrackIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // Wrap the audio intent in a pending intent so that we can pass it to the cache service.
                        PendingIntent playTrackPendingIntent =
                            PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                        // Returning true ends handling with the error toast and no download.
                        if (playTrackPendingIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download the file and play it when it's ready
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playTrackPendingIntent);
                        }
                        else {
                            // With the cache service unbound, the download is requested through a
                            // start-service intent carrying the same auto-play intent.
                            Intent intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", true);
                            intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT", playTrackPendingIntent);

                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Cache-only: same eligibility as cache-and-play, but the download starts without
            // auto-play.
            case 12: {  // Cache item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            case 13: {  // Cancel (stop) active download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups play the row through playTrackAt; group 15 is not added to the menu.
            case 14:    // Play item
            case 15: {  // Continue
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {  // Pause
                // Pause and stop act on any playable row of this playlist while the service holds
                // it.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {  // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Reset rewinds playback and clears the row's download progress, then redraws the rows
            // when anything changed.
            case 18: {  // Reset
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // While the service holds this playlist, Reset also seeks to 0. Otherwise it only
                    // resets the download progress, and only when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter playlistViewAdapter = playlistView.getAdapter();
                        if (playlistViewAdapter != null) {
                            playlistViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE
            // start-service intent when unbound.
            case 19: {  // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, reads the auto-play extra and starts obtaining the playlist. An idle playlist
     * manager either gets a load request for an expandable playlist or is bypassed by building the
     * playlist from resources. A busy manager will answer through playlistReceiver once onStart
     * registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376503_activity_title);

        // The controls layout is inflated from the stub before the buttons are looked up, because
        // the buttons live inside it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with a
            // stub-assigned one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if(controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is assumed present; later code uses playlistView without null checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1) {
            defaultSourceId = ResourceNames.getDefaultSourceIndex(this);
        }

        // True when the info dialog was open or a lookup was still running when the state was
        // saved.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the saved status or error text into the title before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no row.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already in progress is not requested again; its broadcast arrives
        // once onStart registers the receiver.
        if (!Audio376503_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio376503_track_types, R.array.Audio376503_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Skip the cached playlist if track info was being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
                // The maximum age is one day, 24*60*60*1000 = 86,400,000 ms, or 0 when track info
                // was being shown so no cached file is accepted.
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio376503/playlist_706295_591227_376503";
                Playlist.Builder tracksBuilder = builder.withResources(this,
                    R.array.Audio376503_track_files, R.array.Audio376503_track_titles,
                    R.array.Audio376503_track_descriptions, R.array.Audio376503_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleModeSetting();
                tracksBuilder.repeatMode = getRepeatModeSetting();
                tracksBuilder.playlistId = getClass().getName();

                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start derives both flags here; after recreation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                needRefresh =
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio376503_track_types, R.array.Audio376503_track_files);
            }

            // An expansion running across recreation keeps the refresh animation going.
            if (Audio376503_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Enable hardware volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad loading is delegated to AdHelper with the content ad layout and the default
        // placement.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);

        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * refreshTrackInfoViews and onSaveInstanceState can reach it; OK and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        }

        case TRACK_INFO_PROGRESS_DIALOG_ID:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and forgets its
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * needRefresh is set, capturing it so the animation methods can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If sharing is disabled, remove the share option from the menu.
        if(shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // With the item now available, a refresh animation requested earlier is started.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
    }

    /**
     * Cancels the lookup and drops the service reference so later callbacks see no service, and
     * stops the blinker that holds this screen.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh stores the list position and rebuilds the playlist; the
     * repeat items act only when a playlist exists; share builds a text from what is playing; stop
     * sends the service's stop action. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This menu option isn't supported yet, so just show a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareString = "";
                // With a track in the service, the text is its title, then the uri when the item
                // has a URL; for example title "Song" and uri "u" give listening_to("Song")
                // followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + ' ';
                        }
                        shareString += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current row is described instead.
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the share names the app's default source.
                if (shareString.length() == 0) {
                    shareString =
                        getString(R.string.listening_to, ResourceNames.getSourceName(this, defaultSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * The list position and player state are written each time the screen pauses, so they survive
     * the process being killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save player state, etc. in shared preferences so we don't lose everything
        // if this activity is destroyed while we're in the background.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Forgets the lookup that was pending and starts the next dialog scrolled to the top, as
     * showTrackInfo does.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Fills the open track info dialog's views from the trackInfo fields. It does nothing until
     * the dialog's view exists.
     */
    void refreshTrackInfoViews() {
        // The view exists only after the info dialog has been created.
        if (trackInfoView == null) {
            return;
        }

        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // A missing or empty title shows the track_has_no_title text instead of a blank line.
            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown or hidden together, so an empty field
        // leaves no empty heading behind.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistViewLine != null) {
                artistViewLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistViewLine != null) {
                artistViewLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumViewLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumViewLine != null) {
                albumViewLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
            }
            if (albumViewLine != null) {
                albumViewLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }

        View dateHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View dateViewLine = trackInfoView.findViewById(R.id.year_line);
        TextView dateTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (dateHeadingView != null) {
                dateHeadingView.setVisibility(View.VISIBLE);
            }
            if (dateViewLine != null) {
                dateViewLine.setVisibility(View.VISIBLE);
            }
            if (dateTextView != null) {
                dateTextView.setText(trackInfoYear);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateHeadingView != null) {
                dateHeadingView.setVisibility(View.GONE);
            }
            if (dateViewLine != null) {
                dateViewLine.setVisibility(View.GONE);
            }
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        // This one shows/hides info from the stream metadata
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastViewLine != null) {
                shoutcastViewLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastViewLine != null) {
                shoutcastViewLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }

        // The following code shows/hides the description text
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionViewLine != null) {
                descriptionViewLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Scrolling is posted so it runs after the new text has been laid out;
                    // scrolling at once would be clamped to the old content height.
                    scrollView.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
        } else {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionViewLine != null) {
                descriptionViewLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares a managed dialog each time it is shown. The info dialog is refilled from the
     * trackInfo fields; the progress dialog starts the lookup for pendingTrackItem, or when there
     * is none posts the error helper instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                refreshTrackInfoViews();
            }
        }
        else
        if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Live streams query stream info, assets read embedded artwork and metadata, and other
            // uris get a metadata lookup. Every path ends in a track-info helper, which replaces
            // the progress dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream whose last status page could not be read isn't queried again, so only
                    // the basic info is shown.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        // Keeping the loader in trackInfoTask lets cancelling the progress dialog,
                        // or onDestroy, stop it.
                        ShoutcastInfoLoader shoutcastInfoLoader = new ShoutcastInfoLoader(
                            new ShoutcastInfoCallback(this, item));

                        trackInfoTask = shoutcastInfoLoader;
                        shoutcastInfoLoader.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, DialogResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    // The same details listener serves both the artwork reader for assets and the
                    // metadata reader for other uris.
                    TrackDetailsCallback metadataListener = new TrackDetailsReceiver(this, item);

                    if (item.isAsset()) {
                        ArtworkTask artworkTask = new ArtworkTask(metadataListener);
                        trackInfoTask = artworkTask;
                        try {
                            String baseUrl = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when it has one.
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            // After a rotation the list may still be loading; then the asset is
                            // opened from the top of the assets.
                            String fileUrl = (folder != null && !"".equals(folder)) ?
                                folder + '/' + baseUrl :
                                baseUrl;

                            // openFd opens the asset from the application's assets; a missing path
                            // throws IOException.
                            artworkTask.execute(getAssets().openFd(fileUrl));
                        }
                        catch (IOException ioEx) {
                            // On failure the lookup is abandoned and basic info is shown through a
                            // posted helper, so the progress dialog still closes.
                            ioEx.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                    new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null) {
                // Posted because showDialog shows the dialog right after this method returns. A
                // direct removal here would be followed by that show. The helper also tells the
                // user that there is no track info.
                uiHandler.post(
                    new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat settings; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int itemId =
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch(repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The system callback returns only the code, so the row comes from pendingTrackIndex; only
        // the first grant result is checked.
        switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        // Codes that are not ringtone requests go to the superclass, yet the pending pair below is
        // still cleared.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // cancel any pending requests
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed: a manager status of
     * EXPANDED triggers a new expansion, SAVED a load accepting files up to one day old
     * (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio376503_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup stores its item, so onCreate sees a pending lookup only if one was
        // in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, binds the cache service, and registers the three local
     * receivers, then draws the player. bindService answers asynchronously, so this first refresh
     * runs before the connection callback, which refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check preferences for changes that affect the current instance
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart before the callback does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.brirolia.meliavideoshot.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound along with the player; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create a receiver for AudioService actions if it doesn't exist.
        if (audioReceiver == null) {
            // All five player broadcasts go to one receiver, which tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirolia.meliavideoshot.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registration happens only while the field is null, so a receiver is never registered
            // twice.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create a receiver for ringtone intents if it doesn't exist
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirolia.meliavideoshot.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create a receiver for playlist manager actions if it doesn't exist.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service reference exists now, or the no-track state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both bindings and all receivers, and drops cached views, undoing what
     * onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio376503_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its callback is undone too.
        if (serviceBound || bindRequested) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service every time, so it is unbound every time here.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are dropped so the next use looks them up again.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was found, so the controls keep their background; the text
        // color goes to applyToolbarTheme either way, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base activity installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirolia.meliavideoshot.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's copy, keeps the stored repeat and shuffle settings, is synced to the service and
     * redrawn. A failed load falls back to expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist; a service without a playlist counts as the same.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the field is replaced because the settings fall back on the current
                // playlist when the preferences are unavailable.
                Playlist.RepeatMode saveRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode saveShuffleMode = getShuffleModeSetting();

                Playlist loaded = Audio376503_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is written back with its current settings and state.
                    savePlaylist();

                    // When the service was on this playlist, it now gets the new object so both
                    // share one list.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If playback is paused, start the title blinker
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode saveRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode saveShuffleMode = getShuffleModeSetting();

                Playlist expanded = Audio376503_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            }
            else if (!"com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirolia.meliavideoshot.Audio376503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the player's broadcasts into UI updates, but only while the service holds this
     * playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirolia.meliavideoshot.extra.STATE");
                intent.getIntExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);

                // Preparing shows the service's title, the pause button and a zeroed position;
                // Stopped clears the position and blanks a status text; Playing refreshes
                // everything; Paused shows the play button and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The no-track text is left as it is; any other status text is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row shows its new
                // state.
                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.brirolia.meliavideoshot.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.brirolia.meliavideoshot.extra.NOW_PLAYING_TEXT");
                if (newTitle != null && newTitle.length() != 0) {
                    // While stopped, a status message that is shown is blanked, as on the other
                    // audio screens, rather than replaced by the text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                else {
                    // An empty or absent text shows the no-track message.
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            }
            else if (!"com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirolia.meliavideoshot.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title; a null message changes nothing.
                String msg = intent.getStringExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Runs in the background to bring each playlist row's cache entry in line with the file system
     * and the player, returning whether any entry changed. It reads the activity's fields
     * directly, so it relies on startCacheSync starting it only while both services are bound.
     */
    final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose fields the task reads; set once in the constructor.
         */
        Audio376503 activity;

        public AudioCacheSyncTask(Audio376503 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever any cache entry is updated, so onPostExecute redraws only when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network rules are read once per pass and applied to every row.
                boolean cachingAllowed = NetworkChecker.isCachingAllowed();
                boolean autoDownloadEnabled = NetworkChecker.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands as the
                    // comparison target for the current row.
                    AudioItem currentItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The cancelled check between rows lets a newer pass or onStop end this one
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Rows the cache does not track skip the cache rules, but the current
                        // row's playback state below is still recorded.
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A flagged entry loses its flag when its file isn't cached or caching
                            // isn't allowed.
                            if (cacheItem.pinned) {
                                boolean itemCached = cachingAllowed &&
                                    activity.isFileCached(cacheItem.fileName);
                                if (!itemCached) {
                                    activity.cacheService.setItemIsFile(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                // A downloaded, unflagged entry gets the flag if its file is
                                // present while caching is allowed. Otherwise it falls back to
                                // NONE.
                                if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean itemCached = cachingAllowed &&
                                        activity.isFileCached(cacheItem.fileName);
                                    if (itemCached) {
                                        activity.cacheService.setItemIsFile(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.ItemState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is allowed and
                            // the row is cacheable and not a live stream.
                            if (autoDownloadEnabled && state == CacheItem.ItemState.QUEUED) {
                                if (item.isCacheable() && item.source.isLiveStream() == false) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.ItemState.PLAYING ||
                                    state == CacheItem.ItemState.STREAMING) {
                                // A playing or streaming mark left on a row that is no longer
                                // current, or from another playlist, is turned into STOPPED.
                                if (!currentPlaylistPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing, depending on
                        // isStreaming, and PAUSED while paused; other service states leave its
                        // entry as it is.
                        if (currentPlaylistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.ItemState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.ItemState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.ItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-presence rules run, so playback marks are
                    // left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean itemCached = cachingAllowed &&
                                    activity.isFileCached(cacheItem.fileName);
                                if (!itemCached) {
                                    activity.cacheService.setItemIsFile(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean itemCached = cachingAllowed &&
                                        activity.isFileCached(cacheItem.fileName);
                                    if (itemCached) {
                                        activity.cacheService.setItemIsFile(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is delivered to onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        /**
         * Nothing to undo, since each update was applied to the cache service as it happened.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass does not redraw; the pass that replaced it will.
            if (!isCancelled()) {
                if (changed && activity.playlistView != null) {
                    RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
