package com.renvovik.martingarrixnewsong;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getState() gives it.
 */
final class PendingActionTiming
{
	/** Before the ad is shown. */
	static final int BEFORE_SHOW = 0;
	/** Right after the ad is shown. */
	static final int AFTER_SHOW = 1;
	/** When the ad is done (finishIfDone). */
	static final int ON_DONE = 2;
	/** When the ad is done or dismissed (finishIfDone or finishIfDismissed). */
	static final int ON_DONE_OR_DISMISSED = 3;
}
