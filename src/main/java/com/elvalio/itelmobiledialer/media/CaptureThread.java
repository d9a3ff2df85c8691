/*
 * Records 8 kHz mono 16-bit microphone audio and sends each read as one UDP datagram on
 * SIPProvider.rtpSocket. The loop runs until callState becomes READY or the socket throws. Each
 * datagram is a type byte of 0, a two-byte big-endian sequence number, and then little-endian
 * samples scaled by the current gain and clamped to the 16-bit range.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/** Sends microphone frames (0, 2-byte sequence, PCM) until the call ends; muted, it sends silence. */
final class CaptureThread extends Thread {
    final AudioController controller;

    CaptureThread(AudioController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        DatagramSocket socket = SIPProvider.rtpSocket;
        int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, AudioController.FRAME * 4));
        // 160 shorts make one 320-byte frame of 20 ms.
        short[] pcm = new short[AudioController.FRAME / 2];
        // Three header bytes plus 320 bytes of samples. frame[0] is never written, so it stays 0,
        // which is the audio marker that PlaybackThread checks.
        byte[] frame = new byte[3 + AudioController.FRAME];
        int seq = 0;
        recorder.startRecording();
        try {
            while (SIPProvider.callState != CallState.READY) {
                int n = recorder.read(pcm, 0, pcm.length);
                // Muting sends zeroed frames rather than stopping, so the sequence numbers keep
                // running.
                int gain = controller.muted ? 0 : controller.inGain;
                // Big-endian, and only the low 16 bits are sent: seq 300 is sent as 0x01, 0x2C,
                // and seq 65536 is sent as 0, 0.
                frame[1] = (byte) (seq >> 8);
                frame[2] = (byte) seq;
                seq++;
                for (int i = 0; i < n; i++) {
                    // Clamped rather than wrapped: a sample of 20000 at gain 2 gives 40000, which
                    // is sent as 32767.
                    int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pcm[i] * gain));
                    frame[3 + 2 * i] = (byte) sample;
                    frame[4 + 2 * i] = (byte) (sample >> 8);
                }
                socket.send(new DatagramPacket(frame, 3 + 2 * n));
            }
        } catch (IOException e) {
            // the socket was closed: the call is over
        }
        // The recorder is stopped and released however the loop ends, whether the call state
        // changed or the socket failed.
        recorder.stop();
        recorder.release();
    }
}
