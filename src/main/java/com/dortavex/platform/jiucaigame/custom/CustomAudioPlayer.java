/*
 * Voice-message widget with an animated speaker icon beside a duration label, playing one audio
 * source through a MediaPlayer. play() toggles: when idle, it starts the icon animation, then
 * prepares and starts playback of the path given to setAudioPath; when already playing, it calls
 * stop(). stop() clears the playing flag, halts the animation on frame 2 and releases the player.
 * It also runs when the clip completes or when setup throws, so the next play() builds a fresh
 * MediaPlayer.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.R;

public class CustomAudioPlayer extends LinearLayout
{
    private Context context;
    private LayoutInflater layoutInflater;

    private ImageView imgVoice;
    private TextView txtDuration;
    private AnimationDrawable animationDrawable;

    /**
     * Null whenever nothing is playing; stop() releases the player and clears this field.
     */
    private MediaPlayer mediaPlayer = null;
    private String audioPath = "";
    /**
     * Toggle state that play() reads to decide between starting and stopping.
     */
    private boolean isAudioPlaying = false;

    public CustomAudioPlayer(Context context)
    {
        super(context);
        this.context = context;
        this.initCustomAudioPlayer();
    }

    public CustomAudioPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.initCustomAudioPlayer();
    }

    public CustomAudioPlayer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.initCustomAudioPlayer();
    }

    private void initCustomAudioPlayer()
    {
        this.layoutInflater = LayoutInflater.from(context);
        this.layoutInflater.inflate(R.layout.custom_audio_player, this, true);
        this.imgVoice = (ImageView) this.findViewById(R.id.imgVoice);
        this.txtDuration = (TextView) this.findViewById(R.id.txtDurarion);

        // The ImageView's drawable must be an AnimationDrawable, or this cast throws. Frame 2 is
        // the resting image, used here and again after stop().
        this.animationDrawable = (AnimationDrawable) this.imgVoice.getDrawable();
        this.animationDrawable.selectDrawable(2);
    }

    public void setAudioPath(String audioPath)
    {
        this.audioPath = audioPath;
    }

    public void setAudioDuration(String duration)
    {
        // A double quote is appended as a seconds mark, so passing "12" shows 12". The text is
        // parsed as HTML.
        this.txtDuration.setText(Html.fromHtml(duration + "\""));
    }

    public void play(){
        if (!isAudioPlaying){
            isAudioPlaying = true;

            animationDrawable.start();

            // The reset branch reuses an existing player; after stop() the field is null, so a new
            // player is created instead.
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            else
                mediaPlayer.reset();

            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // On an error the player is reset to its idle state. Returning false tells
                // MediaPlayer the error was not handled here.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mediaPlayer.reset();
                        return false;
                    }
                });

                // When the clip ends it goes through stop(), so the animation halts and the player
                // is released without a second tap.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stop();
                    }
                });

                mediaPlayer.setDataSource(audioPath);
                // prepare() blocks the calling thread until the source is ready. A failure during
                // setup is logged and ends the playing state.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        }else {
            stop();
        }
    }

    /**
     * Shared end point for a user toggle, a clip completion and a setup failure; the next play()
     * starts over with a new player.
     */
    public void stop(){
        isAudioPlaying = false;
        animationDrawable.stop();
        animationDrawable.selectDrawable(2);
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
