/*
 * Measures AspectRatioImageView instances built from attribute sets. Each holds a 100 × 50 bitmap,
 * so the drawable's width-to-height ratio is 2:1.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(Activity activity, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void heightFollowsWidthByDrawableRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustRatio, "width").build());
        // With adjustRatio "width" the width keeps its exact 300 and the height follows it: 300 ×
        // 50 / 100 = 150, not the exact 400 offered.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void namedViewThatIsNoAncestorLeavesAreaAsIs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustRatio, "width|height")
                .addAttribute(R.attr.ratioViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // The frame is the parent, not a view with id toolbar, so the named view is no ancestor of
        // this one.
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(frame);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // The area stays at 200 × 200, so widthRatio 0.5 is not applied and the width is 200. The
        // height still follows the drawable: 200 × 50 / 100 = 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
