/*
 * Strips the RFC 4629 payload header from each packet and adds the rest to the picture buffer,
 * restoring the two zero bytes the sender removed when P is set.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/** H.263-1998 over RTP (RFC 4629): 2-byte header, P restoring a start code's zero bytes. */
public final class H2631998PlaybackController extends PlaybackController {

    public H2631998PlaybackController(VideoPlayer player) {
        super(player);
    }

    void depacketize(byte[] p, int off, int len) {
        // V adds a byte of video redundancy coding, PLEN bytes of extra picture header follow
        int header = 2 + ((p[off] & 2) >> 1) + ((p[off] & 1) << 5 | (p[off + 1] & 0xFF) >> 3);
        if ((p[off] & 4) != 0) {
            picture.write(0);
            picture.write(0);
        }
        picture.write(p, off + header, len - header);
    }
}
