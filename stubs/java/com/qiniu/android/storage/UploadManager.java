// Stand-in for the Qiniu upload SDK: the upload manager. The real one dials Qiniu's own hosts; this
// one POSTs the file's bytes to the upload server on this machine, whose URL is the system property
// qiniu.upload.url (default http://localhost:8700/upload), as
// <url>?token=<token>&key=<key or empty>. The server answers 200 with {"url": ...}, or another
// status with {"error": ...}.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {

    private Handler handler = new Handler(Looper.getMainLooper());

    public void put(final String filePath, final String key, final String token, final UpCompletionHandler upCompletionHandler, UploadOptions uploadOptions) {
        new Thread() {
            public void run() {
                ResponseInfo info;
                JSONObject res = null;
                File file = filePath == null ? null : new File(filePath);
                if (file == null || !file.isFile()) {
                    info = new ResponseInfo(-1, "file not found: " + filePath);
                } else {
                    HttpURLConnection connection = null;
                    try {
                        String url = System.getProperty("qiniu.upload.url", "http://localhost:8700/upload")
                                + "?token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
                                + "&key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8");
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        connection.setFixedLengthStreamingMode((int) file.length());
                        InputStream fileStream = new FileInputStream(file);
                        try {
                            OutputStream out = connection.getOutputStream();
                            copy(fileStream, out);
                            out.close();
                        } finally {
                            fileStream.close();
                        }
                        int status = connection.getResponseCode();
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        String body = "";
                        if (in != null) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            copy(in, bytes);
                            in.close();
                            body = new String(bytes.toByteArray(), "UTF-8");
                        }
                        if (status == 200) {
                            try {
                                res = new JSONObject(body);
                                info = new ResponseInfo(status, null);
                            } catch (JSONException e) {
                                info = new ResponseInfo(status, "not JSON: " + body);
                            }
                        } else {
                            String error = body;
                            try {
                                error = new JSONObject(body).optString("error", body);
                            } catch (JSONException e) {
                                // the body itself is kept as the error
                            }
                            info = new ResponseInfo(status, error);
                        }
                    } catch (IOException e) {
                        info = new ResponseInfo(-1, e.toString());
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                final ResponseInfo finalInfo = info;
                final JSONObject finalRes = res;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        upCompletionHandler.complete(key, finalInfo, finalRes);
                    }
                });
            }
        }.start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
