/*
 * Edits the text line of the MakeHongbaoActivity form through TextActivity, once per round. Blank
 * input comes back empty and hides the line. Padded input comes back trimmed and shows it. A last
 * opening finds the editor prefilled with the saved text.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TextActivityTest extends ServerTestCase {

    @Test
    public void editsTheFormsTextReturnsItTrimmedAndAnEmptyOneHidesTheLine() throws Exception {
        MakeHongbaoActivity form = MakeHongbaoActivityTest.openForm();
        TextView line = form.findViewById(R.id.txtContent);
        assertEquals(View.GONE, line.getVisibility());
        // null marks the last round, which only checks the prefill and returns. It must stay last
        // and follow the padded text, whose trimmed form it expects.
        for (String typed : new String[]{"   ", "  新年好，恭喜发财  ", null}) {
            Intent started = MakeHongbaoActivityTest.open(form, R.id.lytText);
            TextActivity editor = Robolectric.buildActivity(TextActivity.class, new Intent(started)).setup().get();
            EditText field = editor.findViewById(R.id.txtContent);
            if (typed == null) {
                assertEquals("新年好，恭喜发财", field.getText().toString());
                return;
            }
            field.setText(typed);
            editor.findViewById(R.id.btnSave).performClick();
            assertTrue(editor.isFinishing());
            MakeHongbaoActivityTest.returnTo(form, started, editor);
            assertEquals(typed.trim(), line.getText().toString());
            // The three spaces trim to an empty string and leave the line GONE; the padded
            // greeting trims to its inner text and makes the line VISIBLE.
            assertEquals(typed.trim().isEmpty() ? View.GONE : View.VISIBLE, line.getVisibility());
        }
    }
}
