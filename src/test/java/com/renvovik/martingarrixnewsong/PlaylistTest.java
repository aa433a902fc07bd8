/*
 * Tests Playlist navigation, index bounds and storage. build() makes a playlist whose file names
 * serve as uri, title and description, all typed "file". next takes a reason, MANUAL for the
 * button or TRACK_ENDED for a track's end, and the tests trace how each repeat mode and the
 * shuffle order pick the next index and when next or previous returns false. Storage is checked by
 * writing a playlist to a private file and reading it back, and by the missing-file and
 * bad-content cases.
 */
package com.renvovik.martingarrixnewsong;

import static com.renvovik.martingarrixnewsong.Playlist.AdvanceReason.MANUAL;
import static com.renvovik.martingarrixnewsong.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist build(String... files)
	{
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.name = "list";
		builder.ownerClassName = "Owner";
		String[] types = new String[files.length];
		Arrays.fill(types, "file");
		builder.setTracks(files, files, files, types);
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = build("a", "b", "c");
		assertEquals(0, playlist.getCurrentIndex());
		// OFF: both ends stop.
		assertTrue(playlist.next(MANUAL));
		assertTrue(playlist.next(TRACK_ENDED));
		assertFalse(playlist.next(TRACK_ENDED));
		assertFalse(playlist.next(MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK: a track's end plays it again; the next button still moves on.
		playlist.repeatMode = Playlist.Repeat.ONE_TRACK;
		// ONE_TRACK: TRACK_ENDED returns true but stays on 0, while MANUAL moves to 1.
		assertTrue(playlist.next(TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS wraps both ways.
		playlist.repeatMode = Playlist.Repeat.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS: next from the last index 2 wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(playlist.next(TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder()
	{
		Playlist playlist = build("a", "b", "c", "d");
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.Shuffle.SHUFFLE;
		// shuffle() must put the current index 2 first and hold each of the four indexes exactly
		// once.
		playlist.shuffle();
		assertEquals(2, (int) playlist.shuffleOrder.get(0));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));

		// Stepping from 2 in the order 2, 0, 3, 1 visits 0, then 3, then 1; with repeat OFF next
		// then returns false, and previous from 1 goes back to 3.
		playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
		assertTrue(playlist.next(MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.next(TRACK_ENDED));
		assertFalse(playlist.next(TRACK_ENDED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.Repeat.ALL_TRACKS;
		// Index 1 is last in the order, so with ALL_TRACKS next wraps to the first entry, 2.
		playlist.setCurrentIndex(1);
		assertTrue(playlist.next(TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		// An order that no longer fits the items is made anew.
		playlist.shuffleOrder = Arrays.asList(0);
		assertTrue(playlist.next(MANUAL));
		assertEquals(4, playlist.shuffleOrder.size());
	}

	@Test
	public void indexesOutOfRangeGiveNothing()
	{
		Playlist playlist = build("a", "b");
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(2));
		assertNull(playlist.getUri(2));
		assertEquals("b", playlist.getUri(1));
		// An index past the end is ignored and the current index stays 0.
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.isCurrentIndex(2));
		// -1 is accepted and means no current item, and next from there starts at 0.
		playlist.setCurrentIndex(-1);
		assertNull(playlist.getCurrentItem());
		assertTrue(playlist.next(MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// An empty playlist has index -1, and both next and previous return false.
		Playlist empty = build();
		assertEquals(-1, empty.getCurrentIndex());
		assertFalse(empty.next(MANUAL));
		assertFalse(empty.previous());
	}

	@Test
	public void storageReadsBackWhatItWrote() throws IOException
	{
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.name = "list";
		builder.ownerClassName = "Owner";
		builder.shuffleMode = Playlist.Shuffle.SHUFFLE;
		builder.repeatMode = Playlist.Repeat.ONE_TRACK;
		builder.setTracks(new String[] {"tone_a.wav", "http://host/b.wav", "http://host/s.pls"}, new String[] {"A", "B", "S"},
				new String[] {"a", null, "s"}, new String[] {"file", "url", "playlist"});
		Playlist playlist = builder.build();
		// The artist is set after build, so storage must carry fields changed on the items as
		// well.
		playlist.items.get(1).artist = "Artist";
		playlist.setCurrentIndex(1);
		Playlist.Storage written = new Playlist.Storage(playlist);
		// Mode 0 is Context.MODE_PRIVATE, a file in the app's own storage.
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("saved.json", 0)))
		{
			written.write(out);
		}

		Playlist.Storage storage = new Playlist.Storage();
		storage.read(context, "saved.json");
		// A good read ends in COMPLETED with the writer's timestamp.
		assertEquals(Playlist.Storage.State.COMPLETED, storage.state);
		assertEquals(written.timestamp, storage.timestamp);
		Playlist read = new Playlist(storage, context);
		assertEquals(playlist.items, read.items);
		assertEquals(playlist.shuffleOrder, read.shuffleOrder);
		assertEquals(1, read.getCurrentIndex());
		assertTrue(read.matches(playlist));
		assertEquals("audio", read.audioFolder);
		assertEquals(Playlist.Repeat.ONE_TRACK, read.repeatMode);
	}

	@Test
	public void storageReportsAMissingFileAndBadContent() throws IOException
	{
		try
		{
			// A missing file throws FileNotFoundException instead of ending in a state.
			new Playlist.Storage().read(context, "absent.json");
			fail("read an absent file");
		}
		catch (FileNotFoundException expected)
		{
		}
		// One input is not JSON at all; the other is JSON whose item type TAPE is not a known
		// type.
		for (String bad : new String[] {"not json", "{\"timestamp\":1,\"playlist\":{\"version\":1,\"items\":[{\"uri\":\"a\",\"type\":\"TAPE\"}]}}"})
		{
			try (DataOutputStream out = new DataOutputStream(context.openFileOutput("bad.json", 0)))
			{
				out.write(bad.getBytes(StandardCharsets.UTF_8));
			}
			Playlist.Storage storage = new Playlist.Storage();
			storage.read(context, "bad.json");
			// Bad content does not throw but ends in FAILED; the message names the input that
			// failed.
			assertEquals(bad, Playlist.Storage.State.FAILED, storage.state);
		}
	}
}
