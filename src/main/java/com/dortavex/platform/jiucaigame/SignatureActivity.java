/*
 * Edits a single summary passed in the summary extra and sends it back. Save writes the trimmed
 * text into the launching intent under summary and finishes with RESULT_OK. Back finishes without
 * setting a result. A clear button shows only while the field has text.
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

public class SignatureActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnSave;
    private EditText txtSummary;
    private Button btnClearSummary;

    private String Summary;
    private Context context;

    private Intent intent;
    private SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // 设置状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(SignatureActivity.this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = SignatureActivity.this;
        intent = getIntent();
        // Null when the caller sends no extra; the check below treats null and empty alike and
        // then hides the clear button.
        Summary = intent.getStringExtra("summary");

        btnBack = (Button) findViewById(R.id.btnBack);
        txtSummary = (EditText) findViewById(R.id.txtSummary);
        btnClearSummary = (Button) findViewById(R.id.btnClearSummary);
        btnSave = (Button) findViewById(R.id.btnSave);

        if (Summary != null && !Summary.isEmpty()) {
            txtSummary.setText(Summary);
            // Focus goes to the field only when there is existing text to edit.
            txtSummary.requestFocus();
            btnClearSummary.setVisibility(View.VISIBLE);
        }
        else {
            btnClearSummary.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        txtSummary.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setText calls, so the clear button always
                // follows whether the field is empty.
                if(txtSummary.getText().toString().length() > 0) {
                    btnClearSummary.setVisibility(View.VISIBLE);
                }
                else {
                    btnClearSummary.setVisibility(View.GONE);
                }
            }
        });
        btnClearSummary.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Emptying the field fires the watcher, which hides this button.
                txtSummary.setText("");
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Trimmed, so a summary of only spaces comes back as an empty string.
                Summary = txtSummary.getText().toString().trim();
                // Reusing the launching intent returns any other extras the caller sent, next to
                // the new summary.
                intent.putExtra("summary", Summary);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
