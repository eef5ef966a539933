/*
 * Measures an ImageView so that its size follows the drawable's intrinsic aspect ratio inside the
 * space the parent offers, minus padding. The fitMode attribute's bits choose whether width,
 * height or both drive the result. With neither bit set, with no drawable, or with no intrinsic
 * size, measuring is left to ImageView. When targetViewId names an ancestor and a ratio differs
 * from 1.0, that ancestor's size times the ratio can further cap the space. The computed size goes
 * back to ImageView.onMeasure as EXACTLY specs, with padding added back.
 */
package com.mivorio.dev391844.app389807;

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
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of fitMode sets fitWidth and bit 2 sets fitHeight, so a value of 3 sets both and
        // the default 0 sets neither.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // NO_ID, the default, turns off the ancestor cap in onMeasure.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        // Both ratios default to 1.0, and the ancestor is only searched for when at least one of
        // them differs from that.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    /**
     * Works in content pixels (spec size minus padding) and adds padding back only when it builds
     * the final specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        // The spec size is used whatever the spec's mode is; for example, a 500 px width with 16
        // px padding on each side leaves 468.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - (pleft + pright);
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - (ptop + pbottom);

        if (targetViewId != View.NO_ID) {
            View targetView = null;
            // With both ratios at 1.0 the target is never looked up, so targetView stays null and
            // no cap applies.
            if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
                // walk up the view hierarchy looking for the target view
                ViewParent parent = getParent();
                View aParent = parent instanceof View ? (View) parent : null;
                // Climbs one parent at a time and stops at the first ancestor with the id, or when
                // a parent is not a View.
                while (aParent != null) {
                    if (aParent.getId() == targetViewId) {
                        targetView = aParent;
                        break;
                    }
                    parent = aParent.getParent();
                    aParent = parent instanceof View ? (View) parent : null;
                }
            }

            if (targetView != null) {
                ViewGroup.LayoutParams pLayoutParams = targetView.getLayoutParams();
                if (pLayoutParams != null) {
                    // A positive layout width is a fixed pixel size; otherwise, as with
                    // match_parent or wrap_content, the ancestor's current measured width is used
                    // instead. For example, 1000 px times 0.5 minus 32 px of padding gives 468.
                    double targetWidth = (pLayoutParams.width > 0 ? pLayoutParams.width : targetView.getMeasuredWidth()) * widthRatio - (pleft + pright);
                    double targetHeight = (pLayoutParams.height > 0 ? pLayoutParams.height : targetView.getMeasuredHeight()) * heightRatio - (ptop + pbottom);
                    // The cap only ever shrinks the available space, and a non-positive target is
                    // ignored.
                    if ((targetWidth > 0) && (maxWidth > targetWidth)) {
                        maxWidth = targetWidth;
                    }
                    if ((targetHeight > 0) && (maxHeight > targetHeight)) {
                        maxHeight = targetHeight;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both bits set, a single scale, the smaller of the two ratios, keeps the whole
            // drawable inside both limits; a 200x100 drawable in 468x300 gives ratios 2.34 and
            // 3.0, so the scale is 2.34 and the size 468x234.
            if (fitWidth && fitHeight) {
                double sourceWidth = drawable.getIntrinsicWidth();
                double sourceHeight = drawable.getIntrinsicHeight();

                // calculate the scale
                if (sourceWidth > 0 && sourceHeight > 0) {
                    double ratioWidth = maxWidth / sourceWidth;
                    double ratioHeight = maxHeight / sourceHeight;

                    // Math.abs keeps the scale positive even when padding exceeds the spec size
                    // and makes a maximum negative.
                    double scale = Math.min(Math.abs(ratioWidth), Math.abs(ratioHeight));
                    double scaledWidth = sourceWidth * scale;
                    double scaledHeight = sourceHeight * scale;

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // then added back on each axis.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scaledWidth + 0.5) + pleft + pright, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (scaledHeight + 0.5) + ptop + pbottom, MeasureSpec.EXACTLY));
                    return;
                }
                // Reached when the drawable reports no positive intrinsic size, such as -1 for a
                // drawable that has none.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let the super handle this
                return;
            }

            if (fitWidth) {
                double sourceWidth = drawable.getIntrinsicWidth();
                if (sourceWidth > 0) {
                    double sourceHeight = drawable.getIntrinsicHeight();

                    // Height follows from the available width, so a 200x100 drawable with 468 px
                    // available gets 468 × 100 / 200 = 234; the width spec is passed on unchanged.
                    double newHeight = (maxWidth * sourceHeight) / sourceWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + ptop + pbottom, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let the super handle this
                return;
            }

            if (fitHeight) {
                double sourceHeight = drawable.getIntrinsicHeight();
                if (sourceHeight > 0) {
                    double sourceWidth = drawable.getIntrinsicWidth();

                    // Mirrors the width case: width follows from the available height, and the
                    // height spec is passed on unchanged.
                    double newWidth = (maxHeight * sourceWidth) / sourceHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + pleft + pright, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let the super handle this
                return;
            }

            if (!fitWidth && !fitHeight) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let the super handle this
                return;
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let the super handle this
        }
    }
}
