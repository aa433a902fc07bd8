/*
 * Passes loaded track info to the activity; on error codes -1 or -3 it keeps the returned HTML in
 * the activity's lastBadHtml, and other codes are ignored.
 */
package com.renvovik.martingarrixnewsong;

final class TrackInfoLoadListener
	implements TrackInfoTask.LoadListener
{
	final Audio228463 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio228463 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -1 || errorCode == -3)
			activity.lastBadHtml = html;
	}
}
