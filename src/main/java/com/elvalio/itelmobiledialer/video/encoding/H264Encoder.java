/*
 * start() opens a MediaCodec AVC encoder before the base thread runs; encode feeds it each
 * converted picture and drains the output ready at that moment. Codec-config output is kept as
 * H264ParameterSets and sent again ahead of key frames; other output is split at Annex-B start
 * codes into NAL units, each sent whole or as FU-A fragments, with the marker on the picture's
 * last packet. stop joins the thread before stopping the codec, so encode never runs on a stopped
 * codec.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.util.VideoBitrates;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes H.264 with the device's codec (MediaCodec) and sends it as RTP H.264 (RFC 6184) payloads. */
public final class H264Encoder extends Encoder {
    MediaCodec codec;
    H264ParameterSets parameterSets;

    public H264Encoder(int width, int height, VideoCallFrameActivity activity) {
        super(width, height, activity);
    }

    /** Opens the codec at the upright picture size and the chosen bitrate, then starts encoding. */
    public void start() {
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            // Wrapped unchecked because start() cannot throw IOException; the base thread is then
            // never started.
            throw new IllegalStateException(e);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                ColorFormatAndRotationHandler.width, ColorFormatAndRotationHandler.height);
        // Index from the "MobileDialer" preferences, default 2; e.g. 2 picks "512", so 512000
        // bit/s.
        int index = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("video_bitrate", 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, Integer.parseInt(VideoBitrates.BITRATES[index]) * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        // A key frame every 2 seconds, each one preceded by the parameter sets.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // Semi-planar YUV420 matches the NV12 picture the base class passes to encode.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        super.start();
    }

    public void stop() throws InterruptedException {
        super.stop();
        codec.stop();
    }

    public void release() {
        codec.release();
    }

    void encode(byte[] picture) throws IOException {
        // Waits up to 10 ms for an input buffer; if none is free this picture is dropped, but
        // output is still drained below.
        int in = codec.dequeueInputBuffer(10000);
        if (in >= 0) {
            codec.getInputBuffer(in).put(picture);
            codec.queueInputBuffer(in, 0, picture.length, timestamp(), 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Timeout 0 takes only what is ready now and stops at INFO_TRY_AGAIN_LATER; later output
        // goes out on the next call.
        for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (out < 0) {
                continue; // format or buffers changed
            }
            byte[] unit = new byte[info.size];
            ByteBuffer buffer = codec.getOutputBuffer(out);
            buffer.position(info.offset);
            buffer.get(unit);
            // The bytes are copied out first, so the buffer can go back to the codec right away.
            codec.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                parameterSets = new H264ParameterSets(unit);
                continue;
            }
            // Before the first config output parameterSets is null, so an early key frame goes
            // without them.
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && parameterSets != null) {
                packetize(parameterSets.data, false);
            }
            packetize(unit, true);
        }
    }

    /** Splits an Annex-B buffer at its start codes and sends each NAL unit. */
    private void packetize(byte[] unit, boolean endsPicture) throws IOException {
        int start = 0;
        // Example: a unit starting 00 00 00 01 67 matches at i = 1; end trims back to 0, equal to
        // start, so nothing is sent and start becomes 4, just past the start code.
        for (int i = 0; i + 2 < unit.length; i++) {
            if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1) {
                int end = i;
                // Drops zero bytes before a start code, such as the first byte of a 4-byte start
                // code.
                while (end > start && unit[end - 1] == 0) {
                    end--;
                }
                if (end > start) {
                    sendNal(unit, start, end, false);
                }
                start = i + 3;
                i += 2;
            }
        }
        // Only the last NAL gets endsPicture, and the parameter sets are sent with false, so they
        // never carry the marker.
        sendNal(unit, start, unit.length, endsPicture);
    }

    /** One NAL unit: whole if it fits, else as FU-A fragments. */
    private void sendNal(byte[] unit, int start, int end, boolean last) throws IOException {
        if (end - start <= MAX_PAYLOAD) {
            send(new byte[0], unit, start, end - start, last);
            return;
        }
        // The FU indicator keeps the NAL header's F and NRI bits with type 28; the NAL header byte
        // is not sent itself, its type goes into each FU header.
        byte indicator = (byte) (unit[start] & 0xE0 | 28);
        int type = unit[start] & 0x1F;
        // Example: a 3001-byte NAL sends 3000 bytes as fragments of 1200, 1200 and 600, with S
        // (0x80) on the first and E (0x40) on the last.
        for (int p = start + 1; p < end; p += MAX_PAYLOAD) {
            int n = Math.min(MAX_PAYLOAD, end - p);
            boolean first = p == start + 1, lastPart = p + n == end;
            byte header = (byte) ((first ? 0x80 : 0) | (lastPart ? 0x40 : 0) | type);
            send(new byte[]{indicator, header}, unit, p, n, last && lastPart);
        }
    }
}
