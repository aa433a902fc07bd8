/*
 * Tests the tasks that fetch track info and report it through ArtworkLoadTask.Listener, under
 * Robolectric. Each test runs a task with a Recorder, idles the main looper until the task is
 * FINISHED, and checks that exactly one callback came. Live numbers come from StationServer. Other
 * replies come from a local HttpServer whose handler signals `requested`, then waits on `hold`
 * before answering with otherStatus and otherBody, which lets a test cancel a task while its
 * request is pending.
 */
package com.renvovik.martingarrixnewsong;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private StationServer station;
	/** A server of our own for the /7.html replies the station never gives. */
	private HttpServer other;
	/**
	 * Volatile because the server's handler thread reads these fields while the test thread sets
	 * them.
	 */
	private volatile int otherStatus = 200;
	private volatile String otherBody = "";
	/**
	 * Count 1, so only the first request that arrives releases waiters.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Count 0 lets the handler answer at once; the cancel test swaps in a count-1 latch to stall
	 * the reply.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	/** Records the one call a task makes on its listener: the Track, or "bad:" and the response. */
	static class Recorder implements ArtworkLoadTask.Listener
	{
		int calls;
		Object result;

		@Override
		public void onPrepared(Track track)
		{
			calls++;
			result = track;
		}

		@Override
		public void onBadResponse(String response)
		{
			calls++;
			result = "bad:" + response;
		}
	}

	@After
	public void tearDown()
	{
		if (station != null)
			station.stop();
		if (other != null)
			other.stop(0);
	}

	/** Idles the main looper until the task has delivered its result (or its cancellation). */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// The result is posted to the main looper, so it must be idled repeatedly; the sleep gives
		// the background thread time, and the 20-second deadline turns a hung task into a failed
		// assertion.
		long deadline = System.currentTimeMillis() + 20000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@SafeVarargs
	private static <P> Object run(ArtworkLoadTask<P> task, Recorder recorder, P... source) throws InterruptedException
	{
		task.execute(source);
		finish(task);
		// A task that called both methods, or neither, fails here.
		assertEquals(1, recorder.calls);
		return recorder.result;
	}

	private static Object trackInfo(String streamUri) throws InterruptedException
	{
		Recorder recorder = new Recorder();
		return run(new TrackInfoTask(recorder), recorder, streamUri);
	}

	private String startOther() throws Exception
	{
		// Port 0 picks a free port; the context "/" matches every path, so any URL derived from
		// the returned one reaches this handler.
		other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", exchange -> {
			requested.countDown();
			try
			{
				// Returns at once while hold is at zero; the 10-second cap keeps a forgotten latch
				// from hanging the server thread.
				hold.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException ignored)
			{
			}
			byte[] body = otherBody.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(otherStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		return "http://localhost:" + other.getAddress().getPort() + "/stream";
	}

	@Test
	public void trackInfoTaskGivesTheStationsLiveNumbersAndWholeTitle() throws Exception
	{
		station = StationServer.start(0);
		// Holding this connection open makes the station count one listener, which the asserted 1s
		// depend on; it is closed only after the checks.
		HttpURLConnection listener = (HttpURLConnection) new URL(station.url("/stream")).openConnection();
		try
		{
			assertEquals(200, listener.getResponseCode());
			Track track = (Track) trackInfo(station.url("/stream"));
			assertEquals(1, track.currentListeners);
			assertEquals(1, track.status);
			assertEquals(1, track.peakListeners);
			assertEquals(StationServer.MAX_LISTENERS, track.maxListeners);
			assertEquals(1, track.uniqueListeners);
			assertEquals(StationServer.bitrate(), track.bitrate);
			assertEquals("Night Drive, Part 2", track.getSongTitle());
		}
		finally
		{
			listener.disconnect();
		}
	}

	@Test
	public void otherRepliesAndNoServerGiveBadResponse() throws Exception
	{
		String uri = startOther();
		// Each reply, whatever its status, is expected to come back as "bad:" followed by the
		// exact body sent.
		String[][] replies = {
				{"200", "<html><body>0,1,0,32,0,128</body></html>"},
				{"200", "<html><body><p>News, tour dates, videos, photos, lyrics, shop, and more</p></body></html>"},
				{"404", "<html><body>Not found</body></html>"}};
		for (String[] reply : replies)
		{
			otherStatus = Integer.parseInt(reply[0]);
			otherBody = reply[1];
			assertEquals("bad:" + reply[1], trackInfo(uri));
		}
		// Nulling the field keeps tearDown from stopping it twice; the next request then finds
		// nothing listening and fails with ConnectException.
		other.stop(0);
		other = null;
		String unreachable = (String) trackInfo(uri);
		assertTrue(unreachable, unreachable.startsWith("bad:java.net.ConnectException"));
	}

	@Test
	public void metadataTasksGiveEmbeddedTitleAndBitrate() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Metadata is keyed by a DataSource built from the same descriptor, offset and length the
		// task passes, so the shadow retriever returns it.
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tone A");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_BITRATE, "128000");
		Recorder recorder = new Recorder();
		Track track = (Track) run(new AssetTrackInfoTask(recorder), recorder, afd);
		assertEquals("Tone A", track.getSongTitle());
		// 128000 becomes 128, so the task reports the bitrate divided by 1000.
		assertEquals(128, track.bitrate);

		String remote = "http://localhost:" + StationServer.PORT + "/remote.wav";
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Remote Tone");
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_BITRATE, "64000");
		recorder = new Recorder();
		track = (Track) run(new StreamTrackInfoTask(recorder), recorder, remote);
		assertEquals("Remote Tone", track.getSongTitle());
		assertEquals(64, track.bitrate);

		String unreadable = "http://localhost:" + StationServer.PORT + "/page.html";
		// Makes setDataSource fail for this source; the task reports the exception's toString
		// after "bad:".
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
				new IllegalArgumentException("setDataSource failed"));
		recorder = new Recorder();
		assertEquals("bad:java.lang.IllegalArgumentException: setDataSource failed",
				run(new StreamTrackInfoTask(recorder), recorder, unreadable));
	}

	@Test
	public void cancelledTaskCallsNeitherMethod() throws Exception
	{
		String uri = startOther();
		otherBody = "0,1,0,32,0,128,Song";
		// The handler now waits after counting down `requested`, so the task stays blocked in its
		// request.
		hold = new CountDownLatch(1);
		Recorder recorder = new Recorder();
		TrackInfoTask task = new TrackInfoTask(recorder);
		task.execute(uri);
		// Cancelling only after the request arrives means cancellation hits the running background
		// work.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		task.cancel(true);
		// Releasing the handler lets its thread finish, so tearDown can stop the server.
		hold.countDown();
		finish(task);
		assertEquals(0, recorder.calls);
	}
}
