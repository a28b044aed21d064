/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. Each step records its progress as a PlaylistStatus, both in a
 * volatile field and in shared preferences, so the static helpers can report it from any context
 * even after the service has stopped. Outcomes go out as local broadcasts whose actions begin with
 * the getActionPrefix() string. The last loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE read. CANCEL is handled on the main thread in onStartCommand, which sets flags
 * that the worker checks after loading or expanding.
 */
package com.mivorio.dev687069.app841757;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio408623_PlaylistManager extends IntentService
{
	/**
	 * Replaced on every load and save. It is volatile because onStartCommand and onDestroy run on
	 * the main thread and mark it cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later job in this service instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus. Error and not-loaded broadcasts copy it, and
	 * onDestroy uses it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared with any later one in the same
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip its freshness check. An intent without
	 * this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.LOAD", null, context, Audio408623_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Sends the current status as the reason, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses commit rather than apply, so the value is written before this returns and a getStatus
	 * call made straight after sees it.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and each case
	 * except cancel records its own status. A cancel leaves the status at LOADING for the caller
	 * to handle. Only a fresh load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so the time spent loading does not count toward
				// the playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;

				// Check playlist is fresh enough to continue
				long millisSinceLoaded = timeNow - loader.timestamp;
				// With a max age of 86,400,000 ms and a timestamp 90,000,000 ms before timeNow,
				// the playlist is STALE. A negative age, where the timestamp is later than
				// timeNow, is also STALE. A max age of 0 or less skips this check.
				if (maxAgeMillisecs > 0 && (millisSinceLoaded < 0 || millisSinceLoaded > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Any path that does not reach saved = true ends with ERROR_SAVING and an error broadcast
	 * carrying the filename. That covers a null playlist, a null or empty filename, and an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader running. A CANCEL intent
			// still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(intent);

					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Counts EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as saving too.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the stored value, not the instance field, so it reflects the last status any instance
	 * wrote. It returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.";
	}

	public Audio408623_PlaylistManager()
	{
		super("Audio408623_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// IntentService calls onCreate before any onHandleIntent, so every broadcast has a manager
		// to send through.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone, but a pending or running load is marked cancelled. A
		// pending or running expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so the cancel takes effect at
			// once instead of waiting behind queued jobs.
			if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// CANCEL intents are still passed on here, so they are queued and reach the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the filename is checked, so an invalid filename moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when the intent has no
				// max-age extra.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns and overrides the result.
					// In that case currentPlaylist is left unchanged and no loaded broadcast is
					// sent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							if (playlist != null)
							{
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Works on whatever a previous LOAD, expansion or setCurrentPlaylist left here.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");
					// Both the flag and a filename that is not the empty string are needed. A null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean savePlaylistAfter = !("".equals(savePlaylistFilename)) &&
							(intent.getBooleanExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Check we have not been cancelled
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.subtitle = playlist.subtitle;
								expander.imageUrl = playlist.imageUrl;

								// The expander has already received the source playlist's title,
								// description, subtitle and image URL, so the built playlist keeps
								// them.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Uses the id taken before expanding, so the error names the source playlist.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// AudioService is told about the expansion before the broadcast goes
							// out and before currentPlaylist is replaced.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// The save sets SAVING and then SAVED or ERROR_SAVING, so after an
							// expand-and-save the stored status describes the save, not the
							// expansion.
							if (savePlaylistAfter)
								savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
