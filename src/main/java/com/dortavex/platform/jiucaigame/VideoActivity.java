/*
 * Hosts a camera view for recording a video and returning it to the caller. A press of btnCamera
 * starts a recording through CustomCameraView, and its RecordingCallback drives the screen.
 * start() hides the header, video and capture buttons, notes recordStartTime and begins the timer.
 * stop() restores the controls, puts the video path, image path and elapsed whole seconds on the
 * launching intent, returns RESULT_OK and finishes. While recording, a Handler reposts
 * recordRunnable to refresh the mm:ss timer. btnFlash cycles the flash mode, and the camera is
 * closed on the back button, the back key and onDestroy.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.custom.CustomCameraView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VideoActivity extends AppCompatActivity {
    /**
     * The launching intent, reused as the result: the caller gets back its own extras plus
     * video_path, img_path and video_duration, or a new data uri in onActivityResult.
     */
    private Intent intent;
    /**
     * Returned as the result data uri when request 200 comes back OK.
     */
    private Uri uri;
    private Handler handler;
    /**
     * Uptime in milliseconds taken in start(); both the timer text and the duration in stop() are
     * measured from it.
     */
    private long recordStartTime;
    private CustomCameraView customCameraView;
    private SimpleDateFormat simpleDateFormat;

    private LinearLayout lytRecording;
    private TextView txtTimer;
    private LinearLayout lytHeader;
    private Button btnBack;
    private Button btnChange;
    private Button btnFlash;
    private Button btnVideo;
    private Button btnCamera;
    private Button btnCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        intent = getIntent();
        handler = new Handler();
        // Formats elapsed milliseconds as minutes and seconds. For example, 75,000 ms shows as
        // "01:15". The minute field wraps after 59:59. The zone adds no offset to the elapsed time.
        simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        customCameraView = (CustomCameraView) findViewById(R.id.customCameraView);
        lytHeader = (LinearLayout) findViewById(R.id.lytHeader);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnChange = (Button) findViewById(R.id.btnChange);
        btnFlash = (Button) findViewById(R.id.btnFlash);
        btnVideo = (Button) findViewById(R.id.btnVideo);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnCapture = (Button) findViewById(R.id.btnCapture);
        lytRecording = (LinearLayout) findViewById(R.id.lytRecording);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        lytRecording.setVisibility(View.GONE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customCameraView.closeCamera();
                finish();
            }
        });
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customCameraView.changeCamera();
            }
        });
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles ON → OFF → AUTO → TORCH → ON, and each branch sets the icon for the new
                // mode; if the current mode is none of these four, the click changes nothing.
                if (customCameraView.getFlashMode() == CustomCameraView.FlashMode.ON) {
                    customCameraView.setFlashMode(CustomCameraView.FlashMode.OFF);
                    btnFlash.setBackgroundResource(R.drawable.icon_camera_flash_off);
                }
                else if (customCameraView.getFlashMode() == CustomCameraView.FlashMode.OFF) {
                    customCameraView.setFlashMode(CustomCameraView.FlashMode.AUTO);
                    btnFlash.setBackgroundResource(R.drawable.icon_camera_flash_auto);
                }
                else if (customCameraView.getFlashMode() == CustomCameraView.FlashMode.AUTO) {
                    customCameraView.setFlashMode(CustomCameraView.FlashMode.TORCH);
                    btnFlash.setBackgroundResource(R.drawable.icon_camera_flash_torch);
                }
                else if (customCameraView.getFlashMode() == CustomCameraView.FlashMode.TORCH) {
                    customCameraView.setFlashMode(CustomCameraView.FlashMode.ON);
                    btnFlash.setBackgroundResource(R.drawable.icon_camera_flash_on);
                }
            }
        });
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments 10 * 1000 * 1000 and 60 * 1000 evaluate to 10,000,000 and 60,000;
                // the UI changes only when the view calls start() and stop().
                customCameraView.takeVideo(10 * 1000 * 1000, 60 * 1000, new CustomCameraView.RecordingCallback() {
                    @Override
                    public void start() {
                        btnCamera.setBackgroundResource(R.mipmap.icon_button_camera_pressed);
                        lytHeader.setVisibility(View.GONE);
                        lytRecording.setVisibility(View.VISIBLE);
                        txtTimer.setText("00:00");
                        btnVideo.setVisibility(View.GONE);
                        btnCapture.setVisibility(View.GONE);
                        // The first timer tick is posted one second after start, so the text stays
                        // "00:00" until then; txtTimer is the post token.
                        recordStartTime = SystemClock.uptimeMillis();
                        handler.postAtTime(recordRunnable, txtTimer, SystemClock.uptimeMillis() + 1000);
                    }

                    @Override
                    public void stop(String videoPath, String imgPath) {
                        btnCamera.setBackgroundResource(R.drawable.icon_camera);
                        lytHeader.setVisibility(View.VISIBLE);
                        lytRecording.setVisibility(View.GONE);
                        btnVideo.setVisibility(View.VISIBLE);
                        btnCapture.setVisibility(View.VISIBLE);
                        // The int cast applies to the millisecond difference before the division,
                        // so the seconds are truncated: 12,800 ms gives 12.
                        int videoDuration = (int) (SystemClock.uptimeMillis() - recordStartTime) / 1000;
                        intent.putExtra("video_path", videoPath);
                        intent.putExtra("img_path", imgPath);
                        // The duration is stored as a string extra, for example "12".
                        intent.putExtra("video_duration", String.valueOf(videoDuration));
                        setResult(RESULT_OK, intent);
                        // The camera is closed before finish(), so the result is set while the
                        // view is still open.
                        customCameraView.closeCamera();
                        finish();
                    }
                });
            }
        });
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Request 100 turns the picked image into a file path from the MediaStore
     * DATA column. Request 200 returns the uri field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                // Uri.parse on a plain path such as "/x/y.jpg" gives a uri with no scheme, so the
                // caller reads the path string back through getData().
                intent.setData(Uri.parse(picturePath));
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Closes the camera, then lets the default back handling finish the activity through
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            customCameraView.closeCamera();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Together with btnBack, stop() and the back key, this means closeCamera can run more than
        // once on a single way out.
        customCameraView.closeCamera();
        super.onDestroy();
    }

    /**
     * Reposts itself every 500 ms for as long as IsVideoRecording() is true, and stops without
     * reposting once it is false. Example: 75,300 ms elapsed formats as "01:15".
     */
    Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            if (customCameraView.IsVideoRecording()) {
                long recordTime = SystemClock.uptimeMillis() - recordStartTime;
                txtTimer.setText(simpleDateFormat.format(new Date(recordTime)));
                handler.postAtTime(this, txtTimer, SystemClock.uptimeMillis() + 500);
            }
        }
    };
}
