/*
 * Holds a track's artist, album and year as plain public strings.
 */
package com.renvovik.martingarrixnewsong;

public class TrackMetadata
{
	public String artist;
	public String album;
	public String year;
}
