/*
 * Wraps any layout resource in a dialog with the app's Dialog theme. The layout is inflated in the
 * constructor and attached on first creation; open and close just show and cancel the dialog.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dortavex.platform.jiucaigame.R;

public class CustomDialog extends Dialog
{
    private Context context;
    private View view;

    public CustomDialog(Context context, int layoutId)
    {
        super(context, R.style.Dialog);
        this.context = context;
        this.initView(layoutId);
    }

    /**
     * With a null parent the layout's root comes back detached and ready for setContentView in
     * onCreate.
     */
    private void initView(int layoutId)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(layoutId, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(this.view);
    }

    public void openDialog()
    {
        this.show();
    }

    public void closeDialog()
    {
        this.cancel();
    }
}
