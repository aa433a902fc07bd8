/*
 * Each action arrives as a start intent and is dispatched in onStartCommand. PLAY, PREVIOUS and
 * NEXT move the bound client's Playlist and call startTrack, which drops the old MediaPlayer,
 * broadcasts the new track, builds a new player and prepares it asynchronously. onPrepared seeks
 * and starts it, onCompletion asks the playlist what follows, and onError or a failed setup goes
 * through fail, which stops the service. Every state change goes through setState, which mirrors
 * it into the playlist and broadcasts STATE_CHANGED; nothing plays until a client has called
 * setPlaylist.
 */
package com.renvovik.martingarrixnewsong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Clients bind it to read its state and send it the actions
 * below as start intents; it reports what it does by broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		/**
		 * Preparing lasts from startTrack until the player's onPrepared.
		 */
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.renvovik.martingarrixnewsong.audio.action.";
	private static final String BROADCAST = "com.renvovik.martingarrixnewsong.broadcast.";
	private static final String EXTRA = "com.renvovik.martingarrixnewsong.extra.";

	/** Where (ms) the next track started by PLAY begins; used once. */
	public int startPosition;

	/**
	 * Null until a bound client calls setPlaylist; PLAY, PREVIOUS and NEXT do nothing until then.
	 */
	private Playlist playlist;
	/**
	 * A new player for each track; callbacks compare mp against it, so a released player's late
	 * events are ignored.
	 */
	private MediaPlayer player;
	private State state = State.Stopped;
	/** The item the player holds (or held last). */
	private AudioItem currentItem;
	/**
	 * Consumed by onPrepared, which seeks only for a value above 0.
	 */
	private int pendingPosition;
	/** Whether a PLAY of the paused track resumes it; pausing sets it, a client may clear it to start over. */
	private boolean autoResume = true;
	private int playerType;

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Without the extra the earlier player type is kept; it is echoed in every STATE_CHANGED.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if(getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			// A missing TRACK_INDEX gives -1, which plays the playlist's current track.
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		}
		else if(getPauseAction().equals(action))
		{
			pause();
		}
		else if(getStopAction().equals(action))
		{
			stop();
		}
		else if(getPreviousAction().equals(action))
		{
			// Previous and next always start from 0, bypassing startPosition and the resume check.
			if(playlist != null && playlist.previous())
				startTrack(playlist.getCurrentItem(), 0);
		}
		else if(getNextAction().equals(action))
		{
			if(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				startTrack(playlist.getCurrentItem(), 0);
		}
		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	/** Plays the playlist's track at index (-1: its current one), resuming it when it is the paused one. */
	private void play(int index)
	{
		if(playlist == null)
			return;
		if(index != -1)
			playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		if(item == null)
			return;
		// Example: while paused on a track, PLAY for that same track resumes it where it stopped;
		// while it is Playing or Preparing, PLAY does nothing. With autoResume cleared, the track
		// restarts at startPosition.
		if(autoResume && state != State.Stopped && AudioItem.isSameItem(item, currentItem))
		{
			if(state == State.Paused)
			{
				player.start();
				setState(State.Playing);
			}
			return;
		}
		int position = startPosition;
		startPosition = 0;
		startTrack(item, position);
	}

	private void startTrack(AudioItem item, int position)
	{
		// Released first, so only one player exists at a time.
		releasePlayer();
		currentItem = item;
		pendingPosition = position;
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "CURRENT_ITEM", item));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if(item.isAsset())
			{
				String folder = playlist.audioFolder;
				// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null
				// folder opens "a.mp3".
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// Closed even if setDataSource throws; the player no longer needs the
					// descriptor once that call returns.
					afd.close();
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
			// The outcome arrives later in onPrepared or onError.
			player.prepareAsync();
		}
		catch(IOException | RuntimeException e)
		{
			fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
		}
	}

	private void pause()
	{
		if(state == State.Playing)
		{
			player.pause();
			// Set again on each pause, so a later PLAY of this track resumes it even if a client
			// cleared the flag.
			autoResume = true;
			setState(State.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		if(state != State.Stopped)
			setState(State.Stopped);
		// As usual for stopSelf, the service ends only once no client is bound.
		stopSelf();
	}

	private void fail(String message)
	{
		// stop runs first, so any Stopped broadcast goes out before ERROR.
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if(mp != player)
			return;
		if(pendingPosition > 0)
			mp.seekTo(pendingPosition);
		mp.start();
		setState(State.Playing);
	}

	/** At a track's end the playlist's repeat mode says what plays next, if anything. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(mp != player)
			return;
		// A false from next ends playback and stops the service.
		if(playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			startTrack(playlist.getCurrentItem(), 0);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if(mp == player)
			fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(State newState)
	{
		state = newState;
		if(playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public State getState()
	{
		return state;
	}

	public boolean isActive()
	{
		return state != State.Stopped;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/** Playing a live stream. */
	public boolean isStreaming()
	{
		return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return (currentItem == null || currentItem.title == null) ? "" : currentItem.title;
	}

	private boolean isPrepared()
	{
		// Preparing is excluded because the player cannot yet report a duration or position.
		return player != null && (state == State.Playing || state == State.Paused);
	}

	/** -1 until the track is prepared. */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	/** -1 until the track is prepared. */
	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis)
	{
		if(isPrepared())
		{
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	public Playlist.Shuffle getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.Shuffle.SEQUENTIAL;
	}

	public Playlist.Repeat getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.Repeat.OFF;
	}

	public void setRepeatMode(Playlist.Repeat mode)
	{
		// No broadcast follows; readers see the change on their next getRepeatMode.
		if(playlist != null)
			playlist.repeatMode = mode;
	}
}
