package com.renvovik.martingarrixnewsong;

import android.content.Context;

public final class PodcastPreferences
{
	private static final String PREFERENCES = "com.renvovik.martingarrixnewsong.PodcastPreferences";
	private static final String MODE = "MODE";

	private PodcastPreferences()
	{
	}

	/** The kept player type; STREAM when none (or an unknown one) is kept. */
	public static RepeatMode getMode(Context context)
	{
		String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(MODE, RepeatMode.STREAM.name());
		// Names are matched by hand instead of valueOf, so an unknown kept name falls back to
		// STREAM rather than throwing.
		for(RepeatMode mode : RepeatMode.values())
		{
			if(mode.name().equals(name))
				return mode;
		}
		return RepeatMode.STREAM;
	}
}
