package com.prideno.a_zaman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;

    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Determine whether the scale type is enabled
        widthRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 0x01) == 0x01;
        heightRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 0x02) == 0x02;

        // View.NO_ID means no ancestor is named. Both ratios default to 1.0.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        // Space inside padding. It goes negative when the padding is larger than the spec size.
        double areaWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double areaHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Check to see if we should be limiting our measure size relative to another view
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Is another view specified?  If so, then see if we can use that as the containing area
            View parentView = (View)getParent();
            // Walks up the ancestors and stops at the first id match. With no match the area is
            // left as is.
            while (parentView != null) {
                if (parentView.getId() == ratioViewId) {
                    // Found the specified parent
                    // Get the layout params and measurement information
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    double parentWidth = 0.0;
                    double parentHeight = 0.0;
                    if (lp != null) {
                        // OK, we have layout params.  We can only use these if they're set to a fixed size
                        // On the first measurement, however, they may say "wrap content", but they will still have a width and height
                        parentWidth = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth()) * widthRatio - paddingH;
                        parentHeight = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight()) * heightRatio - paddingV;

                        // If we have a non-zero ration, then use that instead of the areaWidth or areaHeight
                        if (parentWidth > 0 && areaWidth > parentWidth)
                            areaWidth = parentWidth;
                        if (parentHeight > 0 && areaHeight > parentHeight)
                            areaHeight = parentHeight;
                    }
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
            }
        }

        // Just a sanity check, make sure we have a drawable
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthRatioEnabled && heightRatioEnabled) {
                // Both are enabled - so fit within the specified region
                // Either the width or height must be used to adjust the aspect ratio of the other
                double boundsWidth = drawable.getIntrinsicWidth();
                double boundsHeight = drawable.getIntrinsicHeight();

                // Make certain we have a valid width and height
                if (boundsWidth > 0.0 && boundsHeight > 0.0) {
                    // Calculate the area ratio for each dimension
                    // Use whichever one is smaller, so that both fit into the viewed area
                    double ratio = Math.min(Math.abs(areaWidth / boundsWidth), Math.abs(areaHeight / boundsHeight));

                    // Calculate the new width and height
                    double newWidth = boundsWidth * ratio + 0.5;
                    double newHeight = boundsHeight * ratio + 0.5;

                    // Padding is added back because the ratio was taken from the area inside it.
                    int width = paddingH + (int)newWidth;
                    int height = paddingV + (int)newHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // We don't have a valid width or height, default to super functionality
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthRatioEnabled) {
                // We only need the width, calculate the height based on it
                double boundsWidth = drawable.getIntrinsicWidth();

                // Make certain we have a valid width
                if (boundsWidth > 0.0) {
                    // Calculate the new height based on the areaWidth
                    double newHeight = areaWidth * drawable.getIntrinsicHeight() / boundsWidth + 0.5;
                    int height = paddingV + (int) newHeight;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // We don't have a valid width or height, default to super functionality
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightRatioEnabled) {
                // We only need the height, calculate the width based on it
                double boundsHeight = drawable.getIntrinsicHeight();

                // Make certain we have a valid height
                if (boundsHeight > 0.0) {
                    // Calculate the new width based on the areaHeight
                    double newWidth = areaHeight * drawable.getIntrinsicWidth() / boundsHeight + 0.5;
                    int width = paddingH + (int) newWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // We don't have a valid width or height, default to super functionality
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // We don't need either, disregard custom sizing and pass on to the super view
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // We don't have any drawable set, so resort to the default handling
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
