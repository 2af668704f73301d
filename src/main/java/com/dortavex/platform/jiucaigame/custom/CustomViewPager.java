/*
 * Adds nothing to ViewPager. Both constructors pass straight to the superclass, so paging and
 * touch handling are the stock ones.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of CustomPicturePager, one page per picture.
 */
public class CustomViewPager extends ViewPager
{
    public CustomViewPager(Context context)
    {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
