package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dortavex.platform.jiucaigame.common.MyDevice;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the system camera (request 200) or picks one from the gallery (request 100),
 * and returns RESULT_OK with a file Uri of the app's own copy of the image as the data Uri.
 */
public class PhotoActivity extends AppCompatActivity {

    private Intent intent;
    private Uri uri;

    private Button btnBack;
    private Button btnCamera;
    private Button btnGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        intent = getIntent();

        btnBack = (Button) findViewById(R.id.btnBack);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnGallery = (Button) findViewById(R.id.btnGallery);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_" + System.currentTimeMillis() + ".jpg");
                uri = Uri.fromFile(file);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(PhotoActivity.this, getPackageName() + ".fileprovider", file));
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(cameraIntent, 200);
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // The picked picture is copied into a new file of the app's own, as the camera's
                // shot is, since the forms delete the files they are given.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_" + System.currentTimeMillis() + ".jpg");
                try {
                    MyDevice.saveStream(getContentResolver().openInputStream(data.getData()), file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                intent.setData(Uri.fromFile(file));
                setResult(RESULT_OK, intent);
                finish();
            }
            if (requestCode == 200) {
                intent.setData(uri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
