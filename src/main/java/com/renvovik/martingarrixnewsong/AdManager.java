package com.renvovik.martingarrixnewsong;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's side of its ads. No ad network is linked in: the content ad area stays empty and
 * collapsed, and only the interstitial helpers' shared state is kept here.
 */
final class AdManager
{
	/** Registers the interstitial state receiver (once) and collapses the content ad area. */
	static void setup(Activity activity, LinearLayout contentAdLayout)
	{
		Context context = activity.getApplicationContext();
		// The helpers read this shared context later; the application context is kept so no
		// activity is held through it.
		InterstitialHelperBase.context = context;
		InterstitialHelperBase.register(context);
		if (contentAdLayout != null)
		{
			// Emptied and set GONE rather than INVISIBLE, so the area takes no room in the layout.
			contentAdLayout.removeAllViews();
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	/** Forgets the interstitial state of an earlier visit to the screen. */
	static void reset()
	{
		// Clearing both keeps a new visit from acting on an item awaited by an earlier one.
		InterstitialHelperBase.waitingForItem = false;
		InterstitialHelperBase.currentItem = null;
	}

	/** An interstitial is over: it is used up, and no paused item is awaited for it any more. */
	static void onInterstitialFinished()
	{
		InterstitialHelperBase.loaded = false;
		InterstitialHelperBase.waitingForItem = false;
	}
}
