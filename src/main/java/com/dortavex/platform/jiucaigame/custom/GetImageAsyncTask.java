package com.dortavex.platform.jiucaigame.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture of CustomPicturePager and shows it in its page. The loading panel is
 * hidden when the download ends; the error panel is shown when it fails.
 */
public class GetImageAsyncTask extends AsyncTask<String, Void, Bitmap>
{
    // Larger pictures are decoded at a reduced size, so a full-screen page never holds a bitmap
    // bigger than this on either side.
    private static final int MAX_SIDE = 2048;

    private CustomPictureView customPictureView;
    private LinearLayout lytLoadError;
    private LinearLayout lytLoading;

    public GetImageAsyncTask(CustomPictureView customPictureView, LinearLayout lytLoadError, LinearLayout lytLoading)
    {
        this.customPictureView = customPictureView;
        this.lytLoadError = lytLoadError;
        this.lytLoading = lytLoading;
    }

    @Override
    protected void onPreExecute()
    {
        this.lytLoadError.setVisibility(View.GONE);
        this.lytLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(params[0]).openConnection();
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.setRequestMethod("GET");
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            byte[] data = byteArrayOutputStream.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        this.lytLoading.setVisibility(View.GONE);
        if (bitmap != null) {
            this.customPictureView.setImageBitmap(bitmap);
        } else {
            this.lytLoadError.setVisibility(View.VISIBLE);
        }
    }
}
