/*
 * Edits the nickname passed in the "nickname" extra and returns the trimmed result to the caller.
 * A text watcher shows or hides the clear button and enables or disables save as the field fills
 * or empties. Saving trims the text and rejects an empty result with a message dialog; otherwise
 * it puts the name into the launching intent and finishes with RESULT_OK. Back finishes without
 * setting a result.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;

public class NicknameActivity extends AppCompatActivity {
    private Context context;
    private Button btnBack;
    private Button btnClearNickname;
    private Button btnSave;

    private EditText txtNickname;

    private CustomMessageDialog customMessageDialog;

    private Intent intent;

    /**
     * Holds the extra at first, which may be null, and later the trimmed text being returned.
     */
    private String Nickname;

    private SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);//通知栏所需颜色
            //设置一个颜色给系统栏
            tintManager.setStatusBarTintEnabled(true);
        }

        //初始化页面控件
        context = this;
        intent = getIntent();
        Nickname = intent.getStringExtra("nickname");
        customMessageDialog = new CustomMessageDialog(context);
        btnBack = (Button) findViewById(R.id.btnBack);
        txtNickname = (EditText) findViewById(R.id.txtNickname);
        btnClearNickname = (Button) findViewById(R.id.btnClearNickName);
        btnSave = (Button) findViewById(R.id.btnSave);

        // Sets the start state from the passed-in name: prefilled with the clear button shown, or
        // empty with the clear button gone.
        if (Nickname != null && !Nickname.isEmpty()) {
            txtNickname.setText(Nickname);
            txtNickname.requestFocus();
            btnClearNickname.setVisibility(View.VISIBLE);
            btnSave.setClickable(true);
        } else {
            btnClearNickname.setVisibility(View.GONE);
            btnSave.setClickable(false);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the untrimmed length, so text of only spaces still enables save; the save
                // handler catches that case.
                if (txtNickname.getText().toString().length() > 0) {
                    btnClearNickname.setVisibility(View.VISIBLE);
                    btnSave.setEnabled(true);
                } else {
                    btnSave.setEnabled(false);
                    btnClearNickname.setVisibility(View.GONE);
                }
            }
        });

        btnClearNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires afterTextChanged, which hides the clear button.
                txtNickname.setText("");
                btnSave.setEnabled(false);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trims surrounding spaces: "  abc  " is saved as "abc".
                Nickname = txtNickname.getText().toString().trim();

                // Text of only spaces trims to empty, so the prompt shows and the screen stays
                // open.
                if (Nickname == null || Nickname.isEmpty()) {
                    customMessageDialog.openMessageDialog("请输入昵称");
                } else {
                    // The launching intent is reused as the result intent, with "nickname"
                    // replaced by the new value.
                    intent.putExtra("nickname", Nickname);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }
}
