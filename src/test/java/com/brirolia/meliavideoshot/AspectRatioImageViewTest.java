/*
 * Measures an AspectRatioImageView holding a 200 by 100 bitmap in each aspect mode, and checks
 * that the free side follows the 2:1 ratio.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(String mode) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void sizesItselfToTheDrawablesAspectRatio() {
        AspectRatioImageView fitWidth = view("fitWidth");
        // Width is fixed at 400, so height becomes 400 * 100 / 200 = 200, within the 1000 allowed.
        fitWidth.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, fitWidth.getMeasuredWidth());
        assertEquals(200, fitWidth.getMeasuredHeight());

        AspectRatioImageView fitHeight = view("fitHeight");
        // Height is fixed at 300, so width becomes 300 * 200 / 100 = 600, within the 1000 allowed.
        fitHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(600, fitHeight.getMeasuredWidth());
        assertEquals(300, fitHeight.getMeasuredHeight());
    }
}
