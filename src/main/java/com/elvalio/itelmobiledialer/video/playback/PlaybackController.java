/*
 * start() launches a thread that polls the shared packet queue, checks the 16-bit sequence in
 * bytes 2 and 3, lets the subclass add each payload to the picture buffer, and on a marker byte of
 * 1 passes the picture to the player unless a gap was seen. The loop ends when stop() clears
 * running, when SIPProvider.callState becomes READY, or on interrupt; stop() itself does not wait
 * for it.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes the far end's video packets, which the audio playback passes on from the call's media socket, puts
 * each picture together from its codec's RTP payloads and hands it to the player. A picture missing a packet
 * is dropped.
 */
public abstract class PlaybackController implements Runnable {
    final VideoPlayer player;
    final ByteArrayOutputStream picture = new ByteArrayOutputStream();
    volatile boolean running;
    BlockingQueue<byte[]> packets;

    PlaybackController(VideoPlayer player) {
        this.player = player;
    }

    /** Adds one packet's payload (after the 4-byte video header) to the picture. */
    abstract void depacketize(byte[] packet, int offset, int length);

    public void start() throws SocketException {
        packets = SIPProvider.videoPackets;
        running = true;
        new Thread(this, "VideoPlayback").start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        int next = -1;
        boolean lost = false;
        try {
            while (running && SIPProvider.callState != CallState.READY) {
                // the timeout lets the loop see the call end while nothing arrives
                byte[] buf = packets.poll(500, TimeUnit.MILLISECONDS);
                if (buf == null) {
                    continue;
                }
                int sequence = (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
                // The first packet (next = -1) never counts as a gap; example: 10, 11, 13 marks
                // the picture lost at 13.
                lost |= next >= 0 && sequence != next;
                // Wraps to 16 bits: after 65535 the next expected sequence is 0.
                next = (sequence + 1) & 0xFFFF;
                depacketize(buf, 4, buf.length - 4);
                // If a marker packet is lost, the old picture's bytes stay in the buffer, but lost
                // is set, so the merged bytes are dropped at the next marker.
                if (buf[1] == 1) {
                    if (!lost) {
                        player.decode(picture.toByteArray());
                    }
                    picture.reset();
                    // Cleared at every marker, so a gap spoils at most the picture it falls in.
                    lost = false;
                }
            }
        } catch (InterruptedException e) {
            // stopped while waiting: nothing more to play
        }
    }
}
