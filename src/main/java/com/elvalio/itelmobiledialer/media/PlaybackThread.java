/*
 * Receives datagrams on SIPProvider.rtpSocket and sorts them by the first byte. Audio frames (0)
 * update MediaStats, are scaled by the playback gain, clamped and written to an AudioTrack. Video
 * packets (1) are copied into SIPProvider.videoPackets, and any other packet is dropped. The loop
 * stops when callState becomes READY or the socket throws; the thread then stops and releases the
 * track and sets AudioStatus.active to 0.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/** Plays the far end's audio frames and counts them in MediaStats until the call ends. */
final class PlaybackThread extends Thread {
    final AudioController controller;

    PlaybackThread(AudioController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        DatagramSocket socket = SIPProvider.rtpSocket;
        BlockingQueue<byte[]> video = SIPProvider.videoPackets;
        int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, AudioController.FRAME * 4), AudioTrack.MODE_STREAM);
        // A datagram longer than 1500 bytes is cut to the buffer length by receive.
        byte[] buf = new byte[1500];
        // 750 shorts hold the at most 748 samples that a full 1500-byte packet carries after its
        // 3-byte header.
        short[] pcm = new short[buf.length / 2];
        track.play();
        try {
            // the timeout lets the loop see the call end while nothing arrives
            socket.setSoTimeout(500);
            while (SIPProvider.callState != CallState.READY) {
                // A fresh packet is made for each receive, because receive shrinks a packet's
                // length to the last datagram it received.
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // only audio frames: first byte 0, then the sequence; video packets (first byte 1) go on
                // to the video playback
                if (buf[0] != 0) {
                    // The video bytes are copied, because buf is overwritten by the next receive.
                    if (buf[0] == 1)
                        video.add(Arrays.copyOf(buf, packet.getLength()));
                    continue;
                }
                // Big-endian: the bytes 0x01, 0x2C give sequence 300.
                MediaStats.received((buf[1] & 0xFF) << 8 | buf[2] & 0xFF);
                int gain = controller.soundOff ? 0 : controller.outGain;
                // An odd trailing byte is dropped: a 324-byte packet gives 160 samples.
                int n = (packet.getLength() - 3) / 2;
                for (int i = 0; i < n; i++) {
                    // Little-endian, with the low byte masked and the high byte sign-extended: the
                    // bytes 0x10, 0xFF give -240, and at gain 2 that becomes -480.
                    int sample = (short) (buf[3 + 2 * i] & 0xFF | buf[4 + 2 * i] << 8) * gain;
                    pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                }
                track.write(pcm, 0, n);
            }
        } catch (IOException e) {
            // the socket was closed: the call is over
        }
        track.stop();
        track.release();
        // Cleared only after the track is released.
        AudioStatus.active = 0;
    }
}
