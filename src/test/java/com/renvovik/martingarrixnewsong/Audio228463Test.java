/*
 * Runs the Audio228463 screen end to end under Robolectric through an AppHost that is launched
 * before each test and closed after it. Each test drives the screen by taps, menus, rows and timed
 * waits, then checks the views, toasts, dialogs, shared intents and the AudioService the host
 * holds. The tests cover the opening screen, playback controls, seeking, shuffle and repeat kept
 * across a restart, track info for bundled and live items, setting sounds, sharing, refreshing the
 * playlist and the cache service's status for the playing track.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import host.AppHost;
import host.HostShadowActivity;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Each job of the screen, run from the start as a user does, through the app's own parts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadowActivity.class)
public class Audio228463Test
{
	private AppHost host;

	@Before
	public void start() throws Exception
	{
		host = AppHost.launch();
	}

	@After
	public void stop()
	{
		host.close();
	}

	private AudioService player()
	{
		return host.service(AudioService.class.getName());
	}

	@Test
	public void opensWithItsTitleTracksControlsAndNoAd()
	{
		// The whole screen text is passed as the assertion message, so a failed check shows what
		// the screen held; its first line must be the title.
		String screen = host.screen();
		assertTrue(screen, screen.startsWith("title: New Songs\n"));
		// Four rows; the last, index 3, is the live station item the later tests use for info,
		// sharing and refusal.
		assertEquals(4, ((RecyclerView) host.view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Station Live", Audio228463_PlaylistManager.getCurrentPlaylist().getItem(3).title);
		assertTrue(host.shows(R.id.play) && !host.shows(R.id.pause) && host.shows(R.id.seekbar));
		assertEquals(View.GONE, host.view(R.id.contentAdLayout).getVisibility());
	}

	@Test
	public void aTappedRowPlaysPausesResumesAndStops()
	{
		host.tapRow(0);
		// After 1200 ms of play the time reads 0:01, since 1200 / 1000 gives one whole second in
		// m:ss.
		host.settle(1200);
		assertTrue(player().isPlaying());
		assertEquals("Morning Tone", host.text(R.id.track_title));
		assertEquals("0:01", host.text(R.id.time_current));
		assertTrue(host.shows(R.id.pause) && !host.shows(R.id.play));
		// A state broadcast without its state leaves the screen as it is.
		host.app.sendBroadcast(new Intent("com.renvovik.martingarrixnewsong.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
		host.settle(20);
		assertTrue(host.shows(R.id.pause));
		host.tap(R.id.pause);
		assertTrue(player().isPaused() && host.shows(R.id.play));
		// The position only has to be no earlier than where it paused, which shows play resumed
		// instead of starting over.
		int pausedAt = player().getCurrentPosition();
		host.tap(R.id.play);
		assertTrue(player().isPlaying() && player().getCurrentPosition() >= pausedAt);
		// Stop is only in the menu; the short settle lets the stopped state reach the play button.
		host.menu(R.id.stop);
		host.settle(100);
		assertTrue(player().isStopped() && host.shows(R.id.play));
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceOnlyWhileItHasThisPlaylist()
	{
		host.tapRow(0);
		host.tap(R.id.next);
		assertEquals("Evening Tone", player().getCurrentItem().title);
		host.tap(R.id.prev);
		assertEquals("Morning Tone", player().getCurrentItem().title);
		// Another playlist in the service: the buttons only move this list's current track.
		host.menu(R.id.stop);
		Playlist other = new Playlist.Builder(host.app).build();
		player().setPlaylist(other);
		host.tap(R.id.next);
		// The list stood at index 0 after prev, so one tap of next makes it 1.
		assertTrue(((PlaylistAdapter) ((RecyclerView) host.view(R.id.recycler)).getAdapter()).playlist.isCurrentIndex(1));
		assertTrue(player().isStopped() && player().getPlaylist() == other);
	}

	@Test
	public void draggingTheSeekBarSeeksAndThePausedTimeBlinks()
	{
		host.tapRow(1);
		// Seeking to 1500 ms is checked with 100 ms of slack for timing.
		host.seek(1500);
		assertTrue(player().getCurrentPosition() >= 1400);
		host.tap(R.id.pause);
		// Four samples 250 ms apart cover one second; a blinking time must be seen both shown and
		// hidden among them.
		List<Boolean> shown = new ArrayList<>();
		for (int i = 0; i < 4; i++)
		{
			host.settle(250);
			shown.add(host.view(R.id.time_current).getVisibility() == View.VISIBLE);
		}
		assertTrue(shown.toString(), shown.contains(true) && shown.contains(false));
	}

	@Test
	public void shuffleAndRepeatAreToldKeptAndFollowedAtATracksEnd()
	{
		host.tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		host.tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		host.menu(R.id.shuffle_mode_off);
		// After the restart the menu must read shuffle off (set by the menu) and repeat on the
		// current song (set by the indicator tap), so both settings outlive the restart.
		host.restart();
		String menu = host.screen();
		assertTrue(menu, menu.contains("Shuffle (Off) Repeat (Current song)"));
		host.tapRow(0);
		host.settle(2600);
		assertTrue(player().isPlaying());
		// After 2600 ms the player still plays index 0, as repeating the current song requires
		// rather than moving on to the next row.
		assertEquals(0, player().getPlaylist().getCurrentIndex());
		host.menu(R.id.repeat_mode_off);
		host.tapRow(3);
		host.settle(1000);
		// Repeat switched off from the menu is what the service reports once another row plays.
		assertEquals(Playlist.Repeat.OFF, player().getRepeatMode());
	}

	@Test
	public void trackInfoShowsTitleDetailsAndDescriptionOrTellsOfAFailure()
	{
		host.contextMenu(0, "Track info");
		// The info is fetched in the background, so the check waits up to 5000 ms for the dialog
		// to fill.
		host.settleUntil(() -> host.dialog().contains("Bitrate"), 5000);
		String info = host.dialog();
		assertTrue(info, info.contains("Tone A (440 Hz)") && info.contains("Bitrate: 128 kbps")
				&& info.contains("A short bundled tone at 440 Hz."));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.contextMenu(3, "Track info");
		host.settleUntil(() -> host.dialog().contains("Status"), 5000);
		info = host.dialog();
		// The live title holds a comma; TrackInfoTask.parse splits into at most seven fields, so
		// everything after the sixth comma stays in the title.
		assertTrue(info, info.contains("Night Drive, Part 2") && info.contains("Status: online"));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// With the station stopped the status page cannot be read, and the screen shows a toast
		// instead of a dialog.
		host.station.stop();
		host.contextMenu(3, "Track info");
		host.settleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
		assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());

		// Turning the device while a bundled track's info is fetched fetches it anew.
		PausedExecutorService fetches = new PausedExecutorService();
		// The paused executor holds the background fetch so the rotation happens first; runAll
		// then lets it finish, and the dialog must still appear.
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		host.contextMenu(0, "Track info");
		host.rotate();
		fetches.runAll();
		assertTrue(host.settleUntil(() -> host.dialog().contains("Tone A (440 Hz)"), 5000));
	}

	@Test
	public void soundsAreSetThroughThePermissionStepsAndLiveStreamsRefused()
	{
		host.contextMenu(0, "Set as ringtone");
		assertTrue(host.dialog().contains("permission to change system settings"));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Two grants follow the dialog's positive button before the ringtone default is expected
		// to appear.
		Start.allow(host);
		Start.allow(host);
		assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null, 5000));
		host.contextMenu(1, "Set as alarm sound");
		host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null, 5000);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// Row 3 is the live stream: it is refused with a toast and the notification default stays
		// null.
		host.contextMenu(3, "Set as notification sound");
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesARowAndWhatPlays()
	{
		host.contextMenu(2, "Share");
		Intent shared = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The shared text is the row's title followed by its uri, for the long-pressed row 2.
		assertEquals("Listening to Remote Track http://localhost:18463/remote.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
		host.tapRow(3);
		// From the options menu, share names the item now playing, row 3, not a pressed row.
		host.menu(R.id.share);
		assertEquals("Listening to Station Live http://localhost:18463/stream",
				shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshSpinsWhileExpandingAndARestartLoadsTheSavedPlaylist()
	{
		// While the expansion runs the refresh item carries an action view, the spinner, which is
		// removed when the expansion ends.
		host.optionsMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(host.optionsMenu().findItem(R.id.refresh).getActionView());
		host.settleUntil(() -> host.optionsMenu().findItem(R.id.refresh).getActionView() == null, 5000);
		assertNull(host.optionsMenu().findItem(R.id.refresh).getActionView());
		// The expanded playlist has been saved, which is what lets the restart below load it.
		assertEquals(PlaylistManagerStatus.SAVED, Audio228463_PlaylistManager.getStatus(host.app));
		// Clearing earlier broadcasts means the match below can only find one sent during the
		// restart.
		shadowOf(host.app).clearBroadcastIntents();
		host.restart();
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction()
				.equals("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_LOADED")));
		assertEquals(4, ((RecyclerView) host.view(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void theCacheServiceIsBoundAndTheSyncPassMarksThePlayingTrack()
	{
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		host.tapRow(2);
		host.settle(300);
		// While the row plays with the screen in front, the cache holds no entry for the remote
		// track.
		assertFalse(cache.hasEntry("http://localhost:18463/remote.wav"));
		// Once the app is sent away the status turns from NONE, and it must be PLAYING for the
		// track that plays.
		host.away();
		host.settleUntil(() -> cache.getStatus("http://localhost:18463/remote.wav") != CacheItem.CacheStatus.NONE, 5000);
		assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus("http://localhost:18463/remote.wav"));
		// The app holds at least two bound service connections at this point.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().size() >= 2);
	}
}
