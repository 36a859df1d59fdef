/*
 * Picks the text size during layout. Starting from the size the view had at construction, it steps
 * down one pixel at a time and measures the text with a StaticLayout until the line count and
 * height fit the padded box. Text changes request a new layout, so the size is recomputed from the
 * maximum and can grow back for shorter text. With a maximum of 20px and 8sp equal to 16px, it
 * tries 20, 19, 18 and 17, and if none fits it applies 16 without measuring it.
 */
package com.batch.android.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that lowers its text size (down to 8sp) until its text fits its box and max lines
 */
public class AutoResizeTextView extends TextView
{
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Captured once, so the sizes set later by onLayout never lower the starting point of the
        // search.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A new layout pass reruns the size search for the new text.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Compound padding includes drawable space, so only the text's own box is measured.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width > 0 && height > 0) {
            float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
            // Measuring uses a copy, so trying sizes does not change the paint the view draws
            // with.
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSize;
            while (size > minSize) {
                paint.setTextSize(size);
                StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                if (layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height) {
                    break;
                }
                size -= 1;
            }
            // setTextSize requests another layout, so setting an unchanged size would start layout
            // again for nothing.
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
