/*
 * Checks through Robolectric that an AspectRatioImageView's measured size follows its aspectMode,
 * widthRatio and referenceView attributes over a 2:1 drawable, both inside a view carrying the
 * reference id and inside a window where no ancestor has it. view() builds the view from an
 * attribute set, and measure() puts it inside a 200x1000 reference frame, measures it with the
 * given specs and returns "WxH" so each case is one string comparison.
 */
package com.mivorio.dev713334.app773550;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Built through its full lifecycle so it can serve as the context for each view and, in the
     * second test, as a real window to host one.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view of the given mode and widthRatio, referring to R.id.pager, over a 200x100 drawable. */
    private AspectRatioImageView view(String mode, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@id/pager").build());
        GradientDrawable drawable = new GradientDrawable();
        // The 200x100 intrinsic size gives a 2:1 ratio: a width of 300 should give a height of
        // 150.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures the view inside a 200x1000 R.id.pager; returns "WxH". */
    private String measure(String mode, String widthRatio, int wSpec, int hSpec) {
        AspectRatioImageView view = view(mode, widthRatio);
        FrameLayout reference = new FrameLayout(activity);
        // This id must match the "@id/pager" that view() sets as referenceView.
        reference.setId(R.id.pager);
        reference.setLayoutParams(new FrameLayout.LayoutParams(200, 1000));
        reference.addView(view);
        view.measure(wSpec, hSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesFromItsAttributes() {
        int w300 = makeMeasureSpec(300, EXACTLY);
        // Width mode: the width is fixed at 300 and the height is only capped at 1000, so the
        // expected height is 300 / 2 = 150.
        assertEquals("300x150", measure("width", "1", w300, makeMeasureSpec(1000, AT_MOST)));
        // Height mode works the other way: a fixed height of 150 gives a width of 150 * 2 = 300.
        assertEquals("300x150", measure("height", "1", makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(150, EXACTLY)));
        // With both modes and widthRatio 1, the ratio is expected to win over the exact 400 height
        // spec.
        assertEquals("300x150", measure("width|height", "1", w300, makeMeasureSpec(400, EXACTLY)));
        // Half the reference view's 200 px caps the width at 100.
        assertEquals("100x50", measure("width|height", "0.5", w300, makeMeasureSpec(400, EXACTLY)));
    }

    @Test
    public void keepsLimitsWhenNoAncestorHasTheReference() {
        // In a shown window the search reaches the window root, which is not a View.
        AspectRatioImageView view = view("width", "0.5");
        activity.setContentView(view);
        // With no R.id.pager above it, widthRatio 0.5 is expected to have no effect, so the width
        // stays at the 300 from the spec.
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
