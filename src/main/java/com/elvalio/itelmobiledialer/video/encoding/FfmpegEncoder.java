/*
 * Each picture from FfmpegCodec.encode is cut into packets of at most 1200 payload bytes, each
 * behind a 2-byte H.263+ header; release closes the codec.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.IOException;

import ffmpeg.FfmpegCodec;

/** Encodes H.263-1998 with the FFmpeg library and sends it as RTP H.263+ (RFC 4629) payloads. */
public final class FfmpegEncoder extends Encoder {
    final FfmpegCodec codec = new FfmpegCodec();

    public FfmpegEncoder(int width, int height, VideoCallFrameActivity activity) {
        super(width, height, activity);
    }

    public void release() {
        codec.close();
    }

    void encode(byte[] picture) throws IOException {
        byte[] data = codec.encode(picture);
        int offset = 0;
        byte[] header = {0, 0};
        // P set: the picture's start code loses its two leading zero bytes
        if (data.length > 1 && data[0] == 0 && data[1] == 0) {
            header[0] = 4;
            offset = 2;
        }
        // Example: 2602 bytes starting 00 00 drop those two and go as 1200, 1200 and 200, with P
        // only on the first and the marker on the last; an empty output still sends one empty
        // marker packet.
        do {
            int n = Math.min(MAX_PAYLOAD, data.length - offset);
            send(header, data, offset, n, offset + n == data.length);
            header = new byte[]{0, 0};
            offset += n;
        } while (offset < data.length);
    }
}
