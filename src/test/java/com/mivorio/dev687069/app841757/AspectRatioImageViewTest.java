/*
 * Checks how AspectRatioImageView sizes a 200x100 drawable under an exact 300x300 measure spec for
 * each fitMode value. The view sits inside a 400x400 FrameLayout whose id matches the parentViewId
 * attribute. The measure helper builds the view from an attribute set, attaches it, measures it
 * and reports the result as "WIDTHxHEIGHT".
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fitsA200x100DrawableInA300x300SpecCappedByTheNamedAncestor() {
        // With the width held at 300, the 2:1 drawable gives a height of 150.
        assertEquals("300x150", measure("1", "1", "1"));
        // With the height held at 300, the 2:1 drawable gives a width of 600, wider than the spec.
        assertEquals("600x300", measure("2", "1", "1"));
        assertEquals("300x150", measure("3", "1", "1"));
        // The ancestor "list" is 400x400: half its width and a quarter of its height.
        assertEquals("200x100", measure("3", "0.5", "0.25"));
    }

    /**
     * Each call builds a fresh view and ancestor, so one case's layout cannot leak into the next.
     */
    private String measure(String fitMode, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode).addAttribute(R.attr.parentViewId, "@id/list")
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The view is added as a child, so the ancestor with R.id.list is in its parent chain when
        // it is measured.
        ancestor.addView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
