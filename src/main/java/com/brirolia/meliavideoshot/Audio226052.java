/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and mirrors
 * each track's download state from a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers. The two ServiceConnection callbacks hand the playlist to
 * the player, consume any pending auto-play request and start a CacheSyncTask pass; onStop undoes
 * all of this. The playlist is either built from resource arrays in onCreate or loaded, expanded
 * and saved by Audio226052_PlaylistManager, which reports back through PlaylistManagerReceiver.
 * Shuffle and repeat modes are persisted in a named preference file, and ringtone actions run
 * through a permission chain that carries the request code and row index in two pending fields.
 */
package com.brirolia.meliavideoshot;

import android.Manifest;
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
 * Serves as the control bar's click listener and as the adapter's row-click and context-menu
 * callback, which is why refreshAdapter passes this instance to PlaylistAdapter as three separate
 * arguments.
 */
public class Audio226052 extends AndromoActivity implements 
          View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   
  /**
   * Static, so every instance of this activity shares it; it is read only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
  
  /**
   * Holds the last text given to setTrackTitle. refreshPlayerState and the broadcast handlers
   * compare it with the no_track string to tell a real title from the placeholder, and it is saved
   * and restored across recreation.
   */
  private String statusText;
  /**
   * Set only by onToolbarSwatchReady when it receives a colour other than -1, and painted onto the
   * music_controls background.
   */
  private int toolbarColor;
  
  // If true, the playlist is loaded and expanded by the playlist manager service
  private boolean playlistExpandable;  
  
  /**
   * Non-null only while the options menu keeps the refresh action (refreshNeeded true);
   * updateRefreshProgress and stopRefreshProgress act on it only when it is set.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was asked for before the menu item existed, so
   * onCreateOptionsMenu can apply it later; it is saved in the instance state so this survives
   * rotation.
   */
  private boolean progressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when the
   * playlist is expandable.
   */
  private boolean refreshNeeded;
    
  /**
   * Several methods call recyclerView.getAdapter() directly, so this view is expected to be found
   * in onCreate before any playback or broadcast handling runs.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * True while the track info dialog (id 2) should show filled-in data; its OK button and cancel
   * listener clear it, and onPrepareDialog leaves the views alone while it is false.
   */
  boolean showingTrackInfo;
  
  // For showing track info (metadata) when tapping 'info' in the list context menu
  String trackInfoTitle,
         trackInfoAlbum,
         trackInfoArtist,
         trackInfoYear, 
         trackInfoShoutcast,
         trackInfoDescription;
    
  // For showing track info in the track info dialog
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info ScrollView. onSaveInstanceState captures it,
   * refreshTrackInfoViews reapplies it, and showTrackInfo resets it to 0 for new data.
   */
  int trackInfoScrollY;
  
  /**
   * The activity's own list. It is replaced wholesale when the playlist manager broadcasts, and it
   * is compared with the service's list via isSameAs to decide whether the controls apply to this
   * screen.
   */
  private Playlist playlist;  
  /**
   * Row index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Whichever
   * of onServiceConnected or refreshAdapter first has both a playlist and a service consumes it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Request to start at row 0 when no explicit index is set. onCreate clears it, and both
   * auto-play consumers reset it after acting.
   */
  private boolean autoPlayPending;
  
  /**
   * Set true when a non-configuration instance is retained and false again in onPause.
   */
  private boolean resumedFromRetain; 
  
  /**
   * Item whose details are being fetched for dialog 3. It is saved as a parcelable so a rotation
   * keeps the fetch target, and it is cleared when the fetch finishes, fails or is cancelled.
   */
  AudioItem gettingTrackItem;     
    
  /**
   * The running details loader. The progress dialog's cancel listener and onDestroy cancel it with
   * interruption.
   */
  ContentLoaderTask trackInfoTask;
  /**
   * URI that isDifferentFromLastBad compares against; a live stream equal to it skips the network
   * fetch. It is saved under "LastBad7Html". Being volatile, a write from any thread is seen by
   * the main thread.
   */
  volatile String lastBadHtml;

  @SuppressWarnings("unused")
  private static boolean enabled = true; 
   
  /**
   * Each of these receivers is non-null only between onStart and onStop, and the null checks in
   * onStart stop a second registration.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;  
  /**
   * At most one pass is tracked here: startCacheSync cancels the previous task before starting a
   * new one, and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  
  /**
   * Looked up again in refreshPlayerState and cleared in onStop, so after onStop the progress
   * updater and position broadcasts stop touching it until the next refresh.
   */
  private SeekBar seekBar;  
  private TextView currentTimeView;  
  private TextView totalTimeView;  
  private TextView titleView;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy; every use checks it
   * for null because broadcasts and clicks can arrive before binding finishes.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  
  private AudioCacheApi pendingCacheService;
  private AudioCacheService audioCacheService;
  /**
   * Gates startCacheSync, so a sync pass runs only once the cache service has connected.
   */
  private boolean cacheBound;
  /**
   * True from the bindService call until onStop, so onStart and playTrack do not bind again while
   * the connection callback is still pending.
   */
  private boolean bindRequested = false;  
   
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused so that a new message replaces the text of the one on screen instead of
   * queuing another.
   */
  private Toast toast = null;

  // Actions in the context menu and options menu that can be hidden
  private boolean ringtoneEnabled  = true;
  /**
   * Each of these flags is checked both when the menu entry is built and again when the selection
   * is handled.
   */
  private boolean notificationEnabled  = true;
  private boolean alarmEnabled  = true;
  private boolean shareEnabled  = true;
  private boolean shareMenuEnabled = true;
  
  /**
   * Stays -1 until onCreate fills in the default source index; it names the source in the generic
   * "listening to" share text.
   */
  int shareIconRes = -1;
  
  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) kept across the settings screen, the
   * rationale dialog and the system permission prompt; -1 means nothing is pending. It is always
   * reset together with pendingPermissionIndex.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Playlist row the pending ringtone action applies to, or -1.
   */
  private int pendingPermissionIndex = -1;
  
  /**
   * Created during construction, so it posts to the activity's thread; showTrackInfo and the
   * details fallbacks use it to run their UI work there.
   */
  private final Handler handler = new Handler();
  /**
   * Re-posts itself one second later only while the service reports playing, so a pause or stop
   * ends the loop with no explicit removal.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 from the service means it has none; the time text then falls back to
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Enqueue a repeat for 1 second from now
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Connection to the player service; onStart or playTrack binds it and onStop unbinds it.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed first so they show the service's state before the playlists are
      // reconciled below.
      refreshPlayerState();
      
      // Only blink the time if this activity's playlist is the one in the service
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      
      if (playlist != null && audioService != null) { 
        Playlist loadedPlaylist = audioService.getPlaylist();
        
        if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
          // When the service already holds an equal list, its instance is adopted so the activity
          // and service share one current index and player state; otherwise this activity's list
          // is pushed. Either way startPosition 0 and auto-play off keep the service from jumping
          // ahead on its own.
          if (playlist.isSameAs(loadedPlaylist)) {
            playlist = loadedPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter) adapter).setPlaylist(loadedPlaylist);
            }
          }
        }
        else {
          // The service has no playlist yet, so give it this one
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0; 
          audioService.setAutoPlay(false);          
        }
        
        // An explicit index wins over the pending flag. For example, AutoPlayTrack=3 plays row 3
        // and clears both, so refreshAdapter will not start it a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);        
          autoPlayTrack = -1;
          autoPlayPending = false;
        }  
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      
      // The indicators are read from the stored preferences rather than from the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      // Called from both connections; if the cache connects first, a pass runs without the player
      // and then again once the player connects.
      startCacheSync();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  
  /**
   * Connection to the download cache service, bound in onStart and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
      cacheBound = true;
            
      // The cache service is told its working file and given this screen's saved cache file to
      // merge before the first sync pass reads its items.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadAndMerge("Audio226052_cache.dat");
      startCacheSync();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Both the flag and the service reference are dropped so nothing uses a service that has
      // gone away.
      pendingCacheService = null;
    } 
  };

  
  /**
   * Background pass that reconciles each tracked item's cache record with reality: whether its
   * file exists, whether caching is allowed, and whether the player is on that track. It returns
   * whether anything changed so onPostExecute can redraw the rows. The activity field must be set
   * before execute(), as startCacheSync does, and the pass reads the activity's fields from the
   * worker thread.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>  
  {
    Audio226052 activity;
    
    @Override
    protected final Boolean doInBackground(Void... params) {    
      boolean changed = false;
      
      if (activity.playlist != null && activity.audioCacheService != null) {
        // The network checks are taken once per pass, not once per item.
        boolean cachingAllowed = NetworkChecker.isCachingAllowed();
        boolean autoDownloadAllowed = NetworkChecker.isAutoDownloadAllowed();
        
        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());        
          // The placeholder item is used only in tests combined with isCurrent, so when this list
          // is not the service's, no track is treated as the playing one.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          
          changed = false;
          
          // Each iteration checks cancellation first, so a cancelled pass stops between items and
          // never at a half-updated item.
          for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean isSameTrack = item.isSameAs(currentItem);

              // Only items the cache service already knows are reconciled; untracked ones are left
              // alone.
              if (activity.audioCacheService.isTracked(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                
                if (cacheItem.pinned) {
                  // Keep the flag only if caching is allowed and the file exists
                  boolean ready = (cachingAllowed && activity.audioCacheService != null 
                      && cacheItem.fileName != null 
                      && cacheItem.fileName.length() > 0
                      && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                    
                  if (!ready) {
                    activity.audioCacheService.setItemIsFile(key, false);
                    changed = true;
                  }
                }
                
                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  // If caching is allowed and the file exists, set the flag.
                  // Otherwise, set state to CacheItem.ItemState.NONE
                  boolean ready = (cachingAllowed && activity.audioCacheService != null 
                     && cacheItem.fileName != null 
                     && cacheItem.fileName.length() > 0
                     && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                
                  if (ready) {
                    activity.audioCacheService.setItemIsFile(key, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(key, CacheItem.ItemState.NONE);
                  }
                  changed = true;
                }
                
                CacheItem.ItemState state = cacheItem.state;
                
                // Queued items start downloading only on an unmetered network, and never for
                // live sources.
                if (autoDownloadAllowed && state == CacheItem.ItemState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                
                else if (state == CacheItem.ItemState.PLAYING 
                    || state == CacheItem.ItemState.STREAMING) 
                {
                  if (!isCurrent || !isSameTrack) {
                    activity.audioCacheService.setItemState(key, CacheItem.ItemState.STOPPED);
                    changed = true;
                  }
                }                  
              }
              
              // Player is playing or paused on this track
              if (isCurrent && isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.ItemState state = activity.audioService.isStreaming() 
                    ? CacheItem.ItemState.STREAMING 
                    : CacheItem.ItemState.PLAYING;
                      
                  activity.audioCacheService.setItemState(key, state);
                  changed = true;  
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(key, CacheItem.ItemState.PAUSED);
                  changed = true;  
                }
              }
            }
          }
        }
        
        else { // activity.audioService == null
          changed = false;
          
          // Only check the flag state
          for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.audioCacheService.isTracked(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                
                if (cacheItem.pinned) {
                  // Keep the flag only if caching is allowed and the file exists
                  boolean ready = (cachingAllowed && activity.audioCacheService != null 
                      && cacheItem.fileName != null 
                      && cacheItem.fileName.length() > 0
                      && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                    
                  if (!ready) {
                    activity.audioCacheService.setItemIsFile(key, false);
                    changed = true;
                  }
                }
                
                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  // If caching is allowed and the file exists, set the flag.
                  // Otherwise, set state to CacheItem.ItemState.NONE
                  boolean ready = (cachingAllowed && activity.audioCacheService != null 
                     && cacheItem.fileName != null 
                     && cacheItem.fileName.length() > 0
                     && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                
                  if (ready) {
                    activity.audioCacheService.setItemIsFile(key, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(key, CacheItem.ItemState.NONE);
                  }
                  changed = true;
                }
              }
            }
          } 
        }
      }
      
      else if (activity.playlist != null) {
        @SuppressWarnings("unused")
        AudioCacheService service = activity.audioCacheService;
      }
      
      return new Boolean(changed);
    } 

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread. A cancelled pass has been replaced or stopped, so its result is
     * dropped.
     */
    @Override
    protected final void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && activity.recyclerView != null) {
        // Refresh the list icons
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  } 
  

  /**
   * Stores the code and row first, because the rationale dialog and the system prompt finish later
   * and read them back. If storage is already granted, it acts at once; for example,
   * requestWriteStorageFor(2, 5) makes row 5 the notification sound and then clears both pending
   * fields.
   */
  private void requestWriteStorageFor(int requestCode, int index)
  {
    pendingPermissionRequest = requestCode;
    pendingPermissionIndex = index;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) 
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain to the user why the permission is needed,
        // then show the permission request after the user confirms
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // pendingPermissionRequest still holds the requestCode passed in, so the result
                // lands in the matching case.
                ActivityCompat.requestPermissions(Audio226052.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              }
              // The Cancel button shares this listener, so any non-positive button drops the
              // pending request.
              default: {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
          }
        });
      }
      // The result will be received in onRequestPermissionsResult().
      else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else {
      // Codes 1 to 3 match the context-menu groups for ringtone, notification and alarm; any other
      // code does nothing apart from the reset below.
      switch (requestCode) {
      case 1: setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
      break;
      
      case 2: setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
      
      case 3: setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
      break;
      
      default:
        break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionIndex = -1;
    }
  }
  
  /**
   * Builds the share text: the title, then whichever of artist, album and year are non-empty, in
   * parentheses and joined by ", ", then the URL. For example, title "A", no artist, album "B",
   * year "Y" and no URL gives "A (B, Y)". Without a title only the URI is used, and the result is
   * wrapped in the listening_to string.
   */
  private String buildListenText(AudioItem item) 
  {
    String s = "";

    if (item != null) {
      if ((item.title != null && item.title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        s = item.title;

        if (hasArtist || hasAlbum || hasYear) {
          s += " (";

          if (hasArtist) {
            s += artist;
            if (hasAlbum)
              s += (", " + album);
            if (hasYear)
              s += (", " + year);
          }
          else {
            if (hasAlbum) {
              s += album;
              if (hasYear)
                s += (", " + year);
            }
            else {
              if (hasYear)
                s += year;
            }
          }

          s += ")";
        }

        // The URL is added only in the titled branch; an untitled item already consists of its
        // URI.
        if (item.hasUrl()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += item.uri;
        }
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          s = item.uri;
        }
      }
    }
    
    return getString(R.string.listening_to, s); 
  }

  /**
   * Asks the playlist manager service to load the saved JSON, passing maxAge in milliseconds. The
   * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.action.LOAD", null, this, Audio226052_PlaylistManager.class);
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio226052_playlist.json");
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Entry point for the details loaders. It clears the fetch state at once so onSaveInstanceState
   * stops saving a finished fetch, then posts the UI work to the handler. The posted code removes
   * the progress dialog (3), fills the trackInfo fields and opens the info dialog (2), whose
   * onPrepareDialog copies them into the views.
   */
  void showTrackInfo(final AudioItem item, final DialogResult result)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public void run() 
        {
          removeDialog(3);
          
          String s = "";
          // Compared by identity with the shared empty result, which marks "no stream metadata".
          if (result != null && result != DialogResult.empty()) 
          {
            String newline = System.getProperty("line.separator");
            // When the stream supplies a description, it goes under the title after a blank line;
            // otherwise the title stands alone.
            trackInfoTitle = (result.getDescription().length() > 0) 
              ? item.title + newline + newline + result.getDescription() 
              : item.title;
            
            // Any non-zero online value counts as online.
            int resId = result.online != 0 
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline;
            
            s = getString(resId) + newline;
            s += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
            s += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
            s += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
            s += getString(R.string.metadata_bitrate, result.bitrate);              
          }
          
          // No shoutcast metadata, show the title only
          else {
            trackInfoTitle = item.title;
          }
          
          // Artist, album and year are blanked, so refreshTrackInfoViews hides those sections for
          // this kind of result.
          trackInfoShoutcast = s;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(2);
  
          isDifferentFromLastBad(item.uri); 
        }
      });
    }
  }

  /**
   * The colours come from applyToolbarTheme: SHUFFLE is tinted normalColor and leaves the current
   * drawable, while SEQUENTIAL and any other mode get the shuffle drawable tinted accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to this activity's list and to the service's list, shuffling each when
   * turning shuffle on, then redraws, updates the indicator and stores the mode name under
   * PLAYLIST_MODE, where getShuffleMode reads it back. A non-empty message is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // Don't shuffle the service's list again if it is this activity's list
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrderAs(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    // A shuffle reorders the rows, so they are redrawn.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    
    updateShuffleIndicator(mode);
    
    SharedPreferences pref = getPreferences();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK gets the repeat-one drawable tinted normalColor; OFF and unknown modes get the plain
   * repeat drawable tinted accentColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and to this list, updates the indicator and stores the name
   * under REPEAT_MODE for getRepeatMode. A null or empty message shows nothing, which is how the
   * options-menu path stays silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    
    updateRepeatIndicator(mode);
    
    SharedPreferences pref = getPreferences();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel share one click listener, so the listener tells them apart by the button id; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * A null URL counts as not different, so a null URI never triggers a fetch.
   */
  private boolean isDifferentFromLastBad(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      // The toast is created lazily with empty text and then reused by every later call.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
    
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Positions and durations are in milliseconds.
   */
  private static String format(int milliSecs)
  {
    return TimeFormat.format(milliSecs);
  }

  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  // Hands the given playlist to the service, keeping the service's current track if it is in it
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // With no playlist in the service, the new list is handed over directly. Otherwise the
    // service's list is compared with the playlist field, which both callers have already set to
    // newPlaylist; if they differ and the service's list is not the same list either, the service
    // is left alone. Otherwise the service's current track is located in the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.sync();
        if (!current.matches(playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The old index is kept only if it still points at the item the service is on; otherwise
          // the item is searched by equality and then by URI. For example, if the service is on
          // item X at index 4 and X sits at 6 in the new list, index becomes 6.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // A track that cannot be found (-1) leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the player state keeps row markers such as playing or paused correct on the new
        // instance.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
   * stored under "listIndex" by savePlaybackState. It also consumes any pending auto-play once a
   * service is bound.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) return;
    
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226052);
      recyclerView.setAdapter(listAdapter);
    }
    else {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter) adapter).setPlaylist(playlist);
      }
    }
    
    SharedPreferences pref = getPreferences(MODE_PRIVATE);
      
    if (pref != null) {
      // Keep the same list scroll position after refresh      
      int listIndex =  pref.getInt("listIndex", 0); 
  
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }    
    
    // With a bound service, a pending auto-play starts only while the service is stopped or is
    // paused on some other playlist. Either way the request is used up here, so it never fires
    // twice.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSame =  playlist.isSameAs(audioService.getPlaylist());
        
        if ( audioService.isStopped()
             || ( audioService.isPaused() && !isSame) ) 
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean isSame =  playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || ( audioService.isPaused() && !isSame ))
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Named preference file holding the shuffle and repeat settings. The activity's own file,
   * getPreferences(MODE_PRIVATE), is separate and holds the scroll position and player state.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences("com.brirolia.meliavideoshot.AudioActivity", MODE_PRIVATE);
  }
  
  private Playlist.RepeatMode getRepeatMode() {
    // valueOf never returns null, so the fallback chain below is reached only when the preference
    // object is null. A stored name that is not a RepeatMode constant would throw. With nothing
    // stored, the default "OFF" yields OFF.
    SharedPreferences pref = getPreferences();
    Playlist.RepeatMode mode = pref != null
        ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
        
    if (mode == null) {
      mode = playlist != null ? playlist.repeatMode
          : audioService != null ? audioService.getRepeatMode()
          : Playlist.RepeatMode.OFF;
    }
    
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same pattern as getRepeatMode: nothing stored yields SEQUENTIAL, and the fallback chain
    // applies only when the preference object is null.
    SharedPreferences pref = getPreferences();
    Playlist.ShuffleMode mode = pref != null
        ? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
        
    if (mode == null) {
      mode = playlist != null ? playlist.shuffleMode
          : audioService != null ? audioService.getShuffleMode()
          : Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    return mode;
  }  
  
  /**
   * Records the first fully visible row (0 when none is fully visible, since -1 is replaced) along
   * with the playlist's player state and current index in the activity's own preferences. It runs
   * from onPause and before a refresh so the list reopens at the same place.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }
  
  /**
   * The view is looked up lazily and cached; playTrack and onStop null the cached title view so it
   * is looked up again after a layout change.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
  
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Only the three RingtoneManager types used by the context menu are accepted; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) 
  {
    int resId;
    
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
      break;
           
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
      break;
      
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
      break;
      
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(resId);
  }
  
  /**
   * Below Android M the write-settings grant does not exist, so it is treated as granted.
   */
  private boolean canWriteSettings() 
  {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Stores the code and row, then after confirmation opens the system "modify settings" screen
   * with request code 50; onActivityResult picks the request up from there and continues with the
   * storage step.
   */
  private void requestWriteSettingsFor(int requestCode, int index)
  {
    pendingPermissionRequest = requestCode;
    pendingPermissionIndex = index;
    
    // Explain to the user why we need to write to system settings
    // and open the settings screen after the user confirms
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.brirolia.meliavideoshot"));
            startActivityForResult(intent, 50);
            break;
          }
          default: {
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
      }
    });
  }
  
  /**
   * The checks run in this order: external storage, playlist, valid row, not a live stream, and
   * telephony (for ringtones only). Only then does SetRingtoneService receive the item, its folder
   * and the type. If the pending index has already been reset to -1, the row is invalid and the
   * could-not-get-item toast is shown.
   */
  private void setAsRingtone(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          
          // Cannot set a ringtone on devices without telephony 
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The pause button is shown, and play hidden, only when visible is true and the service holds
   * this list; callers pass isPlaying() or a known state.
   */
  private void updatePlayPauseButtons(boolean visible)
  {
    boolean isCurrent = visible && isCurrentPlaylistPlaying();
    
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    
    if (playButton != null) {
      if (isCurrent) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrent) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Updates statusText as well as the view, so later comparisons against no_track see this text
   * even when the view is not yet found.
   */
  private void setTrackTitle(String title) 
  {
    statusText = title;
    
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    
    if (titleView != null) {
      titleView.setText(title);
    }
  } 

  /**
   * Clearing progressWhenReady stops a later onCreateOptionsMenu from showing the progress again.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.a(refreshMenuItem);
    }
    
    progressWhenReady = false;
  }

  /**
   * If the telephony service is unavailable, the device is treated as having telephony; otherwise
   * any phone type other than NONE counts.
   */
  private boolean hasTelephony() 
  {
    // Devices without a phone radio report PHONE_TYPE_NONE
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
  }
  
  /**
   * Moves this list's index first, then takes the row from the adapter, so the adapter must
   * already exist. With a service bound, it hands the list over and sends a play intent carrying
   * TRACK_INDEX. Without a service only the index changes.
   */
  private void playTrack(int index)
  {     
    if (playlist != null) {      
      playlist.setCurrentIndex(index);
    }
    
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem selItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

    if (selItem != null && audioService != null) 
    { 
      audioService.setPlaylist(playlist);
      
      // If starting a new playlist, the service start index needs to get reset
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", index);
      startService(intent);
      
      titleView = null;
      
      // The same play intent is used for binding when no connection exists yet; bindRequested
      // stops onStart from binding a second time.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerState();
      }
    }
  }
  
  /**
   * Looks up the seek bar on each call. When the service does not hold this list, the controls are
   * reset to a disabled, empty state. Otherwise the bar's maximum is set to the track duration,
   * the position and times are shown, the one-second updater starts if playing, and a seek
   * listener is installed.
   */
  private void refreshPlayerState()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    
    if (seekBar != null) {
      // Controls are only active while this activity's playlist is in the service
      if (audioService == null || !isCurrentPlaylistPlaying() ) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        seekBar.setEnabled(true);
        
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          
          // The service title is fetched only when no real title is shown yet, so a now-playing
          // text from a broadcast is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getTrackTitle();
            setTrackTitle(title); 
          }
             
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? format(duration) : "0:00");
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L); // 1 sec
          }
        }
        else {
          seekBar.setProgress(0);
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }
          
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek the service, and only while it holds this list; programmatic
            // setProgress calls from the updater do not loop back into seekTo.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
    
  /**
   * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
   * or stopped.
   */
  private boolean isCurrentPlaylistPlaying() 
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Registers a playlist descriptor (key, modes, this class's name as id) as the manager's current
   * list, then asks the manager to expand the resource arrays and save the result. The refresh
   * progress starts here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() 
  {
    Intent intent = new Intent("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio226052_PlaylistManager.class);
    
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio226052/playlist_706295_591227_226052";

    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = this.getClass().getName();
    Audio226052_PlaylistManager.setCurrentPlaylist(builder.build());
    
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226052_track_files);
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226052_track_titles);
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226052_track_descriptions);
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226052_track_types);
    
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio226052_playlist.json");
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    updateRefreshProgress();
  }

  /**
   * The manager saves whatever list is registered as current, so the list is registered before the
   * intent is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.action.SAVE", null, this, Audio226052_PlaylistManager.class);
    intent.putExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME", "Audio226052_playlist.json");
    Audio226052_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  @Override
  public void onItemClick(final int index)
  {
    // Negative indexes, such as a stale position from the adapter, are ignored.
    if (index < 0) return;    
  
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's item id is the row index and its group id is the action, which
   * onContextItemSelected decodes. The ringtone entry is left out on devices without telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
  
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
  
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
  
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
      
      // Groups 11 to 19: the cache and player actions of onContextItemSelected (15 plays, as 14).
      int[] actions = {R.string.audio_context_menu_cache_and_play, R.string.audio_context_menu_cache_only,
          R.string.audio_context_menu_stop_caching, R.string.audio_context_menu_play, 0,
          R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
          R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete_cached};
      // A zero entry is skipped, so group 15 is never added; for example, i = 3 adds group 14, the
      // play action.
      for (int i = 0; i < actions.length; i++) {
        if (actions[i] != 0) {
          menu.add(11 + i, index, 0, actions[i]);
        }
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() 
  {
    return getString(R.string.Audio226052_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() 
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  } 
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() 
  {
    // The delegated check receives this activity and the "material" key.
    return sHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    // Code 50 is the return from the write-settings screen. If the grant now holds and a request
    // is pending, the chain continues with the storage step; otherwise the request is dropped.
    switch (requestCode) {
      // Returned from the system write settings screen
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
            requestWriteStorageFor(pendingPermissionRequest, pendingPermissionIndex);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingPermissionIndex = -1;
        }
        break;
      
      default:
        break;        
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int viewId = view.getId();
      
      // Play hands this list to the service and starts the current row, or row 0 without a list.
      if (viewId == R.id.play) {
        if (audioService != null) {          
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
      
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      
      else if (viewId == R.id.prev) {
        // When the service holds this list, previous and next go through the service; otherwise
        // only the local index moves and the rows are redrawn to show it.
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else {      
          // Otherwise, just change the playlist index
          if (playlist != null) {
            playlist.previous();
                        
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
        
      else if (viewId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          // Otherwise, just change the playlist index
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      
      else if (viewId == R.id.indicator_shuffle)
      {
        // The toggle reads the stored mode, so it flips whatever was saved last, even if the
        // service's list differs.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      
      else if (viewId == R.id.indicator_repeat) 
      {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        Playlist.RepeatMode mode = getRepeatMode();
        
        switch (mode) 
        {
          case ALL_TRACKS:            
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) 
  {
    // The item id carries the row index set in onCreateItemContextMenu; -1 marks an entry that did
    // not come from that menu.
    int index = item.getItemId();
    
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    
    int groupAction = item.getGroupId();

    switch (groupAction) {
      // Track info
      case 6:
        if (playlist != null) {  
          AudioItem selItem = playlist.getItem(index);
          if (selItem != null) {
            selItem.source.isLiveStream();
            gettingTrackItem = selItem;
            showDialog(3);
          }
        }
        break;
      
      // Ringtone
      case 1:
        // When system settings cannot be written yet, the settings screen comes first and the
        // storage permission follows from onActivityResult; both roads end in setAsRingtone.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestWriteStorageFor(1, index);
          }
          else {
            requestWriteSettingsFor(1, index);
          }
        }      
        break;
      
      // Notification sound
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestWriteStorageFor(2, index);
          }
          else {
            requestWriteSettingsFor(2, index);
          }
        }      
        break;
      
      // Alarm sound
      case 3: 
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestWriteStorageFor(3, index);
          }
          else {
            requestWriteSettingsFor(3, index);
          }
        }      
        break;
      
      // Share
      case 4: 
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(index);
            if (selItem != null) 
            {        
              String s = buildListenText(selItem);
              
              // Fall back to a generic message
              if (s.length() == 0) {
                // An empty text falls back to naming the default source.
                s = getString(R.string.listening_to, ResourceNames.getSourceName(this, shareIconRes));
              }
      
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, s);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }        
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      
      // Download, then play when done
      case 11:
        if (playlist != null) {
          AudioItem selItem = playlist.getItem(index);
          if (selItem != null && selItem.isCacheable() && !selItem.source.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist list = playlist;
            String title = selItem.title;
            
            Intent playIntent = new Intent("com.brirolia.meliavideoshot.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.brirolia.meliavideoshot.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
            if (list != null) {
              playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_MANAGER_PREFIX", Audio226052_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.brirolia.meliavideoshot.extra.TITLE", title);
            }
            Intent loadIntent = Audio226052_PlaylistManager.createLoadIntent(this, "Audio226052_playlist.json");
            playIntent.putExtra("com.brirolia.meliavideoshot.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            
            if (audioCacheService != null) {
              audioCacheService.startDownload(selItem.uri, false, true, autoplayIntent);
            }
            else {
              Intent intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", selItem.uri);
              intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", true);
              intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(intent);
            }
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      
      // Download
      case 12:
        if (playlist != null) {  
          AudioItem selItem = playlist.getItem(index);
          // Live streams and non-cacheable items are skipped silently.
          if (selItem != null && selItem.isCacheable() && !selItem.source.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(selItem.uri);
            }
            else {
              Intent intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", selItem.uri);
              intent.putExtra("com.brirolia.meliavideoshot.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      
      // Cancel download
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback here.
        if (playlist != null && audioCacheService != null) {          
          AudioItem selItem = playlist.getItem(index);
          
          if (selItem != null) {
            audioCacheService.cancelDownload(selItem.uri);
          }
        }
        break;
        
      // Play
      case 14:
      case 15: 
        playTrack(index);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
        
      // Pause
      case 16: 
        // Pause and stop apply only when the service holds this list and the row is playable.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
        
      // Stop
      case 17: 
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
        
      // Rewind to start
      case 18: 
        // When the service holds this list, the track is rewound and its download progress reset;
        // otherwise only the download progress is reset, which requires the cache service. Rows
        // are redrawn only if something was done.
        if (audioService != null && playlist != null) {
          boolean handled = false;
          
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            
            if (audioCacheService != null) {
              audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
            }
            
            handled = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
            handled = true;
          }
          
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
        
      // Delete cached file
      case 19:
        // Falls back to a DELETE intent when the cache service is not bound.
        if (playlist != null) {  
          AudioItem selItem = playlist.getItem(index);
          if (selItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(selItem.uri);
            }
            else {
              Intent intent = new Intent("com.brirolia.meliavideoshot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brirolia.meliavideoshot.extra.FROM_URI", selItem.uri);
              startService(intent);
            }
          }
        }
        break;
        
      default:
        return super.onContextItemSelected(item);
    }
    
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // The order matters: the control bar is inflated and wired, the list is set up, saved state is
    // restored, the auto-play index is read, and only then is the playlist loaded or built,
    // because refreshAdapter needs the list view and the restored flags.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio226052_activity_title);
    
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps its own id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
       
    ImageButton button;
    
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (shareIconRes == -1) {
      shareIconRes = ResourceNames.getDefaultSourceIndex(this);
    }
    
    // This local starts false and also becomes true when a fetch target was saved, so an
    // interrupted fetch counts as showing track info below.
    boolean showingTrackInfo = false;  
  
    if (savedInstanceState != null) 
    {      
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
      // Avoid downloading the track info again
      gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); 
      if (gettingTrackItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
        
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent i = getIntent();
    if (i != null) {
      // -1 when the extra is absent, meaning no auto-play.
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayPending = false;
      
    // When the manager is idle, an expandable list is loaded from its saved JSON, and the result
    // arrives by broadcast; a non-expandable list is built straight from the resource arrays and
    // shown at once.
    if (!Audio226052_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio226052_track_types,
        R.array.Audio226052_track_files);
    
      if (playlistExpandable) 
      {
        refreshNeeded = true;
        // If track info was being shown, take the saved playlist at any age, otherwise one up to a day old
        loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
      }
      
      else {
        // Build the playlist from the resource arrays
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio226052/playlist_706295_591227_226052";
        
        Playlist.Builder resourceBuilder = builder
          .withResources(this,
              R.array.Audio226052_track_files, 
              R.array.Audio226052_track_titles, 
              R.array.Audio226052_track_descriptions,
              R.array.Audio226052_track_types);
        
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        
        // The playlist ID gets passed to the audio service
        resourceBuilder.playlistId = this.getClass().getName();
        
        playlist = resourceBuilder.build();
               
        refreshAdapter();
      }
    } 
    else {
      // The manager is already busy, for example after a rotation. The flags are recomputed only
      // on a fresh start since otherwise they were restored above, and progress is shown while it
      // is expanding.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio226052_track_types,
            R.array.Audio226052_track_files);
      }
      
      if (Audio226052_PlaylistManager.isExpanding(this)) {
        updateRefreshProgress();
      }
    }
        
    setVolumeControlStream(AudioManager.STREAM_MUSIC);  
    
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout, AdConfig.Placement.DEFAULT);
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // Passing -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
    // palette colour.
    applyToolbarTheme(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) 
  {
    Dialog dialog;
    
    // Dialog 2 displays the collected track info; dialog 3 is the indeterminate progress shown
    // while it is fetched.
    switch (id) {  
      // Track info
      case 2:
      { 
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      break;
      
      // Getting track info
      case 3: 
      { 
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Stop retrieving track info
            if (trackInfoTask != null) {
              // Cancelling the progress dialog cancels the loader and drops the fetch target, so
              // no result opens the info dialog afterwards.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }            
          }
        });
        
        dialog = progress;
      }
      break;
        
      default:
        dialog = super.onCreateDialog(id);
      break; 
    }
    
    return dialog;
  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }  
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item is kept only for expandable lists; a progress request made before the menu
    // existed is applied now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout, AdConfig.Placement.DEFAULT);
  }
  
  @Override
  protected void onDestroy()
  {
    // The loader is cancelled and the service reference dropped so no late callback works on a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    gettingTrackItem = null;
    
    audioService = null;    
    stopTimeBlink();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    // Items left unhandled are passed to the superclass; only handled ones return true directly.
    boolean handled = false;
    switch (item.getItemId()) 
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      break;
      
      case R.id.refresh:
        // The scroll position is saved before expanding so refreshAdapter returns to the same row
        // when the new list arrives.
        savePlaybackState();
        
        expandPlaylist();
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
      break;
      
      case R.id.share:
        
        String s = "";

        // Share the track in the service if there is one, otherwise the current playlist item
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            s = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          
          if (audioItem != null && audioItem.hasUrl()) {
            if (s.length() > 0) {
              s += " ";
            }
            s += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          s = buildListenText(playlist.getCurrentItem());
        }

        // Fall back to a generic message
        if (s.length() == 0) {
          s = getString(R.string.listening_to, ResourceNames.getSourceName(this, shareIconRes));
        }
        
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
        startActivity(sharingIntent);
        
        handled = true;
      break; 
      
      // Not marked as handled, so the superclass also gets these
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      
      case R.id.repeat_mode_off:
        // Repeat choices are applied only when a list exists; without one they fall through to the
        // superclass.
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
        
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
      break;
      
      default:
        handled = false;
      break;
    }
    
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }
    else {
      return true;
    }
    
    return false;
  }    
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saved on every pause, so the scroll position and player state survive leaving the screen.
    savePlaybackState();
    resumedFromRetain = false;
  }
  
  /**
   * Copies the trackInfo fields into the track info view and hides the heading, rule and text of
   * every empty section. Does nothing before the view is inflated.
   */
  void refreshTrackInfoViews()
  {
    if (trackInfoView == null) {
      return;
    }

    TextView textView;

    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (textView != null) {
      textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) 
        ? trackInfoTitle 
        : getString(R.string.track_has_no_title));
    }

    View heading, line;
    heading = trackInfoView.findViewById(R.id.artist_heading);
    line = trackInfoView.findViewById(R.id.artist_line);
    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
      if (heading != null) heading.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (textView != null) textView.setVisibility(View.GONE);
    }
    else {
      if (heading != null) heading.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (textView != null) {
        textView.setText(trackInfoArtist);
        textView.setVisibility(View.VISIBLE);
      }
    }

    heading = trackInfoView.findViewById(R.id.album_heading);
    line = trackInfoView.findViewById(R.id.album_line);
    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
      if (heading != null) heading.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (textView != null) textView.setVisibility(View.GONE);
    }
    else {
      if (heading != null) heading.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (textView != null) {
        textView.setText(trackInfoAlbum);
        textView.setVisibility(View.VISIBLE);
      }
    }

    heading = trackInfoView.findViewById(R.id.year_heading);
    line = trackInfoView.findViewById(R.id.year_line);
    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear == null || trackInfoYear.length() == 0) {
      if (heading != null) heading.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (textView != null) textView.setVisibility(View.GONE);
    }
    else {
      if (heading != null) heading.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (textView != null) {
        textView.setText(trackInfoYear);
        textView.setVisibility(View.VISIBLE);
      }
    }

    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    line = trackInfoView.findViewById(R.id.shoutcast_line);
    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
      if (heading != null) heading.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (textView != null) textView.setVisibility(View.GONE);
    }
    else {
      if (heading != null) heading.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (textView != null) {
        textView.setText(trackInfoShoutcast);
        textView.setVisibility(View.VISIBLE);
      }
    }

    heading = trackInfoView.findViewById(R.id.description_heading);
    line = trackInfoView.findViewById(R.id.description_line);
    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
      if (heading != null) heading.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (textView != null) textView.setVisibility(View.GONE);
    }
    else {
      if (heading != null) heading.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (textView != null) {
        textView.setText(trackInfoDescription);
        textView.setVisibility(View.VISIBLE);

        // The scroll is posted so it runs after the dialog has laid out its text; scrolling
        // earlier would be limited by an unmeasured view.
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // Restore the saved scroll position
          scrollView.post(new Runnable() {
              @Override
              public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
              }
          });
        }
      }
    }
  }

  /**
   * Clears the fetch in progress and resets the scroll offset for the next track info.
   */
  void resetTrackInfoState()
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    trackInfoScrollY = 0;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // onPrepareDialog runs on every showDialog, so fresh data and new fetches start here rather
    // than in onCreateDialog.
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
      // Track info
      case 2: 
      {
        // Without data or before the view is inflated there is nothing to fill.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        refreshTrackInfoViews();
      }
      break;
      
      // Getting track info
      case 3: 
      {
        AudioItem item = gettingTrackItem;
        
        // Three routes lead to details: live streams use ShoutcastInfoLoader, assets use
        // ArtworkTask on an opened file descriptor, and everything else uses MetadataTask. Each is
        // stored in trackInfoTask so it can be cancelled.
        if (item != null) {
          // Live streams use shoutcast metadata, other items their own metadata
          if (item.source.isLiveStream()) {      
            // Skip the network call if this stream was the last bad one
            if (isDifferentFromLastBad(item.uri)) {
              gettingTrackItem = item;  
              
              ShoutcastInfoLoader.Callback callback = new Audio226052StreamInfo(this, item);
              ShoutcastInfoLoader task = new ShoutcastInfoLoader(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
            else {
              // A stream that failed last time is shown with the empty result instead of being
              // fetched again.
              showTrackInfo(item, DialogResult.empty());
            }
          }
          // Load metadata for non-stream item
          else {
            gettingTrackItem = item;
            
            TrackDetailsCallback callback = new Audio226052TagInfo(this, item);
            
            if (item.isAsset()) {
              ArtworkTask task = new ArtworkTask(callback);
              trackInfoTask = task;
              
              try {
                String uri = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // A non-empty folder is prefixed; for example, folder "music" and URI "a.mp3" open
                // "music/a.mp3" from the assets.
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                
                AssetFileDescriptor afd = getAssets().openFd(uri); 
                
                task.execute(new AssetFileDescriptor[] { afd });
              }
              
              catch (IOException e) {
                e.printStackTrace();
                
                // A missing asset clears the fetch state and posts the basic-info runnable instead
                // of running a task.
                trackInfoTask = null;
                gettingTrackItem = null;
                
                // Track file doesn't exist in the assets 
                if (handler != null) {
                  handler.post(new Audio226052BasicInfo(this, item));
                }
              }
            }
            
            else {
              MetadataTask task = new MetadataTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        
        else {
          // With no item to fetch, the error runnable is posted instead.
          if (handler != null) {
            handler.post(new Audio226052InfoError(this));
          }
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    // Checks the submenu entries matching the stored modes each time the menu opens, so they stay
    // in step with changes made from the control bar.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
          ? R.id.shuffle_mode_off 
          : R.id.shuffle_mode_on);
        
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        
        item = sub.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }        
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
  {
    switch (requestCode) {   
    case 1: {
      // Only the first result is checked since only one permission is requested. Denial does
      // nothing, and the pending fields are reset below for every code.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       
        setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
      }       
      break;
    }
    
    case 2: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       
        setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
      }       
      break;
    }
    
    case 3: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       
        setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
      }       
      break;
    }
    
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    } 
    }

    pendingPermissionRequest = -1;
    pendingPermissionIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only expandable lists are refreshed here; the manager's stored status decides between
    // expanding again and loading the saved result.
    if (playlistExpandable) {
      AdHelper.refresh();
      
      PlaylistStatus status = Audio226052_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      // If saved after expanding, load it again
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    resumedFromRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {     
    // Everything the track info dialog needs is saved so a rotation redraws it without fetching
    // again.
    super.onSaveInstanceState(bundle);
    
    if (gettingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    
    bundle.putString("LastBad7Html", lastBadHtml);
    
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is read from the dialog's ScrollView only while the dialog is
    // showing.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Avoids re-running the metadata tasks each time the device is rotated
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
      
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);      
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    
    // Read on each start so a preference change made elsewhere applies on return.
    playerType = PodcastPreferences.getPlayerType(this);
    
    if (!serviceBound && !bindRequested) { 
      bindRequested = true; // Prevent double-binding
      
      Intent intent = new Intent("com.brirolia.meliavideoshot.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound along with the player; onStop unbinds it.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    
    // The receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
    // app's process reach them.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED");
      filter.addAction("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED");
      filter.addAction("com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED");
      filter.addAction("com.brirolia.meliavideoshot.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
        
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brirolia.meliavideoshot.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // If the player is not connected yet this shows the disabled state; onServiceConnected
    // refreshes again once it connects.
    refreshPlayerState();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    
    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio226052_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // A bind still waiting for its callback is undone too.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);  
      serviceBound = false;
      bindRequested = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    audioCacheService = null;
    
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // The cached views are dropped so the next start looks them up again and the progress loop
    // finds no seek bar meanwhile.
    titleView = null;
    seekBar = null;
    
    stopRefreshProgress();
  }
  
  private void updateRefreshProgress()
  {
    // The flag is kept only while no refresh menu item exists; onCreateOptionsMenu applies it
    // later.
    boolean wait = true;
    
    // Without the menu item yet, remember to show the progress once it exists
    if (refreshMenuItem != null) {
      MenuItemCompat.b(refreshMenuItem);
      wait = false;
    }
    
    progressWhenReady = wait;
  }
    
  @Override
  protected void onToolbarSwatchReady(int color, int bodyColor)
  {
    // -1 means no palette colour, so the controls keep their background and only the theme colours
    // are recomputed.
    if (color != -1) {
      toolbarColor = color;
    
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    
    applyToolbarTheme(bodyColor);
  }
    
  @Override
  protected void onUserLeaveHint() 
  {     
  }

  /**
   * -1 takes normalColor from the toolbar theme's primary colour; any other value is used as
   * given. accentColor is then the theme's secondary colour, with normalColor as its fallback, and
   * both tint the control bar's icons and text.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1) {
      int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, attr));
      }
    }
    else {
      normalColor = color;
    }
    
    accentColor = normalColor;
    
    int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, attr), normalColor);
    }
    
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  private int displayRotation = -1;
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  
  /**
   * Once the cache service is bound, brings the list's cache states in line with the files and the
   * player. A pass still running is cancelled first.
   */
  private void startCacheSync()
  {
    if (!cacheBound) {
      return;
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the activity through this field, so it is set before execute().
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }
  
  // Blinks the current time, used while paused
  private void startTimeBlink()
  {
    // Started only when paused on this list; stopTimeBlink ends it.
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }
  
  /**
   * The time is made visible again on stop so it is not left hidden halfway through a blink.
   */
  void stopTimeBlink()
  {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Flipped on every tick so the current time alternates between visible and invisible.
   */
  private boolean timeVisible = false;
  
  private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
      
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
          timeVisible = !timeVisible;
        }
      }
    });
    
  public class AudioCacheServiceReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context ctx, Intent intent) 
    {
    }
  } 
  
  public class SetRingtoneReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      String action = intent.getAction();
      if (!"com.brirolia.meliavideoshot.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.brirolia.meliavideoshot.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Updates the control bar from player broadcasts, but only while the service holds this list;
   * broadcasts for any other list are ignored entirely.
   */
  public class AudioServiceReceiver extends BroadcastReceiver 
  {    
    @Override
    public void onReceive(Context ctx, Intent intent) 
    {
      String action = intent.getAction();
      
      if (!isCurrentPlaylistPlaying()) {
        // The service is playing another playlist, leave this UI alone
        return;
      }
      
      else if ("com.brirolia.meliavideoshot.broadcast.STATE_CHANGED".equals(action)) {        
        String s = intent.getStringExtra("com.brirolia.meliavideoshot.extra.STATE");
        intent.getIntExtra("com.brirolia.meliavideoshot.extra.PLAYER_TYPE", 0);
        
        // The STATE extra must hold a PlaybackState constant name, otherwise valueOf throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
        
        switch (state) {
          case Preparing:
            if (audioService != null) {
              String title = audioService.getTrackTitle();
              setTrackTitle(title);
            }
            
            updatePlayPauseButtons(true);
            stopTimeBlink();
            
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
          break;
          
          // The seek bar is looked up if needed. The title is blanked only when a real title is
          // shown, so the no_track placeholder stays.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          break;
          
          case Playing:
            // Refresh to get the new duration and bind the seekbar
            refreshPlayerState();
            updatePlayPauseButtons(true);
            stopTimeBlink();            
          break;
          
          // Paused shows the play button and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
          break;
          
          default:  
          break;
        }        
        
        // Rows are redrawn after every state change so their play markers follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } 
      }
      
      else if ("com.brirolia.meliavideoshot.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.brirolia.meliavideoshot.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(format(position));   
        }     
      }
      
      else if ("com.brirolia.meliavideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no_track placeholder. While stopped, a new text is blanked if a
        // real title is already shown.
        String s = intent.getStringExtra("com.brirolia.meliavideoshot.extra.NOW_PLAYING_TEXT");
        
        if (s == null || s.length() == 0) {
          s = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            s = "";
          }
        }
        
        setTrackTitle(s);
      }
      
      else if (!"com.brirolia.meliavideoshot.broadcast.TRACK_CHANGED".equals(action)
          && "com.brirolia.meliavideoshot.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a null message leaves it unchanged.
        String s = intent.getStringExtra("com.brirolia.meliavideoshot.extra.ERROR_MESSAGE");
        if (s != null) {
          setTrackTitle(s);
        }
      }
    }
  }
  
  /**
   * Reacts to playlist manager results: a loaded or expanded list replaces this screen's list with
   * the stored modes, a missing saved list starts an expansion, and an expansion error ends the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context ctx, Intent intent) 
    {
      String action = intent.getAction();
      
      if ("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Pass the new playlist to the service only if it has none or has this one
        boolean fromPlayer = true;
        // Decided before the list is replaced: this is false without a service or when the service
        // holds some other list, and true when the service has no list or has this one.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          fromPlayer = false;
        }
                  
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist list = Audio226052_PlaylistManager.getCurrentPlaylist();
        
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist has to run after the field is reassigned, because it compares the
          // service's list with the field.
          syncServicePlaylist(playlist);
          
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          // The loaded list is saved back immediately, with its stored modes applied, before the
          // service is pointed at it.
          savePlaylist();          
          if (fromPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          refreshPlayerState();
          
          // Only blink the time if this activity's playlist is the one in the service
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      
      if ("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved list, the list is rebuilt from the resource arrays.
        expandPlaylist();
        return;
      }
      
      if ("com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean fromPlayer = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          fromPlayer = false;
        }
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist list = Audio226052_PlaylistManager.getCurrentPlaylist();
        
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          if (fromPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        
        // Progress ends whether or not a list arrived.
        stopRefreshProgress();
        return;
      }
      
      if (!"com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.brirolia.meliavideoshot.Audio226052.PlaylistManager.broadcast.ERROR".equals(action)) {
        String s = intent.getStringExtra("com.brirolia.meliavideoshot.PlaylistManager.extra.STATUS");
        if (s != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
              
          // Only an expansion error changes the UI; load and save errors are left without a
          // visible reaction.
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
              
            default:
              break;
          }
        }
      }
    }
  }
}
