package com.renvovik.martingarrixnewsong;

/**
 * The largest bitmap a hardware-accelerated canvas accepts, recorded by MaxTextureSizeLinearLayout
 * on its first draw; 0 until then.
 */
public final class MaxTextureSize
{
	/**
	 * A value of 0 means nothing has been recorded yet, so check before scaling to it.
	 */
	public static int width;
	public static int height;
}
