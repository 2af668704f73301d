package com.dortavex.platform.jiucaigame.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dortavex.platform.jiucaigame.HomeActivity;
import com.dortavex.platform.jiucaigame.R;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;

import org.json.JSONObject;

/**
 * Signs in with a phone number and its SMS code: execute(phone, code). On success the session and
 * the chat credentials are stored, HomeActivity opens and the login screen closes.
 */
public class MyLoginManager extends AsyncTask<String, Void, String> {

    private Context context;
    private CustomProgressDialog customProgressDialog;
    private MyHttpURLConnection myHttpURLConnection;

    public MyLoginManager(Context context) {
        this.context = context;
        customProgressDialog = new CustomProgressDialog(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
    }

    @Override
    protected void onPreExecute() {
        customProgressDialog.openProgressDialog("登录中");
    }

    @Override
    protected String doInBackground(String... params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", params[0]);
            jsonObject.put("code", params[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myHttpURLConnection.postServerReturnString(context.getString(R.string.app_host_aip_url).concat(context.getString(R.string.app_login_url)), jsonObject);
    }

    @Override
    protected void onPostExecute(String result) {
        customProgressDialog.closeProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt("status") == 200) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
                mySharedPreferences.putString("passport", jsonData.getString("passport"));
                mySharedPreferences.putString("session_key", jsonData.getString("session_key"));
                mySharedPreferences.putString("user_id", jsonData.getString("user_id"));
                mySharedPreferences.putString("huanxin_user_id", jsonData.getString("huanxin_user_id"));
                mySharedPreferences.putString("huanxin_password", jsonData.getString("huanxin_password"));
                mySharedPreferences.commit();
                context.startActivity(new Intent(context, HomeActivity.class));
                ((Activity) context).finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new CustomMessageDialog(context).openMessageDialog("登录失败，请检查验证码");
    }
}
