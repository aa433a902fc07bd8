/*
 * Tests Playlist.Expander, which fetches entries typed "playlist" and puts in their place the
 * stream they list. The first test uses the StationServer: .pls and .m3u entries must become
 * STREAM items with the station's stream URL and name, a file entry stays as it is, and an entry
 * that cannot be fetched stays a PLAYLIST. The second uses a JDK HttpServer whose handler cancels
 * the expander during the first request, so build must return null after one request, in state
 * CANCELLED.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{
	@Test
	public void plsAndM3uEntriesBecomeTheStreamsTheyList() throws IOException
	{
		StationServer station = StationServer.start(0);
		try
		{
			// Both names are passed straight to the constructor; the tests read only state and the
			// built playlist.
			Playlist.Expander expander = new Playlist.Expander("id", "list");
			// The four arrays line up by index: uri, title, description and type of each entry.
			Playlist playlist = expander.addTracks(
					new String[] {"tone_a.wav", station.url("/station.pls"), station.url("/station.m3u"), station.url("/gone.pls")},
					new String[] {"Tone", "Live", "Live too", "Gone"}, new String[] {"t", "l", "l2", "g"},
					new String[] {"file", "playlist", "playlist", "playlist"}).build();
			assertEquals(Playlist.Expander.State.COMPLETED, expander.state);
			assertEquals(4, playlist.size());
			assertEquals(AudioItem.Type.FILE, playlist.getItem(0).type);
			for (int i = 1; i <= 2; i++)
			{
				AudioItem stream = playlist.getItem(i);
				assertEquals(station.url("/stream"), stream.uri);
				assertEquals(StationServer.NAME, stream.title);
				assertEquals(AudioItem.Type.STREAM, stream.type);
			}
			// An entry that cannot be fetched stays as it was.
			assertEquals(station.url("/gone.pls"), playlist.getUri(3));
			assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(3).type);
		}
		finally
		{
			station.stop();
		}
	}

	@Test
	public void cancelStopsBeforeTheNextEntry() throws IOException
	{
		Playlist.Expander expander = new Playlist.Expander("id", "list");
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back below through getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Cancelling while the first entry is fetched must keep the second, identical URL from
			// ever being requested.
			expander.cancel();
			byte[] body = "[playlist]\nFile1=http://localhost/stream\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://localhost:" + server.getAddress().getPort() + "/a.pls";
			expander.addTracks(new String[] {url, url}, new String[] {"A", "B"}, new String[] {"a", "b"},
					new String[] {"playlist", "playlist"});
			assertNull(expander.build());
			// Only the first entry's request reached the server.
			assertEquals(1, requests.get());
			assertEquals(Playlist.Expander.State.CANCELLED, expander.state);
		}
		finally
		{
			server.stop(0);
		}
	}
}
