package com.brirolia.meliavideoshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer for the four audio screens. The screens bind
 * to it for the getters and send it the audio actions with startService; it answers with local
 * broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /** The cache file that every audio screen makes current in AudioCacheService. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String ACTION_NS = "com.brirolia.meliavideoshot.audio.action.";
    private static final String ACTION_PLAY = ACTION_NS + "PLAY";
    private static final String ACTION_PAUSE = ACTION_NS + "PAUSE";
    private static final String ACTION_STOP = ACTION_NS + "STOP";
    private static final String ACTION_PREV = ACTION_NS + "PREV";
    private static final String ACTION_NEXT = ACTION_NS + "NEXT";

    private static final String EXTRA_NS = "com.brirolia.meliavideoshot.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_NS + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NS + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_NS + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_NS + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_NS + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_NS + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_NS + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_NS + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_NS + "ERROR_MESSAGE";

    private static final String BROADCAST_NS = "com.brirolia.meliavideoshot.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_NS + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_NS + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_NS + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_NS + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_NS + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 226046;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the statics the playlist managers call from their worker thread. */
    private static volatile AudioService running = null;

    /**
     * A position in milliseconds where the next prepared track starts; used once, then back to 0.
     * The screens set it to 0 whenever the user takes over.
     */
    public int startPosition = 0;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** Whether the loaded track plays over the network, not from an asset or a cached file. */
    private boolean streaming = false;
    private String trackTitle = "";

    /**
     * A play request for a playlist the service did not hold: it runs when the playlist with
     * this id arrives through onPlaylistLoaded, unless setAutoPlay(false) drops it first.
     */
    private boolean autoPlay = false;
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private PendingIntent awaitedLoadIntent;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayAction(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            playNext(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void onPlayAction(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track belongs to a playlist this service lacks: its manager loads it, and
            // onPlaylistLoaded plays the track.
            autoPlay = true;
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            awaitedLoadIntent = loadIntent;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setTrackTitle(title);
            }
            sendLoadIntent();
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            // The track already loaded resumes when paused and goes on when playing.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index);
    }

    private void sendLoadIntent() {
        try {
            awaitedLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    /** Starts the track at the index of the playlist from its beginning (or from startPosition). */
    private void play(int index) {
        autoPlay = false;
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        handler.removeCallbacks(positionUpdater);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        setTrackTitle((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote files and live streams by their url; a file that the screens' shared
                // cache holds plays from its downloaded copy.
                AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE_FILE);
                boolean cached = cache != null && cache.isCached(item.uri);
                streaming = !cached && item.hasUrl();
                player.setDataSource(cached ? cache.getFilePath(item.uri) : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Plays the track the playlist moves on to (see Playlist.advance); stops when the list is over.
     * A manual next that stays on the same track leaves the player alone.
     */
    private void playNext(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.advance(reason);
        if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            stop();
        } else if (reason != Playlist.AdvanceReason.MANUAL || playlist.getCurrentIndex() != index) {
            play(playlist.getCurrentIndex());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error, trackTitle));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);

        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(trackTitle)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private void setTrackTitle(String title) {
        trackTitle = title;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        broadcastManager.sendBroadcast(intent);
    }

    /** Plays the awaited track once its manager has loaded the playlist (called on its worker). */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.playlist = loaded;
                        service.play(service.awaitedIndex);
                    }
                }
            });
        }
    }

    /**
     * The awaited playlist had no stored copy, so its screen expanded it again. The manager saves
     * it right after expanding, so the load asked once more (it queues behind) finds it.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = running;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && original.id != null && original.id.equals(service.awaitedPlaylistId)
                            && service.awaitedLoadIntent != null) {
                        service.sendLoadIntent();
                        service.awaitedLoadIntent = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the list the actions work on; the track that is loaded goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a play that waits for a playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the loaded track comes over the network rather than from an asset or a file; a
     * track the cache holds plays from its file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is prepared (playing or paused), so that its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
