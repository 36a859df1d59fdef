/*
 * Sizes the layout from one side its parent gives: onMeasure reads the fixed side's spec size,
 * multiplies it by ratio for the other side, and caps that by the parent's limit unless the spec
 * is UNSPECIFIED. Both sides are then passed to RelativeLayout as exact sizes. The setters request
 * a new layout so the change takes effect.
 */
package com.batch.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose free side is ratio times its fixed side (the size its parent gives),
 * capped at what the parent allows
 */
public class FixedRatioRelativeLayout extends RelativeLayout
{
    /**
     * The side taken from the parent
     */
    public enum FixedType
    {
        WIDTH, HEIGHT
    }

    private double ratio = 1;

    private FixedType ratioType = FixedType.WIDTH;

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setRatio(double ratio)
    {
        this.ratio = ratio;
        requestLayout();
    }

    public void setRatioType(FixedType ratioType)
    {
        this.ratioType = ratioType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec size is taken whatever its mode, so an UNSPECIFIED spec supplies its size as
        // the fixed side.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioType == FixedType.WIDTH) {
            // The cast truncates: a width of 301 with ratio 0.5 gives 150; under an AT_MOST 100
            // height spec this becomes 100.
            height = capped((int) (width * ratio), heightMeasureSpec);
        } else {
            width = capped((int) (height * ratio), widthMeasureSpec);
        }
        // Both sides are made exact, so children are laid out in exactly the computed box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private static int capped(int size, int measureSpec)
    {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? size : Math.min(size, MeasureSpec.getSize(measureSpec));
    }
}
