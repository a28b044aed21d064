/*
 * Sizes an ImageView so that its measured box follows the drawable's intrinsic aspect ratio. The
 * fit mode decides whether width is derived from height, height from width, or both together. The
 * constructor reads the fit mode, an ancestor view id and two ratios from styled attributes once.
 * onMeasure first may shrink the available content size to a fraction of that ancestor's size. It
 * then turns the result into EXACTLY measure specs based on the drawable's proportions and hands
 * them to ImageView's own measuring.
 */
package com.mivorio.dev687069.app841757;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle,
                0);
        int fitMode = array.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
        // fitMode is a bit set: value 1 fits width, 2 fits height, and 3 sets both flags.
        fitWidth = (fitMode & 0x1) == 0x1;
        fitHeight = (fitMode & 0x2) == 0x2;
        // -1 means no ancestor is named, and onMeasure then skips the ancestor lookup entirely.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        int widthMode = MeasureSpec.getMode(wms);
        int heightMode = MeasureSpec.getMode(hms);
        int widthSize = MeasureSpec.getSize(wms);
        int heightSize = MeasureSpec.getSize(hms);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // These are the content sizes left after padding; they go negative when the spec size is
        // smaller than the padding.
        double width = widthSize - hPadding;
        double height = heightSize - vPadding;
        // The ancestor limit is applied only when an id is set and at least one ratio differs from
        // 1.
        if (parentViewId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            // Walk up the view hierarchy to the ancestor whose size limits this view.
            ViewParent viewParent = getParent();
            while (viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double maxWidth;
                        double maxHeight;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: lp.width 400, widthRatio 0.5, hPadding 20 gives
                        // maxWidth 180.
                        if (lp.width > 0) {
                            maxWidth = lp.width * widthRatio;
                        } else {
                            maxWidth = parent.getMeasuredWidth() * widthRatio;
                        }
                        maxWidth -= hPadding;
                        if (lp.height > 0) {
                            maxHeight = lp.height * heightRatio;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio;
                        }
                        maxHeight -= vPadding;
                        // A non-positive limit, such as an ancestor measured as 0, is ignored, and
                        // a limit only ever shrinks the size, never grows it.
                        if (maxWidth > 0.0d && width > maxWidth) {
                            width = maxWidth;
                        }
                        if (maxHeight > 0.0d && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used; if none matches,
                    // width and height stay as given.
                    break;
                }
                viewParent = parent.getParent();
            }
        }
        Drawable d = getDrawable();

        if (d != null) {
            double maxWidth;
            double maxHeight;
            double w;
            double h;
            // Both flags scale the drawable uniformly to fit inside both sizes. Example: intrinsic
            // 200x100 with 300x300 available gives factor min(1.5, 3) = 1.5, so the content is
            // 300x150.
            if (fitWidth && fitHeight) {
                maxWidth = d.getIntrinsicWidth();
                maxHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 here, so the default ImageView
                // measuring is used.
                if (maxWidth <= 0.0d || maxHeight <= 0.0d) {
                    super.onMeasure(wms, hms);
                    return;
                }
                double factor = Math.min(Math.abs(width / maxWidth), Math.abs(height / maxHeight));
                // Adding 0.5 rounds to the nearest pixel, and padding is added back.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxWidth * factor) + 0.5d) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((maxHeight * factor) + 0.5d) + vPadding, MeasureSpec.EXACTLY));
            } else if (fitWidth) {
                maxWidth = d.getIntrinsicWidth();
                if (maxWidth <= 0.0d) {
                    super.onMeasure(wms, hms);
                    return;
                }
                maxHeight = d.getIntrinsicHeight();
                w = width;
                // Height follows width at the drawable's proportions. Example: width 300 and
                // intrinsic 200x100 give h = 150. The width spec is passed through unchanged.
                h = w * maxHeight / maxWidth;
                super.onMeasure(wms, MeasureSpec.makeMeasureSpec((int) (0.5d + h) + vPadding, MeasureSpec.EXACTLY));
            } else if (fitHeight) {
                maxHeight = d.getIntrinsicHeight();
                if (maxHeight <= 0.0d) {
                    super.onMeasure(wms, hms);
                    return;
                }
                w = d.getIntrinsicWidth();
                h = height;
                // Width follows height at the drawable's proportions, and the height spec is
                // passed through unchanged.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + (h * w / maxHeight)) + hPadding, MeasureSpec.EXACTLY), hms);
            } else {
                // With no fit flags set, the view measures like a plain ImageView.
                super.onMeasure(wms, hms);
            }
        } else {
            super.onMeasure(wms, hms);
        }
    }
}
