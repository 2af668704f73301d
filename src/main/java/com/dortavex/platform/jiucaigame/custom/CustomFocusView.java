/*
 * Focus indicator. onFocusing shows the view with its focusing image, plays the loaded animation
 * and schedules a hide after 3.5 seconds. onFocusSuccess and onFocusFailed swap in their own image
 * and replace that hide with one after 1 second. A single Handler holds the pending hide, and
 * every call clears it first, so only the latest delay applies.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dortavex.platform.jiucaigame.R;

public class CustomFocusView extends ImageView
{
    private Animation animation;
    private Handler handler;

    public CustomFocusView(Context context)
    {
        super(context);
        initCustomFocusView();
    }

    public CustomFocusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initCustomFocusView();
    }

    public CustomFocusView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initCustomFocusView();
    }

    /**
     * Handler() binds to the looper of the thread running the constructor, so the delayed hides
     * run on that same thread.
     */
    private void initCustomFocusView() {
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_focus_view);
        handler = new Handler();
    }

    public void onFocusing(Point point) {
        // Drops a hide still pending from an earlier focus, so it cannot cut this one short.
        handler.removeCallbacksAndMessages(null);
        setVisibility(View.VISIBLE);
        setImageResource(R.mipmap.icon_focus_focusing);
        startAnimation(animation);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, 3500);
    }

    /**
     * Clearing the 3.5-second hide from onFocusing means the success image stays for 1 second from
     * now, not for whatever was left of the earlier delay.
     */
    public void onFocusSuccess() {
        setImageResource(R.mipmap.icon_focus_success);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Same timing as success: the failed image shows for 1 second, then the view is hidden.
     */
    public void onFocusFailed() {
        setImageResource(R.mipmap.icon_focus_failed);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, 1000);
    }
}
