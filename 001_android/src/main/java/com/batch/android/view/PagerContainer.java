package com.batch.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a pager smaller than itself (its only child) so the neighbour pages peek on its sides:
 * nothing is clipped, and touches anywhere in the container move the pager.
 */
public class PagerContainer extends FrameLayout
{
    private ViewPagerInterface pager;

    public PagerContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        pager = (ViewPagerInterface) getChildAt(0);
        setOnPageChangeListener(null);
    }

    public ViewPagerInterface getViewPager()
    {
        return pager;
    }

    /**
     * Set the pager's listener; the container also redraws the peeking pages on each scroll
     */
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener)
    {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels)
            {
                invalidate();
                if (listener != null) {
                    listener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches in the peeking area are moved into the pager's coordinates
        View view = (View) pager;
        event.offsetLocation(-view.getLeft(), -view.getTop());
        return view.dispatchTouchEvent(event);
    }

    /**
     * The horizontal pager
     */
    public static class HorizontalViewPager extends ViewPager implements ViewPagerInterface
    {
        public HorizontalViewPager(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
    }
}
