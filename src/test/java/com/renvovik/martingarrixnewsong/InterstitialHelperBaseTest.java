/*
 * Tests InterstitialHelperBase through Helper, a subclass whose timing and ad result are fixed and
 * which records in events when showAd and the pending action run, next to a "shown" mark the test
 * adds after show returns. The other tests check that AdManager.setup registers the STATE_CHANGED
 * receiver only once and empties and hides the ad area, and that the receiver keeps currentItem
 * only from the first Paused broadcast after waitingForItem is set. The base class's static fields
 * (loaded, currentItem, waitingForItem) carry over between tests, so tests unregister or reset
 * before they rely on them.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest
{
	private static final String STATE_CHANGED = "com.renvovik.martingarrixnewsong.broadcast.STATE_CHANGED";

	/** An interstitial whose timing and whether its ad shows are set by the test. */
	private static final class Helper extends InterstitialHelperBase
	{
		/**
		 * Returned by getState, so it chooses when show and finishing run the pending action.
		 */
		final int timing;
		final boolean adShows;
		final List<String> events = new ArrayList<>();

		Helper(int timing, boolean adShows)
		{
			this.timing = timing;
			this.adShows = adShows;
		}

		@Override
		protected int getState()
		{
			return timing;
		}

		@Override
		protected boolean canShowAd(Activity activity)
		{
			return adShows;
		}

		@Override
		protected boolean isAdLoaded()
		{
			// Reads the base's static loaded flag, which the last check sets and expects finishing
			// to clear.
			return loaded;
		}

		@Override
		protected boolean showAd(Activity activity)
		{
			events.add("ad");
			return adShows;
		}

		/**
		 * Loads nothing, so no real ad is involved.
		 */
		@Override
		protected void load()
		{
		}

		/** Shows the ad, then ends it as done or as dismissed; the events say when the action ran. */
		List<String> run(boolean dismissed)
		{
			// The activity is null because Helper's overrides never use it; an "action" before
			// "shown" means the action ran inside show.
			show(null, () -> events.add("action"));
			events.add("shown");
			if (dismissed)
				finishIfDismissed();
			else
				finishIfDone();
			return events;
		}
	}

	@Test
	public void setupRegistersTheStateReceiverOnceAndCollapsesTheAdArea()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Unregistering first makes the count below see only what setup registers.
		InterstitialHelperBase.unregister(app);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		LinearLayout adArea = new LinearLayout(activity);
		adArea.addView(new View(activity));
		AdManager.setup(activity, adArea);
		// Calling setup a second time must not add a second receiver.
		AdManager.setup(activity, adArea);
		long receivers = shadowOf(app).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.intentFilter.hasAction(STATE_CHANGED)).count();
		assertEquals(1, receivers);
		assertEquals(View.GONE, adArea.getVisibility());
		assertEquals(0, adArea.getChildCount());
	}

	@Test
	public void thePendingActionRunsOnceWhenItsTimingSays()
	{
		// BEFORE_SHOW runs the action before showAd, and AFTER_SHOW right after it, both still
		// inside show.
		assertEquals(List.of("action", "ad", "shown"), new Helper(PendingActionTiming.BEFORE_SHOW, true).run(false));
		assertEquals(List.of("ad", "action", "shown"), new Helper(PendingActionTiming.AFTER_SHOW, true).run(true));
		// ON_DONE runs the action only when finished as done; a dismissal drops it, while
		// ON_DONE_OR_DISMISSED runs it either way.
		assertEquals(List.of("ad", "shown", "action"), new Helper(PendingActionTiming.ON_DONE, true).run(false));
		assertEquals(List.of("ad", "shown"), new Helper(PendingActionTiming.ON_DONE, true).run(true));
		assertEquals(List.of("ad", "shown", "action"), new Helper(PendingActionTiming.ON_DONE_OR_DISMISSED, true).run(false));
		assertEquals(List.of("ad", "shown", "action"), new Helper(PendingActionTiming.ON_DONE_OR_DISMISSED, true).run(true));
		// An ad that cannot show still lets the action run, once.
		assertEquals(List.of("ad", "action", "shown"), new Helper(PendingActionTiming.ON_DONE, false).run(false));
		// A finished interstitial is used up.
		InterstitialHelperBase.loaded = true;
		new Helper(PendingActionTiming.ON_DONE, true).run(false);
		assertFalse(InterstitialHelperBase.loaded);
	}

	@Test
	public void theReceiverKeepsOnlyTheFirstPausedItemAfterARequest()
	{
		Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.unregister(app);
		InterstitialHelperBase.register(app);
		AudioItem first = new AudioItem("tone_a.wav", "A", "", AudioItem.Type.FILE);
		AudioItem second = new AudioItem("tone_b.wav", "B", "", AudioItem.Type.FILE);
		AdManager.reset();
		// Without a request (waitingForItem false), a Paused broadcast leaves currentItem null.
		broadcast(app, AudioService.State.Paused, first);
		assertNull(InterstitialHelperBase.currentItem);

		InterstitialHelperBase.waitingForItem = true;
		// Playing is passed over, the first Paused item is kept and clears the flag, so the second
		// Paused item does not replace it.
		broadcast(app, AudioService.State.Playing, second);
		broadcast(app, AudioService.State.Paused, first);
		broadcast(app, AudioService.State.Paused, second);
		assertEquals(first, InterstitialHelperBase.currentItem);
		assertFalse(InterstitialHelperBase.waitingForItem);

		// A broadcast with no state, or one it does not know, is passed over.
		InterstitialHelperBase.waitingForItem = true;
		app.sendBroadcast(new Intent(STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
		app.sendBroadcast(new Intent(STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.renvovik.martingarrixnewsong.extra.STATE", "Rewinding"));
		// Idling the main looper delivers the two broadcasts before the flag is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(InterstitialHelperBase.waitingForItem);
	}

	private static void broadcast(Application app, AudioService.State state, AudioItem item)
	{
		Intent intent = new Intent(STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.renvovik.martingarrixnewsong.extra.STATE", state.name())
				.putExtra("com.renvovik.martingarrixnewsong.extra.CURRENT_ITEM", item);
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the receiver on the main looper before the caller
		// checks the fields.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
