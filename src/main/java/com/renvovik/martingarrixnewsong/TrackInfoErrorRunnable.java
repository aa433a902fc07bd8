package com.renvovik.martingarrixnewsong;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audio228463 activity;

	TrackInfoErrorRunnable(Audio228463 activity)
	{
		this.activity = activity;
	}

	/**
	 * Closes the progress dialog and tells the user the track information could not be fetched.
	 */
	@Override
	public final void run()
	{
		// removeDialog also drops the managed dialog, so the next showDialog builds it anew.
		activity.removeDialog(Audio228463.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
