/*
 * Tests Audio228463_PlaylistManager as a started service: each test calls onStartCommand with an
 * action intent, then idles the main looper until the broadcast it answers with arrives. Loading
 * is checked against fresh, stale and absent files; expanding builds the four-track playlist from
 * resource arrays while a local station server runs, then saves it to a file that reads back to
 * the same items.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/** Sends the manager the activity's intents and waits for its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class Audio228463_PlaylistManagerTest
{
	/**
	 * Actions and broadcasts share this prefix; extras use the separate EXTRA prefix, which has no
	 * Audio228463 part.
	 */
	private static final String MANAGER = "com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.";
	private static final String EXTRA = "com.renvovik.martingarrixnewsong.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts are kept in arrival order and await takes the oldest, so a test must await each
	 * broadcast it causes, in order.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Audio228463_PlaylistManager manager;
	private int startId;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(MANAGER + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		// The service is created but never started by the system; send calls onStartCommand on it
		// directly.
		manager = Robolectric.buildService(Audio228463_PlaylistManager.class).create().get();
	}

	private Playlist playlist()
	{
		// A one-track playlist named and owned as the Audio228463 screen's, with each of the four
		// track arrays one entry long.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Audio228463/playlist_710557_679314_228463";
		builder.ownerClassName = "com.renvovik.martingarrixnewsong.Audio228463";
		builder.setTracks(new String[] {"tone_a.wav"}, new String[] {"A"}, new String[] {"a"}, new String[] {"file"});
		return builder.build();
	}

	private void send(String action, Intent intent)
	{
		intent.setAction(MANAGER + "action." + action);
		// Each call gets a new start id, as each start from the system would.
		manager.onStartCommand(intent, 0, ++startId);
	}

	private Intent await(String broadcast) throws InterruptedException
	{
		// Polls every 10 ms for up to 20 s; idling the main looper delivers pending broadcasts to
		// the receiver.
		for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!received.isEmpty())
			{
				Intent intent = received.remove(0);
				// The oldest broadcast must be the expected one, so an ERROR or a broadcast out of
				// order fails here.
				assertEquals(MANAGER + "broadcast." + broadcast, intent.getAction());
				return intent;
			}
		}
		throw new AssertionError("no " + broadcast);
	}

	@Test
	public void loadTakesAFreshSavedPlaylistOnly() throws Exception
	{
		Playlist saved = playlist();
		Audio228463_PlaylistManager.setCurrentPlaylist(saved);
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "fresh.json"));
		assertEquals("fresh.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The saved playlist's timestamp is moved back two days, 2 * 86400000 ms, past the one-day
		// maximum age the loads below pass.
		Playlist.Storage old = new Playlist.Storage(saved);
		old.timestamp -= 2 * 86400000L;
		// The stale copy is written straight into the app's files, not through the manager.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("stale.json", 0)))
		{
			old.write(out);
		}

		// With the current playlist cleared, only the LOAD below can bring one back.
		Audio228463_PlaylistManager.setCurrentPlaylist(null);
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "fresh.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("fresh.json", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = Audio228463_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(saved));
		assertEquals(saved.items, loaded.items);

		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// No maximum age is given; a file that does not exist answers NOT_FOUND.
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "absent.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Neither failed load replaced the current playlist: it is still the very instance the
		// fresh load set.
		assertSame(loaded, Audio228463_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsFromTheTrackArraysThenSaves() throws Exception
	{
		// The expansion runs while the station server listens on its fixed port; it is stopped
		// before the checks below.
		StationServer station = StationServer.start(StationServer.PORT);
		try
		{
			Playlist source = playlist();
			Audio228463_PlaylistManager.setCurrentPlaylist(source);
			send("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio228463_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio228463_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio228463_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio228463_track_types)
					.putExtra(EXTRA + "FILENAME", "Audio228463_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			assertEquals(source.id, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			// SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow the expanded one.
			await("PLAYLIST_SAVED");
		}
		finally
		{
			station.stop();
		}
		Playlist expanded = Audio228463_PlaylistManager.getCurrentPlaylist();
		// The four items come from the arrays: index 2 is a URL item and index 3 a live STREAM at
		// the station's /stream uri.
		assertEquals(4, expanded.size());
		assertEquals(AudioItem.Type.URL, expanded.getItem(2).type);
		assertEquals("http://localhost:18463/stream", expanded.getUri(3));
		assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);
		assertEquals(PlaylistManagerStatus.SAVED, Audio228463_PlaylistManager.getStatus(app));

		// The file is read back and rebuilt into a Playlist, whose items must equal the expanded
		// ones.
		Playlist.Storage storage = new Playlist.Storage();
		storage.read(app, "Audio228463_playlist.json");
		assertEquals(expanded.items, new Playlist(storage, app).items);
	}
}
