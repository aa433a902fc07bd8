package com.renvovik.martingarrixnewsong;

import android.widget.Toast;

final class Audio228463$19
	implements Runnable
{
	final Audio228463 this$0;

	Audio228463$19(Audio228463 activity)
	{
		this$0 = activity;
	}

	/**
	 * Closes dialog 3 and tells the user the track information could not be fetched.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
