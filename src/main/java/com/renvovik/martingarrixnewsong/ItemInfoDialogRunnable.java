package com.renvovik.martingarrixnewsong;

final class Audio228463$18
	implements Runnable
{
	final Audio228463 this$0;
	final AudioItem val$item;

	Audio228463$18(Audio228463 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, clearing every other field from
	 * an earlier track.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.updateControls();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
