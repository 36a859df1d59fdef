package com.batch.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;

/**
 * A ViewPager whose pages follow each other from top to bottom. The pager still lays its pages
 * out side by side; each page is drawn moved from its horizontal place to the vertical one, and
 * touches have their axes swapped.
 */
public class VerticalViewPager extends ViewPager implements ViewPagerInterface
{
    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t)
    {
        // Distance of the page from the current one, in pages, e.g. 1 for the next page
        float offset = child.getLeft() - getScrollX() - getPaddingLeft();
        float pages = offset / (child.getWidth() + getPageMargin());
        t.clear();
        t.getMatrix().setTranslate(-offset, pages * (child.getHeight() + getPageMargin()));
        return true;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels)
    {
        super.onPageScrolled(position, offset, offsetPixels);
        // The transformations depend on the scroll, so they are redone
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));
        swapAxes(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(swapAxes(event));
    }

    /**
     * A vertical move becomes the horizontal one the pager handles (and back)
     */
    private MotionEvent swapAxes(MotionEvent event)
    {
        float width = getWidth();
        float height = getHeight();
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }
}
