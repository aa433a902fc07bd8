package com.renvovik.martingarrixnewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils
{
	/** The colour the theme gives the attribute; 0 when it gives none. */
	static int resolveColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try
		{
			return values.getColor(0, 0);
		}
		finally
		{
			// Recycled in finally, so the array is returned even when getColor throws for a value
			// that is not a colour.
			values.recycle();
		}
	}

	/** The resource id the theme gives the attribute; 0 when it gives none. */
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs false, a reference attribute gives its resource id here rather than
		// what that id points to.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	static Context getThemeContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	static int getForegroundColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour at the theme's secondary-text strength, for controls that are switched off. */
	static int getDimmedColor(Context context, int color)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// 0.5 when the theme sets no disabledAlpha.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only the alpha is scaled; an opaque 255 at 0.5 gives 128, and red, green and blue stay
		// as they are.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
