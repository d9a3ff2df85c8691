/*
 * Base of the players. It holds the codec number, the owning activity, the encode size and the
 * surface that subclasses draw on, plus a stopped flag. Callers set the size and surface before
 * pictures arrive. stop is synchronized so that it pairs with synchronized decode implementations.
 */
package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/** Decodes the far end's pictures of one codec (264 or 263) and shows them on a surface. */
public abstract class VideoPlayer {
    final int codec;
    final VideoCallFrameActivity activity;
    /**
     * The encode size as set; SoftwareVideoPlayer draws its pictures height wide and width tall.
     */
    int width;
    int height;
    RenderingSurface surface;
    /**
     * Set only by stop and read by subclasses' decode, both under the object's lock in
     * SoftwareVideoPlayer.
     */
    boolean stopped;

    VideoPlayer(int codec, VideoCallFrameActivity activity) {
        this.codec = codec;
        this.activity = activity;
    }

    /** Decodes and shows one picture; called on the playback thread. */
    public abstract void decode(byte[] picture);

    public abstract void release();

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSurface(RenderingSurface surface) {
        this.surface = surface;
    }

    /** Pictures that arrive later are ignored. */
    public synchronized void stop() {
        stopped = true;
    }
}
