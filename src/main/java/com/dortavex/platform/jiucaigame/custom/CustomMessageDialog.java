/*
 * Toast with a custom layout. The message view is inflated once in the constructor; every open
 * method sets the text, picks a duration, installs the view and shows the toast. Variants add a
 * centered placement with larger padding and text, and a long or short duration chosen by enum or
 * by string. Gravity, padding and text size stay on the instance, so a centered call carries over
 * to later calls on the same object.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavex.platform.jiucaigame.R;

public class CustomMessageDialog extends Toast
{
    private Context context;
    private View view;
    private TextView tvMessage;

    /**
     * Used by openMessageDialog(String, Duration): LONG maps to Toast.LENGTH_LONG and SHORT to
     * LENGTH_SHORT.
     */
    public enum Duration {
        LONG,
        SHORT
    }

    public CustomMessageDialog(Context context)
    {
        super(context);
        this.context = context;
        this.initView();
    }

    private void initView()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(R.layout.custom_message_dialog, null);

        this.tvMessage = (TextView) this.view.findViewById(R.id.toast_message);
    }

    public void openMessageDialog(String message)
    {
        this.tvMessage.setText(Html.fromHtml(message));
        this.setDuration(Toast.LENGTH_SHORT);
        this.setView(this.view);
        this.show();
    }

    /**
     * The position is matched against "center" in lower case. Any other value leaves gravity,
     * padding and text size as they were.
     */
    public void openMessageDialog(String message, String position)
    {
        if(position.toLowerCase().equals("center")){
            this.setGravity(Gravity.CENTER, 0, 0);
            // Padding is given in pixels and text size in sp, both as fixed values.
            this.tvMessage.setPadding(100,100,100,100);
            this.tvMessage.setTextSize(18);
        }

        this.tvMessage.setText(Html.fromHtml(message));
        this.setDuration(Toast.LENGTH_SHORT);
        this.setView(this.view);
        this.show();
    }

    public void openMessageDialog(String message, CustomMessageDialog.Duration duration)
    {
        this.tvMessage.setText(Html.fromHtml(message));

        if (duration.equals(Duration.LONG)) {
            this.setDuration(Toast.LENGTH_LONG);
        } else {
            this.setDuration(Toast.LENGTH_SHORT);
        }

        this.setView(this.view);
        this.show();
    }

    /**
     * Both strings are compared in lower case, so "LONG" or "Long" give the long duration; any
     * other duration string gives the short one.
     */
    public void openMessageDialog(String message, String duration, String position)
    {
        if(position.toLowerCase().equals("center")){
            this.setGravity(Gravity.CENTER, 0, 0);
            this.tvMessage.setPadding(100,100,100,100);
            this.tvMessage.setTextSize(18);
        }

        this.tvMessage.setText(Html.fromHtml(message));

        if (duration.toLowerCase().equals("long")) {
            this.setDuration(Toast.LENGTH_LONG);
        } else {
            this.setDuration(Toast.LENGTH_SHORT);
        }

        this.setView(this.view);
        this.show();
    }

    /**
     * Takes a string resource id and shows it as is, with no HTML parsing, always for the short
     * duration.
     */
    public void openProgressDialog(int messageId)
    {
        this.tvMessage.setText(messageId);
        this.setDuration(Toast.LENGTH_SHORT);
        this.setView(this.view);
        this.show();
    }
}
