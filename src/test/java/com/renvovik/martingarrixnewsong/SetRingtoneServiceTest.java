/*
 * Tests SetRingtoneService by passing its intent to onStartCommand and waiting for the worker
 * looper before reading the last broadcast. On success the test expects RINGTONE_SET with the new
 * default's URI, a media store row where only the matching flag is 1 and IS_PENDING is 0, a
 * relative path in the type's standard folder, and the same bytes as the source. On failure it
 * expects ERROR with a message naming the track, and the previous default left as it was. The
 * sources are a bundled asset, a wav served by StationServer, a missing asset, an HTML page and a
 * server that has been stopped.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.renvovik.martingarrixnewsong.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private SetRingtoneService service;

	@Before
	public void setUp()
	{
		// The device's part: mounted storage (the activity checks it before starting the service).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The setup before it is needed because the service runs on its own without the activity's
		// check.
		service = Robolectric.buildService(SetRingtoneService.class).create().get();
	}

	/** Sends the activity's intent and waits for the worker thread to handle it; returns the broadcast. */
	private Intent setAsSound(AudioItem item, int type) throws InterruptedException
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		service.onStartCommand(intent, 0, 1);
		CountDownLatch done = new CountDownLatch(1);
		// A post to the service's looper runs only after the intent queued before it, so the latch
		// opens once that intent has been handled.
		new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
		// Fails instead of hanging if the worker does not finish within 60 seconds.
		assertTrue(done.await(60, TimeUnit.SECONDS));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** Checks the broadcast, the default and its media store entry, and the copy's content. */
	private void assertSet(Intent broadcast, int type, String folder, String flag, InputStream audio) throws Exception
	{
		// When the action is wrong, the service's error message becomes the assertion message.
		assertEquals(broadcast.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", broadcast.getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertEquals(uri.toString(), broadcast.getStringExtra(PREFIX + "URI"));
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.RELATIVE_PATH};
		try (Cursor row = app.getContentResolver().query(uri, flags, null, null, null))
		{
			assertTrue(row.moveToFirst());
			// The loop checks the first four columns: only the expected flag is 1, and IS_PENDING,
			// which never matches a flag, must be 0.
			for (int i = 0; i < 4; i++)
				assertEquals(flags[i], flags[i].equals(flag) ? 1 : 0, row.getInt(i));
			// The trailing slash is dropped, so a path of "Ringtones/" matches
			// Environment.DIRECTORY_RINGTONES.
			assertEquals(folder, row.getString(4).replaceAll("/$", ""));
		}
		// The expected stream is closed here along with the copy.
		try (InputStream source = audio; InputStream copy = app.getContentResolver().openInputStream(uri))
		{
			assertArrayEquals(source.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void ringtoneFromAnAsset() throws Exception
	{
		AudioItem item = new AudioItem("tone_a.wav", "Morning Tone", "", AudioItem.Type.FILE);
		assertSet(setAsSound(item, RingtoneManager.TYPE_RINGTONE), RingtoneManager.TYPE_RINGTONE,
				Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, app.getAssets().open("audio/tone_a.wav"));
	}

	@Test
	public void alarmFromTheRemoteTrack() throws Exception
	{
		StationServer station = StationServer.start(0);
		try
		{
			String url = station.url("/remote.wav");
			AudioItem item = new AudioItem(url, "Remote Track", "", AudioItem.Type.URL);
			assertSet(setAsSound(item, RingtoneManager.TYPE_ALARM), RingtoneManager.TYPE_ALARM,
					Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, new URL(url).openStream());
		}
		finally
		{
			station.stop();
		}
	}

	@Test
	public void audioThatCannotBeHadIsAnErrorAndKeepsTheDefault() throws Exception
	{
		// A prior default, set so the test can show a failed attempt leaves it in place.
		Uri before = Uri.parse("content://media/external/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, before);
		assertError(before, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE));
		StationServer station = StationServer.start(0);
		// Not audio: a page in place of the track.
		assertError(before, new AudioItem(station.url("/page.html"), "Page", "", AudioItem.Type.URL));
		station.stop();
		// With the station stopped, the same URL can no longer be reached.
		assertError(before, new AudioItem(station.url("/remote.wav"), "Unreachable", "", AudioItem.Type.URL));
	}

	private void assertError(Uri before, AudioItem item) throws InterruptedException
	{
		Intent broadcast = setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(item.title, PREFIX + "ERROR", broadcast.getAction());
		// The error message must contain the track's title.
		assertTrue(broadcast.getStringExtra(PREFIX + "ERROR_MESSAGE").contains(item.title));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
