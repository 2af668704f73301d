/*
 * Two-button confirm dialog, built like the alert dialog. The layout, message view and the confirm
 * and cancel buttons are set up once in the constructor, and the view is attached in onCreate.
 * Each open call sets the message, binds both buttons and shows the dialog. In the message-only
 * variants both buttons just cancel the dialog, so only the listener variant can act on which one
 * was pressed.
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

public class CustomConfirmDialog extends Dialog
{
    private Context context;
    private View view;
    private TextView tvMessage;
    private Button btnConfirm;
    private Button btnCancel;

    public CustomConfirmDialog(Context context)
    {
        super(context, R.style.Dialog);
        this.context = context;
        this.initView();
    }

    public CustomConfirmDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
        this.initView();
    }

    /**
     * Looking the views up here, before any show, lets the open methods set text and listeners on
     * their very first call.
     */
    private void initView()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(R.layout.custom_confirm_dialog, null);

        this.tvMessage = (TextView) this.view.findViewById(R.id.confirm_message);
        this.btnConfirm = (Button) this.view.findViewById(R.id.button_confirm);
        this.btnCancel = (Button) this.view.findViewById(R.id.button_cancel);
    }

    /**
     * Runs on the first show and attaches the view inflated in initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(this.view);
    }

    /**
     * The message is parsed as HTML, and both buttons get listeners that only close the dialog.
     */
    public void openConfirmDialog(String message)
    {
        this.tvMessage.setText(Html.fromHtml(message));

        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeConfirmDialog();
            }
        });

        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeConfirmDialog();
            }
        });

        this.show();
    }

    /**
     * Both listeners replace the defaults outright, so neither click closes the dialog unless its
     * listener calls closeConfirmDialog.
     */
    public void openConfirmDialog(String message, View.OnClickListener confirmClickListener, View.OnClickListener cancelClickListener)
    {
        this.tvMessage.setText(Html.fromHtml(message));
        this.btnConfirm.setOnClickListener(confirmClickListener);
        this.btnCancel.setOnClickListener(cancelClickListener);
        this.show();
    }

    /**
     * Resource variant: the string is set as is, with no HTML parsing.
     */
    public void openConfirmDialog(int messageId)
    {
        this.tvMessage.setText(messageId);

        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeConfirmDialog();
            }
        });

        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeConfirmDialog();
            }
        });

        this.show();
    }

    /**
     * cancel() dismisses the dialog and fires any cancel listener attached to it.
     */
    public void closeConfirmDialog()
    {
        this.cancel();
    }
}
