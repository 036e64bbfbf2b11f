/*
 * Tests how AspectRatioImageView measures itself from its adjust, widthRatio and parentId
 * attributes. Each view shows a 200 x 100 drawable, so its aspect ratio is 2:1, and each expected
 * size is that ratio applied to the space left after padding.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The activity is built but not set up; it only serves as the Context for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with the attributes, showing a 200 x 100 drawable. */
    private AspectRatioImageView view(String adjust, String widthRatio, boolean capped) {
        // Attribute values are passed as strings, the same way they would appear in layout XML.
        org.robolectric.android.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio);
        if (capped) {
            // "@id/about" is the id that the capping test gives to the ancestor.
            attributes.addAttribute(R.attr.parentId, "@id/about");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is exact and the height is only an upper bound, so the view chooses its own
     * height.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void theHeightFollowsTheWidth() {
        AspectRatioImageView view = view("width", "1.0", false);
        view.setPadding(0, 5, 0, 5);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        // The 300 px width gives a 150 px content height at 2:1, plus 5 + 5 padding, for 160 in
        // total.
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void theWidthFollowsTheHeight() {
        AspectRatioImageView view = view("height", "1.0", false);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        // A fixed height of 150 gives a width of 300 at 2:1.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFitTheDrawableInsideTheSpace() {
        AspectRatioImageView view = view("width|height", "1.0", false);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(400, view.getMeasuredWidth());
        // Inside a 400 x 400 space the 2:1 drawable fits at full width, which gives a height of
        // 200.
        assertEquals(200, view.getMeasuredHeight());
        // In a list row the height is unspecified: the width alone sets the size.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void theAncestorWithTheIdCapsTheTarget() {
        // The ancestor is never measured; it only has 400 x 400 layout params, and it is still the
        // one that sets the cap.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.about);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = view("width", "0.5", true);
        view.setPadding(10, 0, 10, 0);
        parent.addView(view);
        measure(view, 300, 1000);
        // The width target is capped at 400 x 0.5 - 20 = 180, so the height is 90.
        assertEquals(90, view.getMeasuredHeight());
        AspectRatioImageView uncapped = view("width", "0.5", false);
        uncapped.setPadding(10, 0, 10, 0);
        measure(uncapped, 300, 1000);
        // Without parentId the 0.5 ratio leaves the width untouched: (300 − 20) / 2 = 140.
        assertEquals(140, uncapped.getMeasuredHeight());
    }
}
