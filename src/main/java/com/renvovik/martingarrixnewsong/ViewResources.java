package com.renvovik.martingarrixnewsong;

/**
 * The custom views' styleables, named apart from R so the views read them through one place.
 */
final class ViewResources
{
	static final class Styleable
	{
		/** Indices: 0 match flags, 1 ancestor id, 2 width ratio, 3 height ratio (attrs.xml order). */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
