package com.renvovik.martingarrixnewsong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title and bitrate of a remote audio file.
 */
public class StreamTrackInfoTask extends ArtworkLoadTask<String>
{
	public StreamTrackInfoTask(ArtworkLoadTask.Listener listener)
	{
		super(listener);
	}

	@Override
	protected Track load(String uri) throws Exception
	{
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
		{
			// An empty header map is passed, so the string is opened as a uri rather than as a
			// file path.
			retriever.setDataSource(uri, new HashMap<String, String>());
			return embeddedTrack(retriever);
		}
	}

	/**
	 * The title, and the bitrate in kbps (the retriever gives bps), of a retriever's source.
	 */
	static Track embeddedTrack(MediaMetadataRetriever retriever)
	{
		// A missing title becomes "" in Track.
		Track track = new Track(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null)
			track.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		return track;
	}
}
