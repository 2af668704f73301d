/*
 * Records audio from the red-packet form's audio entry and checks what comes back. record opens
 * AudioActivity from MakeHongbaoActivity and starts recording. It then writes the output file and
 * advances the paused clock. returnToForm checks the result extras and passes them back to the
 * form. SilentMicrophone makes level polling fail and makes stop fail while no output file exists.
 * With it, the tests also cover an early stop and the recorder's own time limit.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.custom.CustomAudioPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

// The level meter's thread sleeps on SystemClock, which under Robolectric moves the paused clock
// at once; so here the microphone reports no level and that thread ends.
@Config(shadows = AudioActivityTest.SilentMicrophone.class)
public class AudioActivityTest extends ServerTestCase {

    @Implements(MediaRecorder.class)
    public static class SilentMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            throw new IllegalStateException("no level");
        }

        // As on a device: a recorder that has written nothing yet fails to stop.
        @Implementation
        protected void stop() {
            // The output file's existence is the only sign used that something was recorded.
            // record copies a file there for this reason.
            if (!new File(getOutputPath()).exists()) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    /**
     * These three fields are set by record and then read by returnToForm, so record must run
     * first.
     */
    private MakeHongbaoActivity form;
    private Intent started;
    private AudioActivity audio;

    /** Opens the recorder from the form and taps record; the microphone fills the file. */
    private ShadowMediaRecorder record(long millis) throws Exception {
        form = MakeHongbaoActivityTest.openForm();
        started = MakeHongbaoActivityTest.open(form, R.id.lytAudio);
        audio = Robolectric.buildActivity(AudioActivity.class, new Intent(started)).setup().get();
        audio.findViewById(R.id.btnRecord).performClick();
        // Reads the activity's private recorder field by reflection to check the shadow's state.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) getField(audio, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(View.GONE, audio.findViewById(R.id.lytHeader).getVisibility());
        // Without this file, stop throws from SilentMicrophone and the activity reports a failed
        // recording.
        Files.copy(file("voice.png").toPath(), new File(recorder.getOutputPath()).toPath());
        // Advancing the main looper's clock drives the on-screen timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return recorder;
    }

    private void returnToForm(ShadowMediaRecorder recorder, String seconds) {
        assertTrue(audio.isFinishing());
        // The result carries the output path and the length in whole seconds, as a string.
        assertEquals(recorder.getOutputPath(), shadowOf(audio).getResultIntent().getStringExtra("audio_path"));
        assertEquals(seconds, shadowOf(audio).getResultIntent().getStringExtra("audio_duration"));
        MakeHongbaoActivityTest.returnTo(form, started, audio);
        // The form shows the seconds followed by a double quote mark, for example 12".
        assertEquals(seconds + "\"", ((TextView) form.findViewById(R.id.txtDurarion)).getText().toString());
    }

    @Test
    public void recordsUntilTappedAndTheFormPlaysIt() throws Exception {
        // 12600 ms shows 00:12 and returns "12", because part seconds are dropped.
        ShadowMediaRecorder recorder = record(12600);
        assertEquals("00:12", ((TextView) audio.findViewById(R.id.txtTimer)).getText().toString());
        audio.findViewById(R.id.btnRecord).performClick();
        returnToForm(recorder, "12");

        CustomAudioPlayer player = form.findViewById(R.id.lytAudioPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        // Registers the file with ShadowMediaPlayer, with a 12000 ms length and no preparation
        // delay, so the player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder.getOutputPath()), new ShadowMediaPlayer.MediaInfo(12000, 0));
        AnimationDrawable voice = (AnimationDrawable) ((ImageView) player.findViewById(R.id.imgVoice)).getDrawable();
        player.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) getField(player, "mediaPlayer")).getState());
        assertTrue(voice.isRunning());
        // A second click stops playback. The player is released and its field cleared, and the
        // voice animation stops.
        player.performClick();
        assertEquals(null, getField(player, "mediaPlayer"));
        assertFalse(voice.isRunning());
    }

    @Test
    public void aStopBeforeAnyAudioKeepsTheScreenReadyToRecord() throws Exception {
        form = MakeHongbaoActivityTest.openForm();
        audio = Robolectric.buildActivity(AudioActivity.class, new Intent(MakeHongbaoActivityTest.open(form, R.id.lytAudio))).setup().get();
        View record = audio.findViewById(R.id.btnRecord);
        record.performClick();
        // This stop comes before any output file exists, so stop throws. The screen shows 录音失败 and
        // stays open with its header back in view.
        record.performClick();
        assertEquals("录音失败", ShadowToast.getTextOfLatestToast());
        assertFalse(audio.isFinishing());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.lytHeader).getVisibility());
        // A third tap must be able to start a new recording.
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) getField(audio, "mediaRecorder")).getState());
    }

    @Test
    public void aLimitEndsTheRecordingWithItsResult() throws Exception {
        ShadowMediaRecorder recorder = record(60000);
        // The recorder is limited to 60 000 ms and 5 000 000 bytes.
        assertEquals(60 * 1000, recorder.getMaxDuration());
        assertEquals(5000000, recorder.getMaxFileSize());
        // Reporting the time limit through the info listener ends the recording just as a second
        // tap would. It returns "60" after 60000 ms.
        recorder.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        returnToForm(recorder, "60");
    }
}
