/*
 * decode runs on the playback thread; stop and release share its lock, so the MediaCodec is not
 * stopped or freed mid-decode. The decoder is created on the first picture and renders each output
 * buffer straight to the surface. A failure sets stopped, so later pictures return at once, and
 * sends the open-decoder broadcast that OpenDecoderReceiver handles.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * Decodes with the device's codec (MediaCodec) straight onto the surface. If the device cannot,
 * it asks the video screen to open the FFmpeg decoder instead.
 */
public final class HardwareVideoPlayer extends VideoPlayer {
    MediaCodec decoder;

    public HardwareVideoPlayer(int codec, VideoCallFrameActivity activity) {
        super(codec, activity);
    }

    public synchronized void decode(byte[] picture) {
        if (stopped) {
            return;
        }
        try {
            if (decoder == null) {
                // Codec 264 selects AVC; any other number uses the H.263 MIME type.
                String mime = codec == 264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_H263;
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(MediaFormat.createVideoFormat(mime, width, height), surface.getSurface(), null, 0);
                decoder.start();
            }
            // Waits at most 10 ms for an input buffer; with none free the picture is dropped.
            int in = decoder.dequeueInputBuffer(10000);
            if (in >= 0) {
                decoder.getInputBuffer(in).put(picture);
                decoder.queueInputBuffer(in, 0, picture.length, System.nanoTime() / 1000L, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Drains ready output without waiting; negative results such as format changes are
            // skipped.
            for (int out; (out = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (out >= 0) {
                    // true renders the buffer onto the configured surface.
                    decoder.releaseOutputBuffer(out, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopped = true;
            VideoCallFrameActivity.broadcastOpenDecoder(activity);
        }
    }

    public synchronized void stop() {
        super.stop();
        if (decoder != null) {
            decoder.stop();
        }
    }

    public synchronized void release() {
        if (decoder != null) {
            decoder.release();
        }
    }
}
