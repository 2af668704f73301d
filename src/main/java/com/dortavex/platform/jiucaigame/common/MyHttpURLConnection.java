package com.dortavex.platform.jiucaigame.common;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON over HTTP to the app's servers. Each call sends the signed-in user's passport and
 * session_key, and returns the body text, or null on any failure.
 */
public class MyHttpURLConnection {

    private MySharedPreferences mySharedPreferences;

    public MyHttpURLConnection(Context context) {
        mySharedPreferences = new MySharedPreferences(context);
    }

    public String getServerReturnString(String url, String data) {
        if (data != null) {
            url = url.concat("?").concat(data);
        }
        return request("GET", url, null, null);
    }

    public String postServerReturnString(String url, JSONObject body) {
        return request("POST", url, body, null);
    }

    public String postServerReturnString(String url, JSONObject body, String token) {
        return request("POST", url, body, token);
    }

    private String request(String method, String url, JSONObject body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Passport", mySharedPreferences.getString("passport", ""));
            connection.setRequestProperty("Session-Key", mySharedPreferences.getString("session_key", ""));
            if (token != null) {
                connection.setRequestProperty("Authorization", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.toString().getBytes("UTF-8"));
                outputStream.close();
            }
            InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            inputStream.close();
            return byteArrayOutputStream.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
