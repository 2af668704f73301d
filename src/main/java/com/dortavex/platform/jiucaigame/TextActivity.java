/*
 * Edits free text passed in the content extra. Save hides the keyboard and returns the trimmed
 * text under content in the launching intent with RESULT_OK. Back hides the keyboard and finishes
 * without setting a result.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class TextActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnSave;
    private EditText txtContent;

    private String content;

    private Intent intent;
    private SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        // 设置状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(TextActivity.this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        intent = getIntent();
        btnBack = (Button) findViewById(R.id.btnBack);
        btnSave = (Button) findViewById(R.id.btnSave);
        txtContent = (EditText) findViewById(R.id.txtContent);
        // A missing extra gives null, which setText shows as an empty field.
        content = intent.getStringExtra("content");
        txtContent.setText(content);

        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Hiding first keeps the keyboard from staying open after this screen closes.
                closeSoftInput();
                finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeSoftInput();
                // Trimmed, so leading and trailing spaces and newlines are dropped from the
                // returned text.
                content = txtContent.getText().toString().trim();
                intent.putExtra("content", content);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Hides the keyboard attached to txtContent's window; HIDE_NOT_ALWAYS leaves it open if it was
     * forced open.
     */
    private void closeSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(txtContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
