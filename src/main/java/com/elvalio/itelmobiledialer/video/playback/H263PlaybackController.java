/*
 * Drops the RFC 2190 header, whose size the first byte's F and P bits select, and keeps the rest.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/** H.263 over RTP (RFC 2190): drops the mode A, B or C payload header. */
public final class H263PlaybackController extends PlaybackController {

    public H263PlaybackController(VideoPlayer player) {
        super(player);
    }

    void depacketize(byte[] p, int off, int len) {
        // F clear: mode A (4 bytes); F set: mode B (8) or, with P, mode C (12)
        int header = (p[off] & 0x80) == 0 ? 4 : (p[off] & 0x40) == 0 ? 8 : 12;
        picture.write(p, off + header, len - header);
    }
}
