package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;

/** Runs the video call's camera: its preview on the screen and its frames to the encoder. */
public final class CameraController implements Camera.PreviewCallback {
    /** The one open camera; static, as a device has only one at a time. */
    static Camera camera;
    final Context context;
    int cameraId;
    Encoder encoder;
    SurfaceHolder holder;

    public CameraController(Context context) {
        this.context = context;
    }

    public static boolean isOpen() {
        return camera != null;
    }

    public static boolean hasCamera(int id) {
        return id < Camera.getNumberOfCameras();
    }

    /** Opens the camera, turned for the screen's rotation; false if it cannot be had. */
    public boolean openCamera(int id, int orientation) {
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            return false;
        }
        cameraId = id;
        setDisplayRotation(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation(), 0, 0);
        return true;
    }

    /** Sets the preview to the encode size in NV21; false if the camera has no such size. */
    public boolean configureSize(int width, int height) {
        Camera.Parameters params = camera.getParameters();
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                params.setPreviewSize(width, height);
                params.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(params);
                return true;
            }
        }
        return false;
    }

    /** Turns the preview and the frames sent so both stand upright for this display rotation. */
    public void setDisplayRotation(int displayRotation, int width, int height) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int turn = (info.orientation + degrees) % 360;
            ColorFormatAndRotationHandler.rotation = turn;
            // the front preview is mirrored, so it turns the other way
            camera.setDisplayOrientation((360 - turn) % 360);
        } else {
            int turn = (info.orientation - degrees + 360) % 360;
            ColorFormatAndRotationHandler.rotation = turn;
            camera.setDisplayOrientation(turn);
        }
    }

    public void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    public void setPreviewHolder(SurfaceHolder holder) throws IOException {
        this.holder = holder;
        camera.setPreviewDisplay(holder);
    }

    public void startPreview() {
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** Stops the preview and frees the camera, so it can be opened again. */
    public void stopPreview() {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Moves to the other camera at the same size, keeping the encoder and preview surface. */
    public void switchCamera(int width, int height, int orientation) {
        stopPreview();
        VideoCallFrameActivity.cameraId = 1 - cameraId;
        try {
            if (openCamera(VideoCallFrameActivity.cameraId, orientation) && configureSize(width, height)) {
                setPreviewHolder(holder);
                startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        encoder.offerFrame(data);
    }
}
