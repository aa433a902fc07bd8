package com.renvovik.martingarrixnewsong;

/**
 * The playlist manager's status, kept by name in its shared preferences and sent in its
 * broadcasts' STATUS extra.
 */
public enum PlaylistManagerStatus
{
	/**
	 * Receivers compare the STATUS extra by name, such as "STALE", so renaming a constant changes
	 * what they see.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
