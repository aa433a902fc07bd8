/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The drawable is scaled to
 * fill the available width, the available height, or the largest box that fits both, depending on
 * the matchDimension bits read once in the constructor. onMeasure first works out the space left
 * after padding and may narrow it to a fraction of a chosen ancestor's size. It then hands
 * ImageView exact measure specs derived from that space. With no drawable, an unknown intrinsic
 * size or no match bit set, it falls back to ImageView's own measuring.
 */
package com.renvovik.martingarrixnewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size limits this view; -1, the default, means no ancestor limit.
     */
    private final int relativeToId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of matchDimension requests width matching and bit 0x2 height matching; both set
        // means fit inside both bounds.
        this.matchWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x1) == 1);
        this.matchHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x2) == 2);
        this.relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeToAncestor, -1);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // recycle hands the TypedArray back to the framework, so it must come after the last
        // attribute read.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec's size is taken whatever its mode, minus padding, as the space the drawable may
        // fill.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor limit applies only when an id is set and at least one ratio differs from
        // 1.0; with both ratios at 1.0 the search is skipped entirely.
        if (this.relativeToId != -1)
            if ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))
                // Limit the available size by the nearest ancestor with the configured id
                for (ViewParent parent = getParent(); (parent instanceof View); parent = parent.getParent())
                {
                    View ancestor = (View)parent;
                    if (ancestor.getId() == this.relativeToId)
                    {
                        ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                        if (layoutParams != null)
                        {
                            double limitWidth;
                            // A positive layout width is a fixed pixel size, while MATCH_PARENT
                            // and WRAP_CONTENT are negative and fall back to the ancestor's last
                            // measured width; a 400px ancestor with widthRatio 0.5 and 20px of
                            // padding gives a 180px limit.
                            if (layoutParams.width > 0)
                                limitWidth = layoutParams.width * this.widthRatio - horizontalPadding;
                            else
                                limitWidth = ancestor.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                            double limitHeight;
                            if (layoutParams.height > 0)
                                limitHeight = layoutParams.height * this.heightRatio - verticalPadding;
                            else
                                limitHeight = ancestor.getMeasuredHeight() * this.heightRatio - verticalPadding;
                            // A non-positive limit, such as from an ancestor measured as 0, is
                            // ignored, and a limit can only shrink the space, never grow it.
                            if ((limitHeight > 0.0D) && (maxHeight > limitHeight))
                                maxHeight = limitHeight;
                            if ((limitWidth > 0.0D) && (maxWidth > limitWidth))
                                maxWidth = limitWidth;
                        }
                        // Only the nearest matching ancestor counts; if none matches, the spec
                        // sizes stand.
                        break;
                    }
                }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if ((this.matchWidth) && (this.matchHeight))
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size, such as a color drawable reporting -1, gives
                // no ratio to keep, so default measuring is used.
                if ((intrinsicWidth <= 0.0D) || (intrinsicHeight <= 0.0D))
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else
                {
                    // The smaller scale fits both bounds: 300x400 of space for a 200x100 image
                    // gives min(1.5, 4.0) = 1.5, so 300x150 plus padding, both EXACTLY.
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to nearest.
                    int exactWidthSpec = View.MeasureSpec.makeMeasureSpec((int)(0.5D + scale * intrinsicWidth) + horizontalPadding, View.MeasureSpec.EXACTLY);
                    int exactHeightSpec = View.MeasureSpec.makeMeasureSpec((int)(0.5D + scale * intrinsicHeight) + verticalPadding, View.MeasureSpec.EXACTLY);
                    super.onMeasure(exactWidthSpec, exactHeightSpec);
                }
            }
            else if (this.matchWidth)
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Width follows the parent's spec, or the ancestor's limit where that is smaller,
                // and height comes from the aspect ratio: 300px wide for a 200x100 image gives
                // 150px plus padding.
                if (intrinsicWidth > 0.0D)
                    super.onMeasure((maxWidth < View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding)
                            ? View.MeasureSpec.makeMeasureSpec((int)(0.5D + maxWidth) + horizontalPadding, View.MeasureSpec.EXACTLY) : widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec((int)(0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.matchHeight)
            {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Height keeps the parent's spec and width follows from the ratio: a 200x100 image
                // given 150px of height gets 300px plus padding.
                if (intrinsicHeight > 0.0D)
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + drawable.getIntrinsicWidth() * maxHeight / intrinsicHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
                // No match bit set, so plain ImageView measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
