/*
 * Runs in three AsyncTask steps. onPreExecute, on the UI thread, shows the loading panel and hides
 * any earlier error. doInBackground fetches and decodes the URL off the main thread.
 * onPostExecute, back on the UI thread, hides the loading panel and shows either the picture or
 * the error panel. Any failure reaches the UI only as a null bitmap.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture of CustomPicturePager and shows it in its page. The loading panel is
 * hidden when the download ends; the error panel is shown when it fails.
 */
public class GetImageAsyncTask extends AsyncTask<String, Void, Bitmap>
{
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
        try {
            // Only the first parameter is read, as the URL. An empty argument list throws, which
            // the catch below turns into null.
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream inputStream = httpURLConnection.getInputStream();
            // decodeStream yields null for data that is not a decodable image. That null reaches
            // onPostExecute and shows the error panel just as a network failure would.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            httpURLConnection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // Hidden on both outcomes, so the loading panel never stays up after the task ends.
        this.lytLoading.setVisibility(View.GONE);
        if (bitmap != null) {
            this.customPictureView.setImageBitmap(bitmap);
        } else {
            this.lytLoadError.setVisibility(View.VISIBLE);
        }
    }
}
