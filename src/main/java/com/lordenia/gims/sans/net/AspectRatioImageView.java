/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads an adjust
 * bit mask, an optional ancestor id and two size ratios from styled attributes. onMeasure starts
 * from the measure spec sizes minus padding and may cap them by a fraction of the named ancestor's
 * size. It then derives the other side, or both sides, from the drawable's intrinsic size and
 * passes EXACTLY specs to ImageView.onMeasure. With no drawable, a drawable without a usable
 * intrinsic size, or adjust 0, default measuring is used.
 */
package com.lordenia.gims.sans.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Ratios are fractions of the ancestor's size and default to 1.0. The ancestor cap only
     * applies when at least one of them differs from 1.0.
     */
    private final double heightRatio;
    private final double widthRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, with no default style resource.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit mask: bit 1 adjusts width, bit 2 height; a value of 3 enables both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // Without a parentId no ancestor limit is applied.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are copied into fields first, so the TypedArray is not touched after
        // recycling.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int leftRightRuleAdjust = getPaddingLeft() + getPaddingRight();
        final int topBottomRuleAdjust = getPaddingTop() + getPaddingBottom();
        final Drawable d = getDrawable();
        // Targets are the spec sizes minus padding, e.g. a width of 400 with padding 10 + 10 gives
        // 380.
        double widthTarget = widthSize - leftRightRuleAdjust;
        double heightTarget = heightSize - topBottomRuleAdjust;

        // limit the target size by the size of the ancestor with the configured id
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            double widthLimit = -1.0;
            double heightLimit = -1.0;
            // Walks up from the direct parent and stops at the first view whose id matches. If
            // none matches, both limits stay -1 and nothing is capped.
            View v = (View) getParent();
            while (v != null) {
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // Only a positive explicit layout size is used; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead. E.g.
                        // width 600, ratio 0.5 and padding 20 give a limit of 280.
                        if (params.width > 0) widthLimit = (params.width * widthRatio) - leftRightRuleAdjust;
                        else widthLimit = (v.getMeasuredWidth() * widthRatio) - leftRightRuleAdjust;

                        if (params.height > 0) heightLimit = (params.height * heightRatio) - topBottomRuleAdjust;
                        else heightLimit = (v.getMeasuredHeight() * heightRatio) - topBottomRuleAdjust;
                    }
                    break;
                } else {
                    v = (View) v.getParent();
                }
            }

            // The cap only ever shrinks a target, and a non-positive limit is ignored.
            if (widthLimit > 0 && widthTarget > widthLimit) widthTarget = widthLimit;
            if (heightLimit > 0 && heightTarget > heightLimit) heightTarget = heightLimit;
        }

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (adjustWidth && adjustHeight) {
            final double drawableWidth = d.getIntrinsicWidth();
            final double drawableHeight = d.getIntrinsicHeight();
            // Drawables without an intrinsic size, such as plain colors, report -1, so default
            // measuring applies.
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // get the available size of the view; an unspecified side, as in a list row,
                // sets no bound, and with neither bound the drawable keeps its own size
                double scaleFactor = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(widthTarget / drawableWidth),
                        heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(heightTarget / drawableHeight));
                if (scaleFactor == Double.MAX_VALUE) scaleFactor = 1.0;

                // apply the scaling factor to the image size
                double scaledWidth = (drawableWidth * scaleFactor) + 0.5 + leftRightRuleAdjust;
                double scaledHeight = (drawableHeight * scaleFactor) + 0.5 + topBottomRuleAdjust;
                // then apply the MeasureSpec's
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)scaledWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)scaledHeight, MeasureSpec.EXACTLY));
            }
        } else if (adjustWidth) {
            final double drawableWidth = d.getIntrinsicWidth();
            final double drawableHeight = d.getIntrinsicHeight();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // With only bit 1 set, the width spec stays as given and the height follows the
                // width target. E.g. 380 * 100 / 200 + 0.5 = 190.5 truncates to 190, plus vertical
                // padding.
                int scaledHeight = (int)(0.5 + (widthTarget * drawableHeight) / drawableWidth) + topBottomRuleAdjust;
                // then apply the MeasureSpec's
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (adjustHeight) {
            final double drawableWidth = d.getIntrinsicWidth();
            final double drawableHeight = d.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {

                // Mirror of the branch above: the height spec stays as given and the width follows
                // the height target and the drawable's width-to-height ratio.
                int scaledWidth = (int)(0.5 + (heightTarget * drawableWidth) / drawableHeight) + leftRightRuleAdjust;

                // then apply the MeasureSpec's
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
             }
        } else {
            // With adjust 0 the targets are unused, so the ancestor cap has no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
