/*
 * Shows in imgPhoto the image whose file path arrives in the "photo" extra. A missing or empty
 * path, an absent file or a file that does not decode leaves the image view blank.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.File;

public class CropActivity extends AppCompatActivity {
    private Intent intent;
    private String photo;

    private ImageView imgPhoto;
    private ImageView imgMask;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        intent = getIntent();
        photo = intent.getStringExtra("photo");

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        imgMask = (ImageView) findViewById(R.id.imgMask);

        if (photo == null || photo.isEmpty()) {
            return;
        }

        File file = new File(photo);
        if (!file.exists()) {
            return ;
        }

        // Decodes at full size; decodeFile returns null for data it cannot read.
        Bitmap bitmap = BitmapFactory.decodeFile(photo);
        if (bitmap != null) {
            imgPhoto.setImageBitmap(bitmap);
        }
    }


}
