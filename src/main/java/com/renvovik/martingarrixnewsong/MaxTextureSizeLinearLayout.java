/*
 * LinearLayout that copies the canvas's maximum bitmap width and height into MaxTextureSize on its
 * first draw. The copy happens only on API 14 or higher with a hardware-accelerated canvas. After
 * that draw, the layout stops drawing itself.
 */
package com.renvovik.martingarrixnewsong;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout
		extends LinearLayout
{

	public MaxTextureSizeLinearLayout(Context context,
									  AttributeSet attrs)
	{
		super(context, attrs);
		// Without this, LinearLayout skips onDraw and the sizes would never be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context,
									  AttributeSet attrs,
									  int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
			canvas.isHardwareAccelerated())
		{
			MaxTextureSize.width = canvas.getMaximumBitmapWidth();
			MaxTextureSize.height = canvas.getMaximumBitmapHeight();
		}
		// This runs after every first draw, so on a software canvas the sizes are never captured.
		setWillNotDraw(true);
	}

}
