package com.renvovik.martingarrixnewsong;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String format(int ms)
	{
		// Integer division drops part seconds: 61999 ms shows as 1:01, and 3725000 ms as 1:02:05.
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
