/*
 * Base for interstitial ad helpers that runs a caller's pending action at the point chosen by
 * getState(). show() stores the action and may run it before showing the ad, after showing it, or
 * at once if showing fails. For the other timings, subclasses call finishIfDone or
 * finishIfDismissed from their ad callbacks. A static broadcast receiver, registered at most once,
 * saves the current audio item from a Paused broadcast while waitingForItem is set.
 */
package com.renvovik.martingarrixnewsong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	static Context context;

	static AudioItem currentItem;
	static boolean waitingForItem;
	static boolean loaded;

	boolean enabled = true;

	private static AudioServiceReceiver receiver;
	private Runnable pendingAction;

	static void register(Context context)
	{
		// The receiver field is static and shared by all helpers, so repeated calls register only
		// one receiver.
		if(receiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.renvovik.martingarrixnewsong.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregister(Context context)
	{
		if(receiver != null)
		{
			try
			{
				context.unregisterReceiver(receiver);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			receiver = null;

		}
	}

	private void runPendingAction()
	{
		if(pendingAction != null)
		{
			pendingAction.run();
			// Clearing the action after it runs means a later call within the same show does
			// nothing, so the stored action runs at most once.
			pendingAction = null;
		}
	}

	protected abstract int getState();

	protected abstract boolean canShowAd(Activity activity);

	public final boolean show(Activity activity,
								 Runnable pendingAction) {

		this.pendingAction = pendingAction;

		// The state decides when the pending action runs relative to showing the ad.
		if(getState() == PendingActionTiming.BEFORE_SHOW)
		{
			runPendingAction();
			AdManager.onInterstitialFinished();
		}

		boolean shown = showAd(activity);

		// A failed show runs the action now, whatever the timing. With BEFORE_SHOW the action has
		// already run and been cleared by this point.
		if((!shown || getState() == PendingActionTiming.AFTER_SHOW))
		{
			runPendingAction();
			AdManager.onInterstitialFinished();
		}

		return shown;
	}

	protected abstract boolean isAdLoaded();

	protected abstract boolean showAd(Activity activity);

	protected abstract void load();

	protected void onAdClosed() {
	}

	protected final void finishIfDone()
	{
		// ON_DONE_OR_DISMISSED runs the action on both the done and the dismissed paths, while
		// ON_DONE runs it only here. AdManager is notified either way.
		if(getState() == PendingActionTiming.ON_DONE || getState() == PendingActionTiming.ON_DONE_OR_DISMISSED)
		{
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	protected final void finishIfDismissed()
	{
		if(getState() == PendingActionTiming.ON_DONE_OR_DISMISSED)
		{
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null)
				return;

			String action = intent.getAction();
			if(!"com.renvovik.martingarrixnewsong.broadcast.STATE_CHANGED".equals(action))
				return;

			String stateName = intent
					.getStringExtra("com.renvovik.martingarrixnewsong.extra.STATE");

			// A broadcast without a state, or with one that names no State constant, is ignored.
			AudioService.State state;
			try
			{
				state = AudioService.State.valueOf(stateName);
			}
			catch(IllegalArgumentException | NullPointerException e)
			{
				return;
			}
			switch(state)
			{
				case Paused:
					// Only the first Paused broadcast after waitingForItem is set stores the item,
					// because clearing the flag stops later pauses from overwriting it.
					if(waitingForItem)
					{
						currentItem = intent
								.getParcelableExtra("com.renvovik.martingarrixnewsong.extra.CURRENT_ITEM");
						waitingForItem = false;
					}
					break;
				default:
					break;
			}
		}
	}
}
