/*
 * Keeps the bytes unchanged; H264Encoder passes them to packetize like any other output.
 */
package com.elvalio.itelmobiledialer.video.encoding;

/** The H.264 stream's SPS and PPS (the encoder's codec-config output), sent again before each key frame. */
public final class H264ParameterSets {
    final byte[] data;

    H264ParameterSets(byte[] data) {
        this.data = data;
    }
}
