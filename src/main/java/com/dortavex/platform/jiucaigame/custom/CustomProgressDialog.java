/*
 * Busy-indicator dialog, using the ProgressDialog style by default. The layout and its message
 * view are set up in the constructor and attached on first creation. The open methods set the text
 * and show the dialog, and closeProgressDialog cancels it. No buttons are bound, so the caller has
 * to close the dialog.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.R;

public class CustomProgressDialog extends Dialog
{
    private Context context;
    private View view;
    private TextView tvMessage;

    public CustomProgressDialog(Context context)
    {
        super(context, R.style.ProgressDialog);
        this.context = context;
        this.initView();
    }

    public CustomProgressDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
        this.initView();
    }

    /**
     * Inflated before any show, so openProgressDialog can set the text on its first call.
     */
    private void initView()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(R.layout.custom_progress_dialog, null);

        this.tvMessage = (TextView) this.view.findViewById(R.id.progress_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(this.view);
    }

    /**
     * The text is parsed as HTML; the resource-id variant below sets its string as is.
     */
    public void openProgressDialog(String message)
    {
        this.tvMessage.setText(Html.fromHtml(message));
        this.show();
    }

    public void openProgressDialog(int messageId)
    {
        this.tvMessage.setText(messageId);
        this.show();
    }

    /**
     * cancel() also fires any cancel listener attached to the dialog.
     */
    public void closeProgressDialog()
    {
        this.cancel();
    }
}
