package com.renvovik.martingarrixnewsong;

public final class EqualsUtil
{
	private EqualsUtil()
	{
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean areEqual(Object a, Object b)
	{
		// A non-null a decides through its own equals, so b may be null there.
		return (a == null) ? (b == null) : a.equals(b);
	}
}
