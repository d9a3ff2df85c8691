/*
 * Base for the video senders: offerFrame queues camera frames, the thread that start() creates
 * takes them, ColorFormatAndRotationHandler converts them, and the subclass's encode splits its
 * output and calls send. start must come before stop, which clears running and joins the thread;
 * the poll times out every 100 ms, so the loop sees the flag soon. Any exception ends the loop and
 * sends a kill broadcast to the video screen.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes camera frames on its own thread and sends them over the call's media socket, each
 * packet being 1 (video), a marker (1 on a picture's last packet), a 2-byte sequence, then the
 * codec's RTP payload.
 */
public abstract class Encoder implements Runnable {
    /** Most payload bytes per packet. */
    static final int MAX_PAYLOAD = 1200;
    /**
     * Camera frame size given to the converter; H264Encoder sizes its codec from
     * ColorFormatAndRotationHandler's own width and height instead.
     */
    final int width;
    final int height;
    final VideoCallFrameActivity activity;
    /** Frames that come while the last one is still encoding beyond these are dropped. */
    final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(2);
    /**
     * Volatile because stop() writes it on another thread than the one looping in run().
     */
    volatile boolean running;
    Thread thread;
    long baseTimestamp;
    int sequence;

    Encoder(int width, int height, VideoCallFrameActivity activity) {
        this.width = width;
        this.height = height;
        this.activity = activity;
    }

    /** Encodes one upright NV12 picture and sends it. */
    abstract void encode(byte[] picture) throws IOException;

    public void setBaseTimestamp(long micros) {
        baseTimestamp = micros;
    }

    public void start() {
        running = true;
        thread = new Thread(this, "VideoEncoder");
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    public abstract void release();

    /** A camera frame (NV21, width x height); none is sent while the call is on hold. */
    public void offerFrame(byte[] frame) {
        if (!VideoCallFrameActivity.onHold) {
            // offer never blocks; with the queue full the new frame is discarded.
            frames.offer(frame);
        }
    }

    public void run() {
        try {
            while (running) {
                // Null on timeout, which only loops back to recheck running.
                byte[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    encode(ColorFormatAndRotationHandler.convert(frame, width, height));
                }
            }
        } catch (Exception e) {
            // a closed socket means the call is over; anything else is the encoder failing
            VideoCallFrameActivity.broadcastKillVideo(activity, e instanceof IOException ? "" : "Video encoder failed");
        }
    }

    /** Microseconds since the base timestamp. */
    final long timestamp() {
        // Measured on System.nanoTime in microseconds, so the base must come from that clock for
        // the result to be a true offset.
        return System.nanoTime() / 1000L - baseTimestamp;
    }

    final void send(byte[] header, byte[] data, int offset, int length, boolean marker) throws IOException {
        // Size is 4 + header + payload; a 1200-byte FU-A fragment makes 1206 bytes.
        byte[] packet = new byte[4 + header.length + length];
        packet[0] = 1;
        packet[1] = (byte) (marker ? 1 : 0);
        // Only the low 16 bits of sequence reach the wire: 0x1234 writes 0x12, 0x34, and 65536
        // writes 0, 0, matching the receiver's wrap at 0xFFFF.
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence++;
        System.arraycopy(header, 0, packet, 4, header.length);
        System.arraycopy(data, offset, packet, 4 + header.length, length);
        SIPProvider.rtpSocket.send(new DatagramPacket(packet, packet.length));
    }
}
