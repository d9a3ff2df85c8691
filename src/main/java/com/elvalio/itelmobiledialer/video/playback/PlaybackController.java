package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives the far end's video packets on the call's media socket, puts each picture together
 * from its codec's RTP payloads and hands it to the player. A picture missing a packet is dropped.
 */
public abstract class PlaybackController implements Runnable {
    final VideoPlayer player;
    final ByteArrayOutputStream picture = new ByteArrayOutputStream();
    volatile boolean running;
    DatagramSocket socket;

    PlaybackController(VideoPlayer player) {
        this.player = player;
    }

    /** Adds one packet's payload (after the 4-byte video header) to the picture. */
    abstract void depacketize(byte[] packet, int offset, int length);

    public void start() throws SocketException {
        socket = SIPProvider.rtpSocket;
        // the timeout lets the loop see the call end while nothing arrives
        socket.setSoTimeout(500);
        running = true;
        new Thread(this, "VideoPlayback").start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        int next = -1;
        boolean lost = false;
        try {
            while (running && SIPProvider.callState != CallState.READY) {
                packet.setLength(buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (buf[0] != 1) {
                    continue;
                }
                int sequence = (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
                lost |= next >= 0 && sequence != next;
                next = (sequence + 1) & 0xFFFF;
                depacketize(buf, 4, packet.getLength() - 4);
                if (buf[1] == 1) {
                    if (!lost) {
                        player.decode(picture.toByteArray());
                    }
                    picture.reset();
                    lost = false;
                }
            }
        } catch (IOException e) {
            // the socket was closed: the call is over
        }
    }
}
