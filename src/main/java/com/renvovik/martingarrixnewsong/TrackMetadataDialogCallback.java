package com.renvovik.martingarrixnewsong;

final class TrackMetadataDialogCallback
	implements TrackMetadataCallback
{
	final Audio228463 activity;
	final AudioItem item;

	TrackMetadataDialogCallback(Audio228463 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes the progress dialog and opens the track-info dialog with the item's title and
	 * description; a null result still opens it, with empty artist, album and year.
	 */
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		// The progress dialog is removed before the info dialog opens, on both branches.
		activity.removeDialog(Audio228463.DIALOG_GET_TRACK_INFO);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		if (metadata != null)
		{
			// Null fields in a non-null result are copied as null, not turned into "".
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
			// The Shoutcast field is always cleared, since this result never carries one.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshList();
			activity.showingTrackInfo = true;
			activity.updateControls();
			activity.showDialog(Audio228463.DIALOG_TRACK_INFO);
			return;
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.updateControls();
		activity.showDialog(Audio228463.DIALOG_TRACK_INFO);
	}
}
