/*
 * Checks that CropActivity, started with a file path in the "photo" extra, shows that picture. A
 * 120 by 80 image is written to a file, its path is passed in, and the bitmap behind imgPhoto must
 * keep both sizes.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class CropActivityTest extends ServerTestCase {

    @Test
    public void showsThePhotoAtTheGivenPath() throws Exception {
        File file = file("shot.jpg", 120, 80);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("photo", file.getPath());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();

        // The bitmap is read back through the ImageView's BitmapDrawable, so the check sees what
        // is actually on screen.
        Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }
}
