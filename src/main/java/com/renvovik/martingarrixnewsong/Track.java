package com.renvovik.martingarrixnewsong;

/**
 * What a track-info task found: the station's status numbers (live streams) and the song title and
 * bitrate in kbps. Track.empty() is the one shared "nothing found" instance, compared by reference.
 */
public class Track
{
	/**
	 * Shared by every caller, so setting its public fields would change every "nothing found"
	 * result.
	 */
	private static final Track EMPTY = new Track(null);

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String songTitle;

	public Track(String songTitle)
	{
		// A null title is kept as "", so getSongTitle never returns null.
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	public static Track empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
