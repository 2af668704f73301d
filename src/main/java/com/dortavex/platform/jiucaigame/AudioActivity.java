/*
 * Records one voice clip from the microphone into a file on external storage and returns its path
 * and length in seconds to the caller. Tapping the record button toggles between startRecording
 * and stopRecording. The shared isAudioRecording flag drives both the timer runnable, which
 * rewrites the elapsed time twice a second, and a background thread that samples the recorder's
 * amplitude into handler_voice to swap the level image. A stop that succeeds on a live recorder
 * sets RESULT_OK with the extras and finishes, whether it comes from the button, the back key,
 * onDestroy or a size or length limit.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AudioActivity extends AppCompatActivity {
    private MediaRecorder mediaRecorder;
    private Intent intent;

    private LinearLayout lytHeader;
    private Button btnBack;
    private ImageView imgVoice;
    private TextView txtTimer;
    private Button btnRecord;

    private Handler handler_timer;
    private Handler handler_voice;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Six level frames; the amplitude thread picks one by an index from 0 to 5.
     */
    private Drawable[] voiceImages;

    /**
     * uptimeMillis when recording began; both the timer text and the returned duration are
     * measured from it.
     */
    private long recordStartTime = 0;
    private boolean isAudioRecording = false;

    private String audioPath = "";
    private int audioDuration = 0;
    /**
     * Limits handed to MediaRecorder: 5,000,000 bytes and 60,000 ms; reaching either raises an
     * info event that stops recording.
     */
    private long audioMaxSize = 5 * 1000000;
    private int audioMaxDuration = 1 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        intent = getIntent();
        handler_timer = new Handler();
        handler_voice = new Handler();
        simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // The elapsed time is formatted as a date from the epoch, so the zone must add no offset.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        lytHeader = (LinearLayout) findViewById(R.id.lytHeader);
        btnBack = (Button) findViewById(R.id.btnBack);
        imgVoice = (ImageView) findViewById(R.id.imgVoice);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        btnRecord = (Button) findViewById(R.id.btnRecord);

        voiceImages = new Drawable[]{
                this.getResources().getDrawable(R.mipmap.icon_audio_voice_01),
                this.getResources().getDrawable(R.mipmap.icon_audio_voice_02),
                this.getResources().getDrawable(R.mipmap.icon_audio_voice_03),
                this.getResources().getDrawable(R.mipmap.icon_audio_voice_04),
                this.getResources().getDrawable(R.mipmap.icon_audio_voice_05),
                this.getResources().getDrawable(R.mipmap.icon_audio_voice_06),
        };

        // Created in onCreate, so it runs on the main thread; the amplitude thread posts frame
        // indexes here rather than touching the ImageView itself.
        handler_voice = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                imgVoice.setImageDrawable(voiceImages[msg.what]);
            }
        };

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any recording first, so a clip in progress is returned as the result.
                stopRecording();
                finish();
            }
        });


        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting hides the header and shows the timer; stopping reverses that, though a
                // successful stop also finishes the screen.
                if (isAudioRecording) {
                    lytHeader.setVisibility(View.VISIBLE);
                    txtTimer.setVisibility(View.GONE);
                    btnRecord.setBackgroundResource(R.drawable.icon_camera);
                    stopRecording();
                } else {
                    lytHeader.setVisibility(View.GONE);
                    txtTimer.setVisibility(View.VISIBLE);
                    btnRecord.setBackgroundResource(R.mipmap.icon_button_camera_pressed);
                    startRecording();
                }
            }
        });

        lytHeader.setVisibility(View.VISIBLE);
        txtTimer.setVisibility(View.GONE);
    }

    /**
     * Reposts itself every 500 ms while the flag is set, using txtTimer as the token; clearing the
     * flag ends the loop at its next run. Example: 42,700 ms elapsed formats as "00:42".
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAudioRecording) {
                long elapsedTime = SystemClock.uptimeMillis() - recordStartTime;
                txtTimer.setText(simpleDateFormat.format(new Date(elapsedTime)));
                handler_timer.postAtTime(this, txtTimer, SystemClock.uptimeMillis() + 500);
            }
        }
    };

    private void startRecording() {
        try {
            // A recorder left from an earlier attempt is released before a new one is built.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Mono AAC in ADTS frames at 8 kHz; MediaRecorder needs the source set before the
            // format, the format before the encoder, and all of them before prepare().
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setAudioEncodingBitRate(8 * 8);
            mediaRecorder.setMaxFileSize(audioMaxSize);
            mediaRecorder.setMaxDuration(audioMaxDuration);


            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Either limit ends recording and returns the result.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stopRecording();
                    }
                }
            });

            //获取文件的路径
            String audioName = System.currentTimeMillis() + ".mp3";
            File audioFile = new File(Environment.getExternalStorageDirectory(), audioName);
            if (audioFile.exists()) {
                audioFile.delete();
            }
            audioPath = audioFile.getAbsolutePath();

            mediaRecorder.setOutputFile(audioPath);

            mediaRecorder.prepare();

            // Set before the timer and the amplitude thread start, since both stop once they find
            // it false.
            isAudioRecording = true;
            mediaRecorder.start();

            //开始计时
            recordStartTime = SystemClock.uptimeMillis();
            // First tick after one second; from then on timerRunnable reposts itself.
            handler_timer.postAtTime(timerRunnable, txtTimer, SystemClock.uptimeMillis() + 1000);

        } catch (IOException e) {
            e.printStackTrace();
            isAudioRecording = false;
            // The recorder never started, so it is released here and stopRecording skips it.
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
        }

        // Started after either branch; when the start failed the flag is false and the loop body
        // never runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isAudioRecording) {
                        Message message = new Message();
                        // getMaxAmplitude returns the peak since the last call, at most 32767, so
                        // this scales it to 0 through 5. Example: 16,000 gives 5 * 16000 / 32767 =
                        // 2, the third frame.
                        message.what = 5 * mediaRecorder.getMaxAmplitude() / 32767;
                        handler_voice.sendMessage(message);
                        SystemClock.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the first call with a live recorder stops it, and when it holds audio, sets the result
     * and finishes. Later calls from the back key or onDestroy find it null and only clear the
     * flag.
     */
    private void stopRecording() {
        isAudioRecording = false;

        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio was written: the file holds nothing to hand back, and
                // the screen stays ready to record again.
                mediaRecorder.release();
                mediaRecorder = null;
                new File(audioPath).delete();
                Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
                return;
            }
            mediaRecorder.release();
            mediaRecorder = null;

            // Whole seconds, truncated: 42,700 ms gives 42; it is sent as a string extra.
            audioDuration = (int) (SystemClock.uptimeMillis() - recordStartTime) / 1000;

            intent.putExtra("audio_path", audioPath);
            intent.putExtra("audio_duration", String.valueOf(audioDuration));
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key stops and returns a clip in progress before the default handling closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopRecording();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops a recording still running when the activity goes away; after a completed stop this
        // only clears the flag.
        stopRecording();
        super.onDestroy();
    }
}
