package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the home screen. With setCanScroll(false) swiping leaves the page in place; pages
 * can still be changed with setCurrentItem.
 */
public class HomeViewPager extends ViewPager
{
    private boolean canScroll = true;

    public HomeViewPager(Context context)
    {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll)
    {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return this.canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return this.canScroll && super.onTouchEvent(ev);
    }
}
