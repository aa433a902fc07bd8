/*
 * Checks that MaxTextureSizeLinearLayout draws at first and turns on willNotDraw once onDraw has
 * run, here on a 10×10 bitmap canvas.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest
{
	@Test
	public void stopsDrawingAfterItsFirstDraw()
	{
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		assertFalse(layout.willNotDraw());
		layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(layout.willNotDraw());
	}
}
