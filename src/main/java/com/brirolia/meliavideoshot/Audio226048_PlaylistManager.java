/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to the app through local broadcasts. Each step writes
 * its status both to a field and to SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from any context without a service instance. The latest
 * loaded or expanded playlist is kept in a static field shared with other classes through
 * getCurrentPlaylist and setCurrentPlaylist. A cancel intent is caught in onStartCommand on the
 * main thread and sets volatile flags that the busy worker checks after its load or expansion
 * returns.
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

public class Audio226048_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change its state
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistIo playlistIo;
	private volatile Playlist.Builder expander;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, so every later load or expand intent handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; the expand action uses it as its source and
	 * replaces it with the result.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.brirolia.meliavideoshot.Audio226048.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE = "com.brirolia.meliavideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirolia.meliavideoshot.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirolia.meliavideoshot.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirolia.meliavideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirolia.meliavideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.brirolia.meliavideoshot.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brirolia.meliavideoshot.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirolia.meliavideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brirolia.meliavideoshot.PlaylistManager.extra.STATUS";
	
	/**
	 * Drops the trailing dot, so the preferences file is named like the prefix without its final
	 * ".".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";
	
	public Audio226048_PlaylistManager()
	{
		super(Audio226048_PlaylistManager.class.getSimpleName());
		
		// Held in memory only; nothing is written to preferences until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio226048_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the file whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE, 0L);
		
		return i;
	}

	/**
	 * Returns null when the load was cancelled or failed, or the file is too old, missing or
	 * unreadable; the status then tells which. Only a fresh read notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistIo();

		if (playlistIo != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				playlistIo.load(this, filename);

				// On cancel or failure the status is left unchanged, so it stays LOADING.
				if (playlistIo.isCancelled() || playlistIo.isFailed())
				{
					return playlist;
				}
				else
				{
					// Measured from a time taken before the load; with maxAge 1000 and a timestamp
					// 500 ms earlier, age is 500 and the file is accepted, while a timestamp in
					// the future gives a negative age and STALE.
					long age = currentTime - playlistIo.timestamp;

					// a maxAge of zero or less accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status from preferences, not from a service field, so callers see the value last
	 * committed by setStatus; Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			savedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return savedStatus;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, an empty filename or an IOException all fall through to ERROR_SAVING and
	 * one error broadcast; success returns early, so exactly one of the two broadcasts is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistIo = new Playlist.PlaylistIo(playlist);
			
			if (playlistIo == null)
			{
				return;
			}

			try
			{
				playlistIo.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the status field as it is at call time, so every caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before onHandleIntent runs, because every result and error broadcast goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so the write is left to run.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))
		{
			playlistIo.state = Playlist.PlaylistIo.IoState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isAddingTracks()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i != null)
		{
			String action = i.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Written before the filename check, so an empty filename still passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a cancel that arrives during the read
					// reports CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
					else
					{
						// The status sent here is what loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the I/O failed without being cancelled.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once, so a later change to the static field does not affect this
				// expansion.
				Playlist original = currentPlaylist;
				String playlistId = null;

				if (original != null)
				{
					playlistId = original.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each id must name a string array, since getStringArray is called on all four.
				int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = i.getStringExtra(EXTRA_FILENAME);

				// A missing filename is null and passes this test, so with the save flag set,
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null)
				{
					Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.Builder(original.id, original.name);
						
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Carries the original's playback settings onto the expanded playlist.
							expander.sortOrder = original.sortOrder;
							expander.repeatMode = original.repeatMode;
							expander.shuffleMode = original.shuffleMode;
							expander.extra = original.extra;
							playlist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the original playlist, notified before currentPlaylist is
					// replaced with the expanded one.
					AudioService.onPlaylistExpanded(original);
					
					if (playlist != null)
					{
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself after checking its arguments.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		if (i != null)
		{
			String action = i.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistIo != null)
				{
					playlistIo.state = Playlist.PlaylistIo.IoState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which cancels any expansion still
				// running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(i, flags, startId);
	}
}
