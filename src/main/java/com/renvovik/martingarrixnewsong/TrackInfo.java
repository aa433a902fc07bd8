package com.renvovik.martingarrixnewsong;

/**
 * A Track read from a station's /7.html status line.
 */
public class TrackInfo extends Track
{
	/**
	 * Only the type differs from Track; parse returns it and LoadListener.onLoaded takes it.
	 */
	public TrackInfo(String songTitle)
	{
		super(songTitle);
	}
}
