/*
 * Lets the user view and edit a profile made of avatar, nickname, sex and summary, keeping each
 * edited value in shared preferences and sending the changed fields to the server when the screen
 * is left. onCreate loads the values from preferences. Tapping a row opens another activity or the
 * sex dialog, and the results arrive in onActivityResult, which updates the view, the stored value
 * and a per-field change flag. A picked photo is cropped square, written to internal storage and
 * uploaded in the background by saveMyFigure, whose completion supplies the avatar URL. Leaving by
 * the back button or back key runs saveMyProfile, which posts only the flagged fields on a worker
 * thread and then finishes the activity.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomDialog;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private SystemBarTintManager tintManager;
    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    private Button btnBack;
    private ImageView imgFigure;
    private TextView txtNickname, txtSex, txtSummary;
    private LinearLayout lytFigure, lytNickname, lytSex, lytSignature;
    private CustomDialog customDialog;
    /**
     * Current values, mirrored in shared preferences under figure, nickname, sex and summary.
     * Figure holds a local file path, not a URL.
     */
    private String Figure, Nickname, Sex, Summary;
    /**
     * Avatar URL returned by the upload service. It stays null until an upload started in this
     * activity succeeds, so saveMyProfile can only send it after that.
     */
    private String Figure_Http;
    /**
     * Change flags are set only by user edits and decide which fields go into the update request.
     * Nothing here clears them, so a later save resends every field changed since the activity
     * opened.
     */
    private boolean Figure_isChange = false;
    private boolean Nickname_isChange = false;
    private boolean Sex_isChange = false;
    private boolean Summary_isChange = false;
    /**
     * Set when a save thread starts. The upload callback reads it to learn that a save already ran
     * and must be repeated with the avatar.
     */
    private boolean Profile_isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Translucent system bars exist from API 19 on. The tint manager then paints the status
        // bar with the header colour, so that colour shows behind the now translucent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = this;
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        customDialog = new CustomDialog(context, R.layout.custom_profile_sex);

        // Defaults apply when nothing is stored yet. An empty path skips the avatar, and sex falls
        // back to "女", which saveMyProfile maps to code 2.
        Figure = mySharedPreferences.getString("figure", "");
        Nickname = mySharedPreferences.getString("nickname", "未填写");
        Sex = mySharedPreferences.getString("sex", "女");
        Summary = mySharedPreferences.getString("summary", "");

        lytFigure = (LinearLayout) findViewById(R.id.lytFigure);
        lytNickname = (LinearLayout) findViewById(R.id.lytNickname);
        lytSex = (LinearLayout) findViewById(R.id.lytSex);
        lytSignature = (LinearLayout) findViewById(R.id.lytSignature);
        btnBack = (Button) findViewById(R.id.btnBack);
        imgFigure = (ImageView) findViewById(R.id.imgFigure);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        txtSex = (TextView) findViewById(R.id.txtSex);
        txtSummary = (TextView) findViewById(R.id.txtSummary);

        txtNickname.setText(Nickname);
        txtSex.setText(Sex);
        // The avatar is shown only when the stored path is non-empty, the file still exists and it
        // decodes to a bitmap. Otherwise the ImageView keeps whatever the layout gave it.
        if (Figure != null && !Figure.isEmpty()) {
            File fileFigure = new File(Figure);
            if (fileFigure.exists()) {
                Bitmap bmpFigure = BitmapFactory.decodeFile(Figure);
                if (bmpFigure != null) {
                    imgFigure.setImageBitmap(bmpFigure);
                }
            }
        }
        if (Summary != null && !Summary.isEmpty()) {
            txtSummary.setText(Summary);
        }

        // The back button and the back key both end in saveMyProfile, which finishes the activity
        // itself.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMyProfile();
            }
        });

        lytFigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoActivity.class);
                // Request codes are 100 for the photo pick, 200 for the nickname, 300 for the
                // summary and 400 for the crop. onActivityResult dispatches on them.
                startActivityForResult(intent, 100);
            }
        });

        lytNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, NicknameActivity.class);
                // Passes the nickname as shown, trimmed, so the editor opens with the current
                // value, which may be the default placeholder.
                intent.putExtra("nickname", txtNickname.getText().toString().trim());
                startActivityForResult(intent, 200);
            }
        });

        lytSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's views are looked up and their listeners set on every open. Setting
                // a click listener replaces the previous one, so repeated opens do not stack
                // handlers.
                customDialog.openDialog();
                LinearLayout lytMale = (LinearLayout) customDialog.findViewById(R.id.lytMale);
                LinearLayout lytFemale = (LinearLayout) customDialog.findViewById(R.id.lytFemale);
                LinearLayout lytClose = (LinearLayout) customDialog.findViewById(R.id.lytClose);
                lytMale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is stored and flagged at once, so it survives even when the
                        // later save cannot reach the server. The dialog then closes.
                        Sex = "男";
                        Sex_isChange = true;
                        mySharedPreferences.putString("sex", Sex);
                        mySharedPreferences.commit();
                        txtSex.setText(Sex);
                        customDialog.closeDialog();
                    }
                });
                lytFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sex = "女";
                        Sex_isChange = true;
                        mySharedPreferences.putString("sex", Sex);
                        mySharedPreferences.commit();
                        txtSex.setText(Sex);
                        customDialog.closeDialog();
                    }
                });
                lytClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing leaves Sex and its flag untouched.
                        customDialog.closeDialog();
                    }
                });
            }
        });

        lytSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, SignatureActivity.class);
                // Sends an empty string rather than null, so the editor always receives a summary
                // extra.
                if (Summary != null && !Summary.isEmpty()) {
                    intent.putExtra("summary", Summary);
                } else {
                    intent.putExtra("summary", "");
                }
                startActivityForResult(intent, 300);
            }
        });
    }

    /**
     * Finishes the activity on every path. When something changed, it first sets RESULT_OK with
     * the launching intent so the caller can see an edit happened. If the network is up, it posts
     * the flagged fields on a new thread and finishes from there. Offline, the edits remain only
     * in shared preferences. Example: after only a sex change to "男", the body is {"sex":1}.
     */
    private void saveMyProfile() {
        if (Figure_isChange || Nickname_isChange || Sex_isChange || Summary_isChange) {
            setResult(RESULT_OK, getIntent());
            if (myDevice.isNetworkConnected()) {
                Profile_isSaving = true;
                new Thread() {
                    public void run() {
                        JSONObject postJSONObject_Data = new JSONObject();
                        try {
                            if (Nickname_isChange) {
                                postJSONObject_Data.put("nickname", Nickname);
                            }
                            if (Sex_isChange) {
                                // The server receives sex as a number: 2 for "女" and 1 for any
                                // other value, including "男".
                                if (Sex.equals("女")) {
                                    postJSONObject_Data.put("sex", 2);
                                } else {
                                    postJSONObject_Data.put("sex", 1);
                                }
                            }
                            if (Summary_isChange) {
                                postJSONObject_Data.put("summary", Summary);
                            }
                            // The avatar URL is sent only if the upload started by saveMyFigure
                            // has already finished and set Figure_Http. Otherwise the field is
                            // left out, and the upload's callback saves the profile again.
                            if (Figure_isChange && Figure_Http != null && !Figure_Http.isEmpty()) {
                                postJSONObject_Data.put("avatar", Figure_Http);
                            }
                        } catch (JSONException e) {
                            // A failed put leaves the object holding whatever fields were added
                            // before it.
                            e.printStackTrace();
                        }

                        String JSONData = null;
                        // No request is made when the body ended up empty, for example when only
                        // the avatar changed and its upload has not finished. In that case the
                        // thread just finishes.
                        if (postJSONObject_Data.length() > 0) {
                            JSONData = myHttpURLConnection.postServerReturnString(
                                    getString(R.string.app_host_aip_url).concat(getString(R.string.app_profile_update_url)), postJSONObject_Data);
                        }
                        if (JSONData != null && !JSONData.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(JSONData);
                                // The status is read only as a check that the reply parses. Parse
                                // errors are only logged, and finally closes the screen whether or
                                // not the reply was usable.
                                jsonObject.getInt("status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    }
                }.start();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Runs only with a non-empty local path and a connection. A worker thread fetches an upload
     * token from the server, then hands the file to the Qiniu UploadManager, and the completion
     * handler stores the returned url in Figure_Http. Any failure along the way is only logged and
     * leaves Figure_Http null, so saves leave the avatar out.
     */
    private void saveMyFigure() {
        if (Figure != null && !Figure.isEmpty() && myDevice.isNetworkConnected()) {
            new Thread() {
                public void run() {
                    String JSONData = myHttpURLConnection.getServerReturnString(
                            getString(R.string.app_host_aip_url).concat(getString(R.string.app_host_upload_url)), null);
                    if (JSONData != null && !JSONData.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(JSONData);
                            int status = jsonObject.getInt("status");
                            // The reply carries its own status field, compared with 200 through
                            // HTTP_OK. Any other value skips the upload.
                            if (status == HttpURLConnection.HTTP_OK) {
                                JSONObject jsonObject_data = jsonObject.getJSONObject("data");
                                String uptoken = jsonObject_data.getString("uptoken");
                                if (uptoken != null && !uptoken.isEmpty()) {
                                    UploadManager uploadManager = new UploadManager();
                                    // Uploads the file at the stored local path, passing null for
                                    // the key and for the upload options.
                                    uploadManager.put(Figure, null, uptoken, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject res) {
                                            // A failed upload is ignored, and the avatar URL stays
                                            // unset.
                                            if (info.isOK()) {
                                                try {
                                                    Figure_Http = res.getString("url");
                                                    // A save that ran before the upload ended left
                                                    // the avatar out.
                                                    if (Profile_isSaving) {
                                                        saveMyProfile();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are ignored for every request code, so nothing changes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // The picker's URI is handed to the system crop action. Without a URI nothing
                // happens.
                Uri uri = intent.getData();
                if (uri != null) {
                    intent = new Intent();
                    intent.setAction("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    //设置宽高比例
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    //设置裁剪图片宽高
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("scale", true);
                    //设置是否返回数据
                    intent.putExtra("return-data", true);
                    //设置输出格式
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("noFaceDetection", true);
                    startActivityForResult(intent, 400);
                }
            }

            if (requestCode == 200) {
                // Only a non-empty nickname is stored, flagged and shown.
                Nickname = intent.getStringExtra("nickname");
                if (Nickname != null && !Nickname.isEmpty()) {
                    mySharedPreferences.putString("nickname", Nickname);
                    mySharedPreferences.commit();
                    Nickname_isChange = true;
                    txtNickname.setText(Nickname);
                }
            }

            if (requestCode == 300) {
                // An empty summary is neither stored nor flagged, so the summary cannot be blanked
                // through this path.
                Summary = intent.getStringExtra("summary");
                if (Summary != null && !Summary.isEmpty()) {
                    mySharedPreferences.putString("summary", Summary);
                    mySharedPreferences.commit();
                    Summary_isChange = true;
                    txtSummary.setText(Summary);
                }
            }

            if (requestCode == 400) {
                Bitmap bmFigure = intent.getParcelableExtra("data");
                if (bmFigure != null) {
                    imgFigure.setImageBitmap(bmFigure);
                    // The crop goes to one fixed file in internal storage, written as JPEG at
                    // quality 100 after deleting any earlier copy.
                    File fileFigure = new File(getFilesDir(), "figure.jpg");
                    if (fileFigure.exists()) {
                        fileFigure.delete();
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(fileFigure);
                        bmFigure.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();

                        // The path, flag and stored value change only after the write succeeds. On
                        // an I/O error the view shows the new bitmap, but nothing is saved or
                        // uploaded.
                        Figure = fileFigure.getAbsolutePath();
                        Figure_isChange = true;
                        mySharedPreferences.putString("figure", Figure);
                        mySharedPreferences.commit();
                        // The upload starts right away, so the URL may be ready by the time the
                        // user leaves.
                        saveMyFigure();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs the same save as the back button, and the event is still passed to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveMyProfile();
        }
        return super.onKeyDown(keyCode, event);
    }

}
