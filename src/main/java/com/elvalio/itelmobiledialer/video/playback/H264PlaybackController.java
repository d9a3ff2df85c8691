/*
 * Turns each RTP payload back into Annex-B bytes in the shared picture buffer, writing a 4-byte
 * start code before every NAL unit.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/** H.264 over RTP (RFC 6184): single NAL units and FU-A fragments, rebuilt as an Annex-B picture. */
public final class H264PlaybackController extends PlaybackController {
    static final byte[] START_CODE = {0, 0, 0, 1};

    public H264PlaybackController(VideoPlayer player) {
        super(player);
    }

    void depacketize(byte[] p, int off, int len) {
        // Any type other than 28 is taken as one whole NAL unit and copied as is.
        if ((p[off] & 0x1F) != 28) {
            picture.write(START_CODE, 0, 4);
            picture.write(p, off, len);
            return;
        }
        // FU-A: the first fragment brings back the NAL header from the indicator and FU header
        if ((p[off + 1] & 0x80) != 0) {
            picture.write(START_CODE, 0, 4);
            // Example: indicator 0x7C and FU header 0x85 rebuild NAL header 0x65; later fragments
            // only add their data after the 2 header bytes.
            picture.write(p[off] & 0xE0 | p[off + 1] & 0x1F);
        }
        picture.write(p, off + 2, len - 2);
    }
}
