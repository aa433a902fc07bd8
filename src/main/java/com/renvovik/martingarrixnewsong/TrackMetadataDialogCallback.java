package com.renvovik.martingarrixnewsong;

final class Audio228463$17
	implements TrackMetadataCallback
{
	final Audio228463 this$0;
	final AudioItem val$item;

	Audio228463$17(Audio228463 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 with the item's title and description; a null result
	 * still opens it, with empty artist, album and year.
	 */
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
			// The Shoutcast field is always cleared, since this result never carries one.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.refreshList();
			this$0.showingTrackInfo = true;
			this$0.updateControls();
			this$0.showDialog(2);
			return;
		}
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.updateControls();
		this$0.showDialog(2);
	}
}
