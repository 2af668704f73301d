package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TextActivityTest extends ServerTestCase {

    private MakeHongbaoActivity form;
    private Intent started;

    private TextActivity openText() {
        form.findViewById(R.id.lytText).performClick();
        started = shadowOf(form).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TextActivity.class, started).setup().get();
    }

    private void save(String text) {
        TextActivity editor = openText();
        ((EditText) editor.findViewById(R.id.txtContent)).setText(text);
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(editor.isFinishing());
        MakeHongbaoActivityTest.returnTo(form, started, editor);
    }

    @Test
    public void editsTheFormsTextAndReturnsItTrimmed() throws Exception {
        form = MakeHongbaoActivityTest.openForm();
        save("  新年好，恭喜发财  ");
        TextView line = form.findViewById(R.id.txtContent);
        assertEquals("新年好，恭喜发财", line.getText().toString());
        assertEquals(View.VISIBLE, line.getVisibility());

        TextActivity editor = openText();
        assertEquals("新年好，恭喜发财", ((EditText) editor.findViewById(R.id.txtContent)).getText().toString());
    }

    @Test
    public void anEmptyTextHidesTheLineAndBackLeavesItAsItWas() throws Exception {
        form = MakeHongbaoActivityTest.openForm();
        TextView line = form.findViewById(R.id.txtContent);
        assertEquals(View.GONE, line.getVisibility());
        save("   ");
        assertEquals(View.GONE, line.getVisibility());

        save("恭喜");
        TextActivity editor = openText();
        ((EditText) editor.findViewById(R.id.txtContent)).setText("别的");
        editor.findViewById(R.id.btnBack).performClick();
        assertTrue(editor.isFinishing());
        MakeHongbaoActivityTest.returnTo(form, started, editor);
        assertEquals("恭喜", line.getText().toString());
        assertEquals(View.VISIBLE, line.getVisibility());
    }
}
