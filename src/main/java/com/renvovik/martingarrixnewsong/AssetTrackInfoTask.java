package com.renvovik.martingarrixnewsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title and bitrate of a bundled track; the task closes the descriptor it is given.
 */
public class AssetTrackInfoTask extends ArtworkLoadTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(ArtworkLoadTask.Listener listener)
	{
		super(listener);
	}

	@Override
	protected Track load(AssetFileDescriptor afd) throws Exception
	{
		// Both are closed whether load returns or throws; the offset and length pick the track out
		// of the packed asset file.
		try (AssetFileDescriptor source = afd; MediaMetadataRetriever retriever = new MediaMetadataRetriever())
		{
			retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
			return StreamTrackInfoTask.embeddedTrack(retriever);
		}
	}
}
