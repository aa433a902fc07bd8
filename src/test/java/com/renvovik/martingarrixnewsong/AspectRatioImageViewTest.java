/*
 * Checks under Robolectric how AspectRatioImageView sizes itself: from the drawable's
 * width-to-height ratio along the matched dimension, bounded by a named ancestor's size times a
 * ratio, and left at the given size when the drawable has no size. Each test builds the view from
 * an attribute set, gives it a drawable and measures it with exact specs.
 */
package com.renvovik.martingarrixnewsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

	/**
	 * The matchDimension attribute is added only when match is non-null, so a null match builds
	 * the view with no such attribute at all.
	 */
	private AspectRatioImageView view(String match, Drawable drawable)
	{
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		if (match != null)
			builder.addAttribute(R.attr.matchDimension, match);
		AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
		view.setImageDrawable(drawable);
		return view;
	}

	private static Drawable image(int width, int height)
	{
		BitmapDrawable drawable = new BitmapDrawable(null, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		// Matching the target density to the bitmap's own density keeps the intrinsic size equal
		// to the pixel size, so a 200x100 image gives exactly the 2:1 ratio the sums below use.
		drawable.setTargetDensity(drawable.getBitmap().getDensity());
		return drawable;
	}

	private static int[] measure(View view, int width, int height)
	{
		// Both specs are EXACTLY, so a measured size that differs from the one passed in comes
		// from the view's own sizing.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void sizesFromTheDrawableAspectRatio()
	{
		// Width match: 300 wide for a 200x100 image gives 150 high.
		assertEquals(150, measure(view("width", image(200, 100)), 300, 999)[1]);
		// Height match: 120 high for a 200x100 image gives 240 wide.
		assertEquals(240, measure(view("height", image(200, 100)), 999, 120)[0]);
		// Both: 400x300 bounds and a 200x100 image give 400x200.
		int[] both = measure(view("width|height", image(200, 100)), 400, 300);
		assertEquals(400, both[0]);
		assertEquals(200, both[1]);
	}

	@Test
	public void anAncestorWithARatioLimitsTheSize()
	{
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchDimension, "width|height")
				.addAttribute(R.attr.relativeToAncestor, "@android:id/content")
				.addAttribute(R.attr.heightRatio, "0.5");
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(image(100, 100));
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.addView(view);
		// The ancestor is never measured itself, so the 200px height it lends the view is the one
		// set in these layout params.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
		// Half of the ancestor's 200px height bounds a square image to 100x100.
		int[] size = measure(view, 400, 400);
		assertEquals(100, size[0]);
		assertEquals(100, size[1]);
	}

	@Test
	public void aDrawableWithoutSizeMeasuresNormally()
	{
		// A ColorDrawable has no intrinsic size, so there is no ratio to apply and the exact
		// 321x123 specs come back unchanged.
		int[] size = measure(view("width|height", new ColorDrawable(0xff000000)), 321, 123);
		assertEquals(321, size[0]);
		assertEquals(123, size[1]);
	}
}
