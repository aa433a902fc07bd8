package com.renvovik.martingarrixnewsong;

/**
 * Callback for one track-info load; on success it shows the result for the captured item.
 */
final class Audio228463$16
	implements TrackInfoTask.LoadListener
{
	final Audio228463 this$0;
	final AudioItem val$item;

	Audio228463$16(Audio228463 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -1 and -3 keep the returned HTML in lastBadHtml; every other code is
		// ignored.
		switch (errorCode)
		{
		default:
			return;
		case -1:
		case -3:
		}
		this$0.lastBadHtml = html;
	}
}
