/*
 * Drives AudioCacheService through its action intents against a local StationServer on a free
 * port. Work the service hands to FileDownloader, AudioCacheSaver and AudioCacheLoader is taken
 * from the app's queue of started services and run by runStarted; the tests then poll the main
 * looper until a status or broadcast shows up. The tests cover downloading once and then finding
 * the file cached, refusing HTML and failed replies, cancelling, deleting, refusing while offline,
 * saving and loading the cache map, and status notices.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.renvovik.martingarrixnewsong.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/** The cache service driven by its intents; the services it starts are run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Shared prefix: action and broadcast names add AudioCache after it, while extras add only
	 * extra.
	 */
	private static final String P = "com.renvovik.martingarrixnewsong.";
	private final Application app = RuntimeEnvironment.getApplication();
	private StationServer station;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the server take any free port; station.url builds uris on that port.
		station = StationServer.start(0);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown()
	{
		station.stop();
	}

	private void send(String action, String extra, String value)
	{
		// Every intent carries start id 1 and a single string extra under the extra prefix.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	private <T extends Service> T runStarted(Class<T> cls)
	{
		// Takes the next queued start, failing unless it is meant for cls.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// On a device the intent reaches the service parcelled, through the system.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		// The class loader is set after unparcelling so extras of the app's own Parcelable classes
		// can be read back.
		intent.setExtrasClassLoader(cls.getClassLoader());
		parcel.recycle();
		T started = Robolectric.buildService(cls, intent).create().get();
		// The service is built with the intent and then started by hand, so its own onStartCommand
		// does the work.
		started.onStartCommand(intent, 0, 1);
		return started;
	}

	/** The last AudioCache broadcast of this kind, null for none. */
	private Intent broadcast(String what)
	{
		Intent found = null;
		// Every broadcast is scanned and the last match kept, so earlier ones of the same action
		// are passed over.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((P + "AudioCache.broadcast." + what).equals(intent.getAction()))
				found = intent;
		return found;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Waits up to 10 s; each turn idles the main looper so posted work and broadcasts run
		// before the check.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Fakes a finished download: a two-byte file at the path the service would make, with its
	 * path, cached flag and DOWNLOADED status set directly.
	 */
	private File cachedEntry(String uri) throws IOException
	{
		File file = new File(service.makePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2});
		service.setPath(uri, file.getPath());
		service.setCached(uri, true);
		service.setStatus(uri, CacheStatus.DOWNLOADED);
		return file;
	}

	private int cacheFolderCount()
	{
		String[] files = new File(service.resolveCacheDir()).list();
		// list() gives null when the folder does not exist, which counts as zero files.
		return files == null ? 0 : files.length;
	}

	@Test
	public void downloadsRemoteTrackOnceThenFindsItInCache() throws Exception
	{
		String uri = station.url("/remote.wav");
		send("DOWNLOAD", "FROM_URI", uri);
		// The status is QUEUED at once, before the downloader has run.
		assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
		runStarted(FileDownloader.class);
		await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADED);
		assertTrue(service.isCached(uri));
		// The file must be 44 + SAMPLE_RATE * 4 bytes long, the full size of what the station
		// serves here.
		assertEquals(44 + StationServer.SAMPLE_RATE * 4, new File(service.getPath(uri)).length());
		assertEquals(uri, broadcast("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(service.getPath(uri), broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

		send("DOWNLOAD", "FROM_URI", uri);
		// A second request for a cached uri answers ALREADY_IN_CACHE and starts no downloader.
		assertEquals(uri, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusesHtmlAndFailedReplies() throws Exception
	{
		// An HTML page and a missing file must each end in ERROR and leave the uri not cached.
		for (String path : new String[] {"/page.html", "/missing.wav"})
		{
			String uri = station.url(path);
			send("DOWNLOAD", "FROM_URI", uri);
			runStarted(FileDownloader.class);
			await(() -> service.getStatus(uri) == CacheStatus.ERROR);
			assertFalse(service.isCached(uri));
		}
		// No file from either failure remains in the cache folder.
		assertEquals(0, cacheFolderCount());
		// Some broadcast's FILE extra mentions text/html; String.valueOf turns a missing extra
		// into "null" so the check cannot throw.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> String.valueOf(
				i.getStringExtra(P + "extra.FILE")).contains("text/html")));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception
	{
		String uri = station.url("/stream");
		send("DOWNLOAD", "FROM_URI", uri);
		FileDownloader downloader = runStarted(FileDownloader.class);
		// Waiting for one station listener makes sure the connection is open and the download
		// running before it is cancelled.
		await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING && station.currentListeners() == 1);
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri), 0, 2);
		// The listener count back at zero shows the connection to the station was closed by the
		// cancel.
		await(() -> service.getStatus(uri) == CacheStatus.CANCELLED && station.currentListeners() == 0);
		assertFalse(service.isCached(uri));
		assertEquals(0, cacheFolderCount());
	}

	@Test
	public void deleteRemovesFileAndKeepsEntry() throws Exception
	{
		String uri = station.url("/remote.wav");
		File file = cachedEntry(uri);
		send("DELETE", "FROM_URI", uri);
		await(() -> broadcast("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// Deleting keeps the entry but resets it to READY and not cached.
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));

		// The service may end while a deletion runs; the deletion still ends well.
		String other = station.url("/other.wav");
		File otherFile = cachedEntry(other);
		send("DELETE", "FROM_URI", other);
		service.onDestroy();
		// Since broadcast() returns the last DELETED, matching its uri tells this deletion apart
		// from the first.
		await(() -> other.equals(broadcast("DELETED").getStringExtra(P + "extra.FROM_URI")));
		assertFalse(otherFile.exists());
	}

	@Test
	public void offlineRefusesDownloadAndDelete() throws Exception
	{
		// No active network is the offline case.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String uri = station.url("/remote.wav");
		File file = cachedEntry(uri);
		// Called directly while offline, the delete reports false.
		assertFalse(service.deleteCachedFile(uri));
		send("DELETE", "FROM_URI", uri);
		send("DOWNLOAD", "FROM_URI", station.url("/other.wav"));
		// One idle runs anything posted; afterwards the file is still there, no entry was made for
		// the other uri and no service started.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(file.exists() && service.isCached(uri));
		assertFalse(service.hasEntry(station.url("/other.wav")));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void savedMapLoadsBackAndMissingOrBadFilesDoNot() throws Exception
	{
		String uri = station.url("/remote.wav");
		service.setPath(uri, "/x/a.wav");
		service.setCached(uri, true);
		service.setProgressStatus(uri, 1234, CacheStatus.PAUSED);
		send("SAVE_CACHE", "FILENAME", "t.dat");
		// A load asked for while the file is being saved waits for the save.
		send("LOAD_CACHE", "FILENAME", "t.dat");
		runStarted(AudioCacheSaver.class);
		// With the saver taken, no further start is queued, which shows the loader is held back
		// until the save ends.
		assertNull(shadowOf(app).peekNextStartedService());
		await(() -> broadcast("SAVED") != null);
		// Clearing the flag in memory shows that the load, not the old state, sets it back.
		service.setCached(uri, false);
		runStarted(AudioCacheLoader.class);
		await(() -> "t.dat".equals(service.loadedFilename));
		CacheItem item = service.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheStatus.PAUSED, item.status);
		assertEquals(1234, item.progress);
		assertEquals("/x/a.wav", item.path);

		// A file that is not a saved map makes the load fail with ERROR, and the entries in memory
		// stay.
		Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "not a map".getBytes());
		send("LOAD_CACHE", "FILENAME", "bad.dat");
		runStarted(AudioCacheLoader.class);
		await(() -> broadcast("ERROR") != null);
		assertTrue(service.hasEntry(uri));

		send("LOAD_CACHE", "FILENAME", "missing.dat");
		runStarted(AudioCacheLoader.class);
		// A missing file still counts as loaded, and leaves the earlier entry gone.
		await(() -> "missing.dat".equals(service.loadedFilename));
		assertFalse(service.hasEntry(uri));
	}

	@Test
	public void statusChangeReachesBroadcastAndListener() throws Exception
	{
		List<String> heard = new ArrayList<>();
		service.setStatusListener((path, status) -> heard.add(path + " " + status));
		String uri = station.url("/remote.wav");
		service.setStatus(uri, CacheStatus.QUEUED);
		// The same status set twice reaches the listener only once, so only changes are reported.
		service.setStatus(uri, CacheStatus.QUEUED);
		Intent change = broadcast("STATUS_CHANGE");
		assertEquals(uri, change.getStringExtra(P + "extra.FILE"));
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		assertEquals(List.of(uri + " QUEUED"), heard);
	}
}
