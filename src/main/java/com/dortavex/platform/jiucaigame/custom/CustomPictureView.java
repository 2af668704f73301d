package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of one CustomPicturePager page. GetImageAsyncTask fills it from a URL.
 */
public class CustomPictureView extends ImageView
{
    public CustomPictureView(Context context)
    {
        super(context);
    }

    public CustomPictureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomPictureView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
