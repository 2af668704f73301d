package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

public class CropActivityTest extends ServerTestCase {

    @Test
    public void showsThePhotoAtTheGivenPath() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("photo", file.getPath());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }
}
