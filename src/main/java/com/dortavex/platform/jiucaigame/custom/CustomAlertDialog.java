/*
 * Shows a one-button alert. The layout is inflated once at construction, and its message view and
 * button are looked up then; the view is attached as the content view when the dialog is first
 * created. Each open call sets the message, binds the confirm button's click listener and shows
 * the dialog, and the default listener cancels it through closeAlertDialog.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.R;

public class CustomAlertDialog extends Dialog
{
    private Context context;
    private View view;
    private TextView tvMessage;
    private Button btnConfirm;

    /**
     * Uses the app's R.style.Dialog theme; the second constructor lets the caller choose the theme
     * instead.
     */
    public CustomAlertDialog(Context context)
    {
        super(context, R.style.Dialog);
        this.context = context;
        this.initView();
    }

    public CustomAlertDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
        this.initView();
    }

    /**
     * The layout is inflated with a null parent, so the root view comes back detached and can go
     * whole to setContentView later. Because the lookups happen here, the open methods can set
     * text and listeners before the dialog has ever been shown.
     */
    private void initView()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(R.layout.custom_alert_dialog, null);

        this.tvMessage = (TextView) this.view.findViewById(R.id.alert_message);
        this.btnConfirm = (Button) this.view.findViewById(R.id.alert_confirm);
    }

    /**
     * Runs on the first show and attaches the view built in initView, after the open call has
     * already filled in the text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(this.view);
    }

    /**
     * The message is parsed as HTML, so tags such as <b> render as styling.
     */
    public void openAlertDialog(String message)
    {
        this.tvMessage.setText(Html.fromHtml(message));

        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeAlertDialog();
            }
        });

        this.show();
    }

    /**
     * The caller's listener replaces the default outright, so a click closes nothing unless that
     * listener calls closeAlertDialog itself.
     */
    public void openAlertDialog(String message, View.OnClickListener confirmClickListener)
    {
        this.tvMessage.setText(Html.fromHtml(message));
        this.btnConfirm.setOnClickListener(confirmClickListener);
        this.show();
    }

    /**
     * setText(int) loads the string resource as is, with no HTML parsing.
     */
    public void openAlertDialog(int messageId)
    {
        this.tvMessage.setText(messageId);

        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeAlertDialog();
            }
        });

        this.show();
    }

    /**
     * cancel() dismisses the dialog and also fires any cancel listener attached to it.
     */
    public void closeAlertDialog()
    {
        this.cancel();
    }
}
