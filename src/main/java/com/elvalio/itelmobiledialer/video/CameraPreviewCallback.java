/*
 * Starts and stops the local camera and the encoder as the activity's preview surface is created
 * and destroyed, using the activity's package fields and its static cameraId, orientation and
 * cameraPreview. surfaceCreated opens and sizes the camera only when there is no controller or the
 * camera is closed. It then builds a new encoder every time and passes it and the surface to the
 * controller before preview starts. A failure on any of these steps finishes the activity.
 * surfaceDestroyed stops the preview first, then stops and releases the encoder.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.mobiledialer.star_net.star_gold.R;

final class CameraPreviewCallback implements SurfaceHolder.Callback {
    final VideoCallFrameActivity activity;

    CameraPreviewCallback(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        Log.i("encodingCallback", "surfaceCreated");
        // A controller whose camera is still open from an earlier surface is kept, so only the
        // encoder and the preview are set up again below.
        if (activity.cameraController == null || !CameraController.isOpen()){
            activity.cameraController = new CameraController(activity.getApplicationContext());
            // Camera 1 is used when it exists. A device that has only camera 0 gets no camera
            // switch button.
            if(CameraController.hasCamera(1)){
                VideoCallFrameActivity.cameraId = 1;
            } else {
                VideoCallFrameActivity.cameraId = 0;
                ((ImageView) activity.findViewById(R.id.cameraSwitchButton)).setVisibility(View.GONE);
            }

            if(!activity.cameraController.openCamera(VideoCallFrameActivity.cameraId, VideoCallFrameActivity.orientation)){
                Log.e("Camera", "Failed to open camera");
                activity.finish();
                return;
            }

            // The camera is sized to the encode size picked from the stored bitrate in onCreate,
            // e.g. 320x240 when that bitrate matches neither of the first two entries.
            if(!activity.cameraController.configureSize(activity.encodeWidth, activity.encodeHeight)){
                Log.e("Camera", "Failed to access camera");
                activity.finish();
                return;
            }
        }

        activity.encoder = activity.createEncoder();
        if (activity.encoder == null) {
            Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
            Toast.makeText(activity.getApplicationContext(), "Video not available! Encoder is null.", Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
            try {
                activity.cameraController.setEncoder(activity.encoder);
                activity.cameraController.setPreviewHolder(holder);
                activity.cameraController.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                activity.finish();
            }
        }
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
        // Keeps the small camera preview drawn above the remote video surface each time the
        // surface changes.
        VideoCallFrameActivity.cameraPreview.setZOrderOnTop(true);
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");
        try {
            if (activity.cameraController != null) {
                activity.cameraController.stopPreview();
            }
            if (activity.encoder != null) {
                activity.encoder.stop();
                activity.encoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while stopping is sent as a kill_video_activity local broadcast, with an
            // empty message, to the receiver the activity registers in onCreate.
            VideoCallFrameActivity.broadcastKillVideo(activity, "");
        }
    }
}
