/*
 * Records a clip in VideoActivity, opened from the MakeHongbaoActivity form, and checks what comes
 * back to that form. record starts recording, fills the recorder's output path with a picture file
 * and registers an 8-pixel-wide first frame for that path. It then advances the main looper by the
 * given time. returnToForm checks the result intent, hands it to the form and checks that the
 * cover shows that frame.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.custom.CustomCameraView;
import com.dortavex.platform.jiucaigame.custom.CustomCameraView.FlashMode;
import com.dortavex.platform.jiucaigame.custom.CustomVideoViewLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class VideoActivityTest extends ServerTestCase {

    private MakeHongbaoActivity form;
    private Intent started;
    private VideoActivity video;
    private CustomCameraView cameraView;

    @Before
    public void aBackAndAFrontCamera() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * Builds the form first and opens the video screen from the intent the form starts, so its
     * result can be returned to the same form.
     */
    private void openVideo() throws Exception {
        form = MakeHongbaoActivityTest.openForm();
        started = MakeHongbaoActivityTest.open(form, R.id.lytVideo);
        video = Robolectric.buildActivity(VideoActivity.class, new Intent(started)).setup().get();
        cameraView = video.findViewById(R.id.customCameraView);
    }

    /** Taps record; the camera fills the file, whose path is known from here on, and its first frame. */
    private ShadowMediaRecorder record(long millis) throws Exception {
        openVideo();
        video.findViewById(R.id.btnCamera).performClick();
        // The recorder is a private field of the camera view, read by reflection to reach its
        // shadow.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) getField(cameraView, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(View.GONE, video.findViewById(R.id.lytHeader).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.lytRecording).getVisibility());
        // Recording writes nothing here, so a picture file is copied to the output path to give
        // the result a non-empty file. The frame at time 0 lets the cover be taken from it.
        Files.copy(file("clip.png").toPath(), new File(recorder.getOutputPath()).toPath());
        ShadowMediaMetadataRetriever.addFrame(recorder.getOutputPath(), 0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        // Advancing the looper by the clip's length drives the on-screen timer and the recorded
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return recorder;
    }

    private void returnToForm(ShadowMediaRecorder recorder, String seconds) {
        assertTrue(video.isFinishing());
        Intent result = shadowOf(video).getResultIntent();
        assertEquals(recorder.getOutputPath(), result.getStringExtra("video_path"));
        // The cover image is saved to its own file, which must not be empty.
        assertTrue(new File(result.getStringExtra("img_path")).length() > 0);
        assertEquals(seconds, result.getStringExtra("video_duration"));
        MakeHongbaoActivityTest.returnTo(form, started, video);
        CustomVideoViewLayout cover = form.findViewById(R.id.lytVideoViewImgCover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Width 8 is the frame registered in record, so the cover is the clip's first frame.
        assertEquals(8, ((BitmapDrawable) ((ImageView) cover.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void recordsAClipWhoseCoverTheFormShows() throws Exception {
        // A half-hour zone would show in the timer if it formatted the elapsed time as a local
        // time of day; ServerTestCase resets the default zone after the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ShadowMediaRecorder recorder = record(7600);
        // 7600 ms shows as 00:07 and is returned as 7: the fractional second is dropped, not
        // rounded.
        assertEquals("00:07", ((TextView) video.findViewById(R.id.txtTimer)).getText().toString());
        video.findViewById(R.id.btnCamera).performClick();
        returnToForm(recorder, "7");

        // Tapping the cover on the form starts a player intent for the recorded file as video/mp4.
        Intent player = MakeHongbaoActivityTest.open(form, R.id.lytVideoViewImgCover);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertEquals("file", player.getData().getScheme());
        assertEquals(recorder.getOutputPath(), player.getData().getPath());
    }

    @Test
    public void aLimitEndsTheRecordingWithItsResult() throws Exception {
        ShadowMediaRecorder recorder = record(60000);
        // The recorder is set up with a 60-second limit and a 10,000,000-byte limit.
        assertEquals(60 * 1000, recorder.getMaxDuration());
        assertEquals(10 * 1000 * 1000, recorder.getMaxFileSize());
        // Reporting the duration limit through the recorder's info listener ends the recording as
        // a stop tap would, and the screen returns 60 seconds.
        recorder.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        returnToForm(recorder, "60");
    }

    @Test
    public void flashCameraAndFocusFollowTheTaps() throws Exception {
        openVideo();
        View flash = video.findViewById(R.id.btnFlash);
        assertEquals(FlashMode.OFF, cameraView.getFlashMode());
        // Each tap moves the flash to the next mode and swaps the button's drawable: off, auto,
        // torch, on, then off again.
        Object[][] cycle = {{FlashMode.AUTO, R.drawable.icon_camera_flash_auto}, {FlashMode.TORCH, R.drawable.icon_camera_flash_torch},
                {FlashMode.ON, R.drawable.icon_camera_flash_on}, {FlashMode.OFF, R.drawable.icon_camera_flash_off}};
        for (Object[] step : cycle) {
            flash.performClick();
            assertEquals(step[0], cameraView.getFlashMode());
            assertEquals(step[1], shadowOf(flash.getBackground()).getCreatedFromResId());
        }
        // The back camera, 0, opens first and each change tap opens the other one, so the ids seen
        // are 0, 1, 0.
        for (int facing : new int[]{0, 1, 0}) {
            assertEquals(facing, ShadowCamera.getLastOpenedCameraId());
            video.findViewById(R.id.btnChange).performClick();
        }

        View focus = cameraView.getChildAt(1);
        assertEquals(View.GONE, focus.getVisibility());
        // Lifting a finger at (40, 50) shows the focus marker. The camera, read from the view's
        // private field, then reports focus, and the marker hides a second later.
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 50, 0));
        assertEquals(View.VISIBLE, focus.getVisibility());
        Camera camera = getField(cameraView, "camera");
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, focus.getVisibility());
    }
}
