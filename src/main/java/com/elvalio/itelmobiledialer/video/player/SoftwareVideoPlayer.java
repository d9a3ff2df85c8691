/*
 * Software playback: FfmpegCodec decodes each encoded picture into NV12, which is drawn on the
 * RenderingSurface given through setSurface. decode, release and the inherited stop all take the
 * object's lock. So a picture is never decoded while the codec is being closed, and once stop
 * returns no later picture is drawn.
 */
package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.util.zip.DataFormatException;

import ffmpeg.FfmpegCodec;

/** Decodes with the FFmpeg library and draws each picture on the surface. */
public final class SoftwareVideoPlayer extends VideoPlayer {
    final FfmpegCodec decoder = new FfmpegCodec();

    public SoftwareVideoPlayer(int codec, VideoCallFrameActivity activity) {
        super(codec, activity);
    }

    /**
     * Needs setVideoSize and setSurface beforehand. The height and width fields are passed in that
     * swapped order as the drawn picture's width and height.
     */
    public synchronized void decode(byte[] picture) {
        // stop sets this flag under the same lock, so a decode already running completes first.
        if (stopped) {
            return;
        }
        try {
            // pictures come upright: the encode size turned a quarter
            surface.draw(decoder.decode(picture), height, width);
        } catch (DataFormatException e) {
            // a picture that does not decode is skipped
            e.printStackTrace();
        }
    }

    public synchronized void release() {
        decoder.close();
    }
}
