package com.renvovik.martingarrixnewsong;

/**
 * The player type the podcast preferences keep: remote tracks streamed from their uri, or
 * downloaded first.
 */
public enum RepeatMode
{
	/**
	 * Kept by name, so renaming either one makes earlier kept values read as STREAM.
	 */
	STREAM, DOWNLOAD
}
