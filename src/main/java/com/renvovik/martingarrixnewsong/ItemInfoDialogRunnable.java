package com.renvovik.martingarrixnewsong;

final class ItemInfoDialogRunnable
	implements Runnable
{
	final Audio228463 activity;
	final AudioItem item;

	ItemInfoDialogRunnable(Audio228463 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the track-info dialog with only the item's title and description, clearing every
	 * other field from an earlier track.
	 */
	@Override
	public final void run()
	{
		// Discards the earlier dialog, so showDialog builds it anew from the fields set below.
		activity.removeDialog(Audio228463.DIALOG_GET_TRACK_INFO);
		activity.hideRefreshAction();
		activity.updateControls();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio228463.DIALOG_TRACK_INFO);
	}
}
