/*
 * Builds a fixed two-child tile in code: a centre-cropped cover image filling the tile, with a
 * play icon centred on top. Every constructor runs the same init after the superclass constructor,
 * so the children exist however the view is created. Callers change only the cover, through
 * setCoverImg.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortavex.platform.jiucaigame.R;

/**
 * Video tile: the cover picture fills the tile and a play mark sits in its centre. Clicks and long
 * clicks are taken by the tile itself.
 */
public class CustomVideoViewLayout extends RelativeLayout
{
    /**
     * Kept so that initCustomVideoViewLayout can create the child ImageViews.
     */
    private Context context;

    private ImageView imgCover;
    private ImageView imgPlay;

    public CustomVideoViewLayout(Context context)
    {
        super(context);
        this.context = context;
        this.initCustomVideoViewLayout();
    }

    public CustomVideoViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.initCustomVideoViewLayout();
    }

    public CustomVideoViewLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.initCustomVideoViewLayout();
    }

    /**
     * Runs once per instance. Calling it again would add a second pair of children.
     */
    private void initCustomVideoViewLayout()
    {
        this.imgCover = new ImageView(context);
        this.imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so it is drawn beneath the play icon.
        this.addView(this.imgCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.imgPlay = new ImageView(context);
        // WRAP_CONTENT below keeps the icon at its own size rather than stretching it.
        this.imgPlay.setImageResource(R.mipmap.icon_video_play_small);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        this.addView(this.imgPlay, layoutParams);
    }

    /**
     * Replaces only the cover bitmap. The play icon stays in place.
     */
    public void setCoverImg(Bitmap bitmap)
    {
        this.imgCover.setImageBitmap(bitmap);
    }
}
