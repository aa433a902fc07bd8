/*
 * Tests AudioService under Robolectric: the service is bound and given a playlist built from the
 * resource arrays, then action intents go straight to onStartCommand while the main looper's clock
 * is advanced so the shadow media player prepares, plays, ends or fails. Every data source gets
 * the same MediaInfo, a 1000 ms track that takes 50 ms to prepare, and each source opened is
 * recorded in sources. broadcasts() turns the sent broadcasts into short strings and clears them,
 * so each assertion sees only what happened since the previous call. The last test checks
 * TimeFormatter on its own.
 */
package com.renvovik.martingarrixnewsong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.renvovik.martingarrixnewsong.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shared media for every source: duration 1000 ms and a 50 ms preparation delay, which the
	 * position checks below rely on.
	 */
	private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(1000, 50);
	private final List<DataSource> sources = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	/** Binds the service as the activity does, and gives it the activity's playlist. */
	@Before
	public void bind()
	{
		// A bundled file's source by its offset (the default reads FileDescriptor.fd, closed to reflection on Java 17).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Records each source in order, so a test can check which track was opened last.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return media;
		});
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// onBind returns the LocalBinder, and its serviceRef yields the service instance the tests
		// call directly.
		LocalBinder<?> binder = (LocalBinder<?>) Robolectric.buildService(AudioService.class).create().get().onBind(start);
		service = (AudioService) binder.serviceRef.get();
		Resources res = app.getResources();
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Audio228463";
		builder.setTracks(res.getStringArray(R.array.Audio228463_track_files), res.getStringArray(R.array.Audio228463_track_titles),
				res.getStringArray(R.array.Audio228463_track_descriptions), res.getStringArray(R.array.Audio228463_track_types));
		playlist = builder.build();
		service.setPlaylist(playlist);
	}

	/**
	 * A negative track leaves out TRACK_INDEX, which is how the pause, next, previous and stop
	 * commands are sent.
	 */
	private void send(String action, int track)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (track >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", track);
		service.onStartCommand(intent, 0, 1);
	}

	private static void pass(long millis)
	{
		// Runs every main-looper task that falls due within the given time, which is when the
		// shadow player's preparation, completion and errors happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts sent since the last call, each as its action and what it carries. */
	private List<String> broadcasts()
	{
		List<String> out = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			// Every broadcast the service sends must carry the default category, or the test fails
			// here.
			assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
			// Keeps only the part after the broadcast prefix, so a STATE_CHANGED action reads as
			// "STATE_CHANGED".
			String text = intent.getAction().substring((P + "broadcast.").length());
			if (intent.hasExtra(P + "extra.STATE"))
				text += " " + intent.getStringExtra(P + "extra.STATE") + " " + intent.getIntExtra(P + "extra.PLAYER_TYPE", -1);
			if (intent.hasExtra(P + "extra.CURRENT_ITEM"))
				text += " " + intent.<AudioItem>getParcelableExtra(P + "extra.CURRENT_ITEM").title;
			// Extras are appended in this fixed order, so the expected strings must list them the
			// same way.
			for (String extra : new String[] {"NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
				if (intent.hasExtra(P + "extra." + extra))
					text += " " + intent.getExtras().get(P + "extra." + extra);
			out.add(text);
		}
		// Clearing makes the next call report only newer broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return out;
	}

	@Test
	public void playPreparesTheTrackAndStartsAtStartPosition()
	{
		service.startPosition = 300;
		send(service.getPlayAction(), 1);
		assertEquals(AudioService.State.Preparing, service.getState());
		// Duration and position read -1 until preparation has finished.
		assertEquals(-1, service.getDuration());
		assertEquals(-1, service.getCurrentPosition());
		// 100 ms covers the 50 ms preparation and then 50 ms of play from 300, so the position
		// below is 350.
		pass(100);
		assertEquals(asList("STATE_CHANGED Preparing 0 Evening Tone", "TRACK_CHANGED Evening Tone",
				"NOW_PLAYING_TEXT_CHANGED Evening Tone", "STATE_CHANGED Playing 0 Evening Tone"), broadcasts());
		assertEquals(1000, service.getDuration());
		assertEquals(350, service.getCurrentPosition());
		assertEquals(AudioService.State.Playing, playlist.playerState);
	}

	@Test
	public void pauseResumesWhereItWasAndNextPreviousFollowTheShuffleOrder()
	{
		send(service.getPlayAction(), 0);
		pass(300);
		send(service.getPauseAction(), -1);
		pass(500);
		// 300 ms minus 50 ms of preparation gives 250 ms played; the 500 ms spent paused adds
		// nothing.
		assertEquals(250, service.getCurrentPosition());
		broadcasts();
		// The play button: the playlist, start position 0, PLAY with the current track.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(asList("STATE_CHANGED Playing 0 Morning Tone"), broadcasts());
		// Resuming the same track keeps 250 instead of jumping to the start position of 0.
		assertEquals(250, service.getCurrentPosition());

		playlist.shuffleMode = Playlist.Shuffle.SHUFFLE;
		// With this order, next from track 0 goes to 2 and previous from 2 comes back to 0.
		playlist.shuffleOrder = asList(0, 2, 3, 1);
		send(service.getNextAction(), -1);
		pass(100);
		assertEquals("Remote Track", service.getNowPlayingText());
		// The last source the player opened must be track 2's URI.
		assertEquals(DataSource.toDataSource(playlist.getUri(2)), sources.get(sources.size() - 1));
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		broadcasts();
		send(service.getStopAction(), -1);
		assertEquals(asList("STATE_CHANGED Stopped 0 Morning Tone"), broadcasts());
		// Once stopped, the duration is back to -1.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void seekMovesThePlayerAndTellsThePosition()
	{
		send(service.getPlayAction(), 0);
		pass(100);
		broadcasts();
		// POSITION_CHANGED goes out at once, before the looper runs; pass(0) then runs the posted
		// work so the player reports 700.
		service.seekTo(700);
		assertEquals(asList("POSITION_CHANGED 700"), broadcasts());
		pass(0);
		assertEquals(700, service.getCurrentPosition());
	}

	@Test
	public void trackEndFollowsTheRepeatMode()
	{
		// Only two items are kept, so track 1 is the last one and its end tests what the repeat
		// mode does at the end of the list.
		playlist.items = new ArrayList<>(playlist.items.subList(0, 2));
		send(service.getPlayAction(), 0);
		// 1200 ms covers 50 ms of preparation and the full 1000 ms track, so track 0 ends and play
		// moves on to track 1.
		pass(1200);
		assertEquals(1, playlist.getCurrentIndex());
		// Both arrays are indexed by ordinal, so they must follow the declaration order of
		// Playlist.Repeat.
		AudioService.State[] states = {AudioService.State.Stopped, AudioService.State.Playing, AudioService.State.Playing};
		int[] tracks = {1, 1, 0};
		for (Playlist.Repeat mode : Playlist.Repeat.values())
		{
			send(service.getStopAction(), -1);
			service.setRepeatMode(mode);
			send(service.getPlayAction(), 1);
			pass(1200);
			assertEquals(mode.name(), states[mode.ordinal()], service.getState());
			assertEquals(mode.name(), tracks[mode.ordinal()], playlist.getCurrentIndex());
		}
	}

	@Test
	public void playerErrorStopsWithAMessage()
	{
		// The error comes 200 ms into playback, about 250 ms after the play command, within the
		// 400 ms passed; its codes 1 and -1004 show up in the message.
		media.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		send(service.getPlayAction(), 0);
		pass(400);
		List<String> seen = broadcasts();
		assertEquals(asList("STATE_CHANGED Stopped 0 Morning Tone", "ERROR Unable to play Morning Tone (error 1, -1004)"),
				seen.subList(seen.size() - 2, seen.size()));
		assertEquals(AudioService.State.Stopped, service.getState());

		// A bundled file that is missing fails the same way, at once.
		playlist.items.set(1, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.FILE));
		send(service.getPlayAction(), 1);
		seen = broadcasts();
		assertEquals("STATE_CHANGED Stopped 0 Gone", seen.get(seen.size() - 2));
		assertTrue(seen.get(seen.size() - 1).startsWith("ERROR Unable to play Gone: "));
	}

	@Test
	public void timeFormatterBelowAndAboveAnHour()
	{
		// 999 ms rounds down to 0 seconds; the hour field appears only from 3,600,000 ms on, and
		// 36,125,000 ms is 10 h 2 min 5 s.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65_000));
		assertEquals("59:59", TimeFormatter.format(3_599_999));
		assertEquals("1:00:00", TimeFormatter.format(3_600_000));
		assertEquals("10:02:05", TimeFormatter.format(36_125_000));
	}
}
