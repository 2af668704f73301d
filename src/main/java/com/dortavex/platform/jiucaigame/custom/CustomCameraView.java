package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview that records video. The first takeVideo call starts recording and the next one,
 * or the size or duration limit, stops it; the callback then gets the video file and a cover
 * picture. Tapping the preview focuses there and shows CustomFocusView at the tap.
 */
public class CustomCameraView extends FrameLayout
{
    // About 7.5 MB a minute of picture, so a minute of video stays under 10 MB.
    private static final int VIDEO_BIT_RATE = 1024 * 1024;
    // Half the side of the focus area, in the camera's -1000..1000 coordinates.
    private static final int FOCUS_AREA_HALF = 100;

    private Context context;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean isSurfaceReady = false;
    private CustomFocusView customFocusView;
    private int focusViewSize;

    private Camera camera = null;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int cameraOrientation;
    private int displayOrientation;
    private Camera.Size videoSize;
    private FlashMode flashMode = FlashMode.OFF;

    private MediaRecorder mediaRecorder = null;
    private boolean isVideoRecording = false;
    private String videoPath;
    private RecordingCallback recordingCallback;

    public CustomCameraView(Context context)
    {
        super(context);
        this.context = context;
        this.initCustomCameraView();
    }

    public CustomCameraView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.initCustomCameraView();
    }

    public CustomCameraView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.initCustomCameraView();
    }

    private void initCustomCameraView()
    {
        this.surfaceView = new SurfaceView(context);
        this.addView(this.surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                isSurfaceReady = true;
                // The camera is given up while the screen is hidden and taken again here.
                if (camera == null)
                    openCamera(cameraFacing);
                else
                    startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                isSurfaceReady = false;
                // A recording cut off by leaving the screen is finished and handed back as it is.
                stopRecording();
                releaseCamera();
            }
        });

        this.focusViewSize = (int) (70 * getResources().getDisplayMetrics().density);
        this.customFocusView = new CustomFocusView(context);
        this.customFocusView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.customFocusView.setVisibility(View.GONE);
        this.addView(this.customFocusView, new LayoutParams(focusViewSize, focusViewSize));

        this.openCamera(cameraFacing);
    }

    /**
     * Opens the camera facing the given way, or the first camera when none does. Without a usable
     * camera (none, or no permission) the field stays null and the view shows nothing.
     */
    private void openCamera(int facing)
    {
        if (camera != null)
            return;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = findCamera(facing, cameraInfo);
        if (cameraId < 0) {
            cameraId = 0;
            if (Camera.getNumberOfCameras() > 0) {
                Camera.getCameraInfo(0, cameraInfo);
            } else {
                // Nothing is reported about the camera: it is taken as a back camera mounted like
                // on most phones.
                cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                cameraInfo.orientation = 90;
            }
        }

        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
            return;
        }
        if (camera == null)
            return;

        cameraFacing = cameraInfo.facing;
        cameraOrientation = cameraInfo.orientation;
        setCameraParameters();
        if (isSurfaceReady)
            startPreview();
    }

    private int findCamera(int facing, Camera.CameraInfo cameraInfo)
    {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing)
                return i;
        }
        return -1;
    }

    private void setCameraParameters()
    {
        int degrees = 0;
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90)
            degrees = 90;
        else if (rotation == Surface.ROTATION_180)
            degrees = 180;
        else if (rotation == Surface.ROTATION_270)
            degrees = 270;
        // The front camera's preview is mirrored, so its turn is counted the other way.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            displayOrientation = (360 - (cameraOrientation + degrees) % 360) % 360;
        else
            displayOrientation = (cameraOrientation - degrees + 360) % 360;

        try {
            camera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = camera.getParameters();
            // Without separate video sizes the video is recorded at the preview size, so the
            // chosen size is set on the preview as well.
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            boolean isSeparateVideoSize = sizes != null;
            if (!isSeparateVideoSize)
                sizes = parameters.getSupportedPreviewSizes();
            videoSize = chooseVideoSize(sizes);
            if (videoSize != null && !isSeparateVideoSize)
                parameters.setPreviewSize(videoSize.width, videoSize.height);

            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(getFlashModeValue(flashMode)))
                parameters.setFlashMode(getFlashModeValue(flashMode));

            parameters.setRecordingHint(true);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The largest size up to 640x480, which suits the video bit rate; the smallest one when all
     * are larger.
     */
    private Camera.Size chooseVideoSize(List<Camera.Size> sizes)
    {
        if (sizes == null || sizes.isEmpty())
            return null;
        Camera.Size bestSize = null;
        Camera.Size smallestSize = sizes.get(0);
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            if (area <= 640 * 480 && (bestSize == null || area > bestSize.width * bestSize.height))
                bestSize = size;
            if (area < smallestSize.width * smallestSize.height)
                smallestSize = size;
        }
        return bestSize != null ? bestSize : smallestSize;
    }

    private void startPreview()
    {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera()
    {
        if (camera == null)
            return;
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        camera.release();
        camera = null;
    }

    /**
     * Gives up the camera. A recording still running is dropped, its file deleted and no callback
     * made. Safe to call more than once.
     */
    public void closeCamera()
    {
        if (isVideoRecording) {
            isVideoRecording = false;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            releaseMediaRecorder();
            new File(videoPath).delete();
            recordingCallback = null;
        }
        releaseCamera();
    }

    /**
     * Switches between the back and the front camera. Nothing happens while recording or when the
     * device has no camera facing the other way.
     */
    public void changeCamera()
    {
        if (isVideoRecording)
            return;
        int facing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (findCamera(facing, new Camera.CameraInfo()) < 0)
            return;
        releaseCamera();
        openCamera(facing);
    }

    public FlashMode getFlashMode()
    {
        return flashMode;
    }

    /**
     * Keeps the mode and applies it to the camera when the camera supports it; it is applied again
     * whenever a camera is opened.
     */
    public void setFlashMode(FlashMode flashMode)
    {
        this.flashMode = flashMode;
        if (camera == null)
            return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(getFlashModeValue(flashMode))) {
                parameters.setFlashMode(getFlashModeValue(flashMode));
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private String getFlashModeValue(FlashMode flashMode)
    {
        if (flashMode == FlashMode.ON)
            return Camera.Parameters.FLASH_MODE_ON;
        if (flashMode == FlashMode.AUTO)
            return Camera.Parameters.FLASH_MODE_AUTO;
        if (flashMode == FlashMode.TORCH)
            return Camera.Parameters.FLASH_MODE_TORCH;
        return Camera.Parameters.FLASH_MODE_OFF;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
            focusAt(event.getX(), event.getY());
        return true;
    }

    private void focusAt(float x, float y)
    {
        if (camera == null)
            return;

        customFocusView.setX(x - focusViewSize / 2f);
        customFocusView.setY(y - focusViewSize / 2f);
        customFocusView.onFocusing(new Point((int) x, (int) y));

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(getFocusRect(x, y), 1000));
                parameters.setFocusAreas(focusAreas);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);

            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success)
                        customFocusView.onFocusSuccess();
                    else
                        customFocusView.onFocusFailed();
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            customFocusView.onFocusFailed();
        }
    }

    /**
     * Maps a point of the view to a square of the camera's -1000..1000 coordinates, undoing the
     * preview's turn and, for the front camera, its mirroring.
     */
    private Rect getFocusRect(float x, float y)
    {
        Matrix matrix = new Matrix();
        matrix.setScale(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        float[] point = new float[]{x, y};
        inverse.mapPoints(point);
        int centerX = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, (int) point[0]));
        int centerY = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, (int) point[1]));
        return new Rect(centerX - FOCUS_AREA_HALF, centerY - FOCUS_AREA_HALF, centerX + FOCUS_AREA_HALF, centerY + FOCUS_AREA_HALF);
    }

    /**
     * Starts recording, or stops the running recording. maxBytes and maxMillis end the recording
     * on their own when reached.
     */
    public void takeVideo(long maxBytes, int maxMillis, RecordingCallback recordingCallback)
    {
        if (isVideoRecording) {
            stopRecording();
            return;
        }

        // The camera may have failed to open before, for example before the permission was given.
        if (camera == null)
            openCamera(cameraFacing);
        if (camera == null) {
            Toast.makeText(context, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }

        File videoFile = new File(getMediaDir(), System.currentTimeMillis() + ".mp4");
        int orientationHint;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            orientationHint = (360 - displayOrientation) % 360;
        else
            orientationHint = displayOrientation;

        mediaRecorder = new MediaRecorder();
        try {
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (videoSize != null)
                mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
            mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mediaRecorder.setAudioEncodingBitRate(64000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOrientationHint(orientationHint);
            mediaRecorder.setMaxFileSize(maxBytes);
            mediaRecorder.setMaxDuration(maxMillis);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stopRecording();
                    }
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    stopRecording();
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseMediaRecorder();
            videoFile.delete();
            Toast.makeText(context, "录像失败", Toast.LENGTH_SHORT).show();
            return;
        }

        this.videoPath = videoFile.getAbsolutePath();
        this.recordingCallback = recordingCallback;
        this.isVideoRecording = true;
        recordingCallback.start();
    }

    /**
     * Ends the recording and hands back the video and its cover. When nothing usable was recorded
     * both paths are null; when no frame can be read the cover path is null.
     */
    private void stopRecording()
    {
        if (!isVideoRecording)
            return;
        isVideoRecording = false;

        String videoPath = this.videoPath;
        String imgPath = null;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded, for example right after start().
            e.printStackTrace();
            new File(videoPath).delete();
            videoPath = null;
        }
        releaseMediaRecorder();

        if (videoPath != null)
            imgPath = saveCoverImage(videoPath);

        RecordingCallback recordingCallback = this.recordingCallback;
        this.recordingCallback = null;
        if (recordingCallback != null)
            recordingCallback.stop(videoPath, imgPath);
    }

    private void releaseMediaRecorder()
    {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the first frame of the video as a JPEG beside it and returns its path, or null when no
     * frame can be had.
     */
    private String saveCoverImage(String videoPath)
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null)
            return null;

        File imgFile = new File(videoPath.substring(0, videoPath.lastIndexOf('.')) + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
            return imgFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            imgFile.delete();
            return null;
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File getMediaDir()
    {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Null when no external storage is mounted.
        if (dir == null)
            dir = context.getCacheDir();
        dir.mkdirs();
        return dir;
    }

    public boolean IsVideoRecording()
    {
        return isVideoRecording;
    }

    public enum FlashMode
    {
        ON, OFF, AUTO, TORCH
    }

    public interface RecordingCallback
    {
        void start();

        void stop(String videoPath, String imgPath);
    }
}
