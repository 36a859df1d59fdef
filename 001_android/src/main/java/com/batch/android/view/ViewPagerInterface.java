package com.batch.android.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The ViewPager methods the ad layouts use, so they work with a horizontal or vertical pager
 */
public interface ViewPagerInterface
{
    void setAdapter(PagerAdapter adapter);

    void setOffscreenPageLimit(int limit);

    void setCurrentItem(int item, boolean smoothScroll);

    void setPageMargin(int marginPixels);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void addView(View child);

    View getChildAt(int index);

    boolean post(Runnable action);
}
