package com.renvovik.martingarrixnewsong;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array: each class's
 * title is its "<class>_activity_title" string.
 */
final class ActivityTitles
{
	/** The activity's title; the app's name for an index outside the list. */
	static String get(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length)
		{
			// getIdentifier returns 0 when no such string exists, so a class without its own title
			// string falls back to the app's name.
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (id != 0)
				return context.getString(id);
		}
		return context.getString(R.string.app_name);
	}
}
