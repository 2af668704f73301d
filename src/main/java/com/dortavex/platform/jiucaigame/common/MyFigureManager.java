package com.dortavex.platform.jiucaigame.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dortavex.platform.jiucaigame.custom.CustomRoundImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an avatar URL into the round image. With keepFile it also saves the picture as the
 * local figure.jpg and stores that path under "figure".
 */
public class MyFigureManager extends AsyncTask<String, Void, Bitmap> {

    private Context context;
    private CustomRoundImageView imgFigure;
    private boolean keepFile;

    public MyFigureManager(Context context, CustomRoundImageView imgFigure, boolean keepFile) {
        this.context = context;
        this.imgFigure = imgFigure;
        this.keepFile = keepFile;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();
            if (bitmap != null && keepFile) {
                File file = new File(context.getFilesDir(), "figure.jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();
                MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
                mySharedPreferences.putString("figure", file.getPath());
                mySharedPreferences.commit();
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imgFigure.setImageBitmap(bitmap);
        }
    }
}
