/*
 * An ImageView that sizes itself to keep its drawable's proportions, optionally within a fraction
 * of a chosen ancestor's size. The constructor reads the settings from layout attributes once.
 * onMeasure then starts from the content area the parent offers (spec size minus padding) and may
 * shrink it to the ancestor-based cap. Depending on which adjust bits are set, it derives the
 * other dimension and hands ImageView exact specs. With no drawable, no flags, or a drawable
 * without a positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.nortavel.songs.bryou;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the adjust attribute: derive the height from the available width.
     */
    private final boolean adjustHeight;

    /**
     * Set from bit 2 of the adjust attribute: derive the width from the available height; with
     * both bits set the drawable is fitted inside the box.
     */
    private final boolean adjustWidth;

    /**
     * Id of the ancestor whose size caps the view, or -1 when the attribute is absent, which skips
     * the ancestor search.
     */
    private final int relativeToId;

    /**
     * Fractions of the ancestor's width and height to allow; both default to 1.0, and the ancestor
     * search runs only when at least one differs from 1.0.
     */
    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1 of the flags: derive the height from the width; bit 2: derive the width from the height
        adjustHeight = (0x1 & typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 1;
        adjustWidth = (2 & typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 2;
        relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // The TypedArray is returned to the pool here, so every value is copied into fields first.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // limit the available size to a fraction of the ancestor with the given id
        if ((relativeToId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walks up the parents and stops at the first view whose id matches, or at the root.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                if (view.getId() == relativeToId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams == null)
                        break;
                    // A positive layout width is used as given; MATCH_PARENT or WRAP_CONTENT
                    // (negative) falls back to the ancestor's measured width. Example: ratio 0.5,
                    // width 800, padding 20 gives 0.5 * 800 - 20 = 380.
                    double parentMaxWidth = widthRatio * (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) - horizontalPadding;
                    double parentMaxHeight;
                    if (layoutParams.height > 0) {
                        parentMaxHeight = heightRatio * layoutParams.height - verticalPadding;
                    } else {
                        parentMaxHeight = heightRatio * view.getMeasuredHeight() - verticalPadding;
                    }
                    // The cap can only tighten the limits from the spec, never widen them, and a
                    // non-positive cap is ignored.
                    if ((parentMaxWidth > 0.0D) && (maxWidth > parentMaxWidth)) {
                        maxWidth = parentMaxWidth;
                    }
                    if ((parentMaxHeight > 0.0D) && (maxHeight > parentMaxHeight)) {
                        maxHeight = parentMaxHeight;
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Both flags: one scale, the smaller of the two fits, keeps the ratio. Example: a
            // 200x100 drawable in a 300x300 box gives min(1.5, 3.0) = 1.5, so 300x150 plus
            // padding, both EXACTLY.
            if ((adjustHeight) && (adjustWidth)) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                double scale;
                double heightScale;
                if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
                    scale = Math.abs(maxWidth / intrinsicWidth);
                    heightScale = Math.abs(maxHeight / intrinsicHeight);
                    if (scale > heightScale) {
                        scale = heightScale;
                    }
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5D + scale * intrinsicWidth) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (0.5D + scale * intrinsicHeight) + verticalPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0D) {
                    // Width spec stays as given; height = maxWidth * intrinsicHeight /
                    // intrinsicWidth + padding. Example: maxWidth 300 and a 200x100 drawable give
                    // 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0D) {
                    // Mirror of the height case: width = maxHeight * intrinsicWidth /
                    // intrinsicHeight + padding, and the height spec stays as given.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
