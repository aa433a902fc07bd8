/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. The playlist being worked on lives in the static
 * currentPlaylist, which a successful load or expand replaces and a save writes out. Callers in
 * the same process read the result through getCurrentPlaylist. Each step also records a status in
 * a field and in private shared preferences, so other components can poll it through the static
 * getStatus helpers. CANCEL requests are acted on in onStartCommand on the main thread, so they
 * can reach a loader or expander that the worker is still running.
 */
package com.renvovik.martingarrixnewsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio228463_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; successful loads and expands on the worker
	 * thread replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcasts copy its name.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistManagerStatus.LOADING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistManagerStatus.SAVING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus currentStatus = PlaylistManagerStatus.UNKNOWN;
		// The file name and the STATUS key must match those in setStatus; with nothing stored, the
		// result is UNKNOWN.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
			currentStatus = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		return currentStatus;
	}

	public Audio228463_PlaylistManager()
	{
		super("Audio228463_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here rather than in onHandleIntent because the worker takes one intent at a time
		// and would not see a CANCEL until the current request ends.
		if ((intent != null) && ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.Storage.State.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent still goes to super and is queued, but onHandleIntent has no branch
		// for its action and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a write in progress can finish; a
		// read still running is marked cancelled.
		if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.Storage.State.READING) || (this.loader.state == Playlist.Storage.State.WRITING)))
			this.loader.state = Playlist.Storage.State.CANCELLED;
		if ((this.expander != null) && ((this.expander.state == Playlist.Expander.State.PENDING) || (this.expander.state == Playlist.Expander.State.RUNNING)))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean saveAfterExpanding = false;
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);
				String fileName = intent.getStringExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME");
				// Without this extra, a saved playlist older than one day counts as stale.
				long maxAgeMillis = intent.getLongExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName != null) && (!"".equals(fileName)))
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel of the service, of the loader, or of an expander left from an
					// earlier request turns the outcome into CANCELLED_LOADING, even if a playlist
					// was read.
					if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The shared playlist is replaced before the broadcast so receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadedIntent);
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							notLoadedIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					// A missing or empty file name is reported as an error without any read.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expansion works from a snapshot of the shared playlist, and its id is kept so
				// every error broadcast below can name it.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME");
					if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
						saveAfterExpanding = true;
					Playlist expandedPlaylist;
					if (this.cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						// An earlier request's expander is dropped, and the error branch below
						// skips a cancelled request, so this cancel is reported once.
						this.expander = null;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander is made for each request and kept in the field so a
							// CANCEL can stop it. The source playlist's descriptive fields are
							// copied first, then the tracks from the four string-array resources
							// named by the extras are added and the result built.
							this.expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.title = sourcePlaylist.title;
							this.expander.description = sourcePlaylist.description;
							this.expander.subtitle = sourcePlaylist.subtitle;
							this.expander.artwork = sourcePlaylist.artwork;
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					// Checked before the result, so a cancel during building is reported even when
					// build returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistManagerStatus.EXPANDED);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expandedIntent);
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else if (!this.cancelled)
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistManagerStatus.SAVING);
				// savePlaylist checks its arguments, so a missing playlist or file name ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	private void setStatus(PlaylistManagerStatus newStatus)
	{
		// The field is set first so a broadcast sent right after carries the new name; commit
		// writes synchronously, so getStatus elsewhere sees the value once this returns.
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.STATUS", this.status.name());
		// Null values are left out as extras, so receivers must check for them.
		if (fileName != null)
			errorIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.Storage();
		try
		{
			// Taken before reading, so the age is measured from the start of this load.
			long now = System.currentTimeMillis();
			this.loader.read(this, fileName);
			// A cancelled read returns null without changing the status, which stays LOADING
			// until the caller reports the cancel; a failed read gives ERROR_LOADING.
			if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.Storage.State.FAILED))
			{
				long age = now - this.loader.timestamp;
				// A non-positive maximum age means the saved playlist never goes stale
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
				{
					setStatus(PlaylistManagerStatus.STALE);
				}
				else
				{
					loadedPlaylist = new Playlist(this.loader, this);
					setStatus(PlaylistManagerStatus.FRESH);
				}
			}
			else
			{
				if (this.loader.state == Playlist.Storage.State.FAILED)
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException notFound)
		{
			// Caught before IOException, of which it is a subclass, so a missing file is reported
			// as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			// Also kept in the loader field so a CANCEL request can reach this write.
			this.loader = new Playlist.Storage(playlist);
			Playlist.Storage storage = this.loader;
			try
			{
				storage.state = Playlist.Storage.State.WRITING;
				DataOutputStream outputStream = null;
				try
				{
					// MODE_PRIVATE replaces any existing file.
					outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					storage.write(outputStream);
					storage.state = Playlist.Storage.State.COMPLETED;
				}
				catch (IOException writeException)
				{
					// The state is marked FAILED before the exception reaches the outer catch,
					// which ends in ERROR_SAVING.
					storage.state = Playlist.Storage.State.FAILED;
					throw writeException;
				}
				finally
				{
					if (outputStream != null)
					{
						try
						{
							// The nested finally closes the stream even if flushing throws.
							outputStream.flush();
						}
						finally
						{
							outputStream.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory("android.intent.category.DEFAULT");
				savedIntent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(savedIntent);
				// Returns before the shared error reporting below, which covers both rejected
				// arguments and a failed write.
				return;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
}
