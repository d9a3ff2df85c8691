/*
 * Holds the call audio state that the call screen and the two audio threads share. start() resets
 * the statistics and quality marks, sets AudioStatus.active, and launches one CaptureThread and
 * one PlaybackThread. Both threads read muted, soundOff, inGain and outGain on every frame, and
 * control() writes those fields from the caller's thread. setMode switches the AudioManager
 * between communication mode and normal mode.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Runs the call's audio over SIPProvider.rtpSocket and applies the call screen's audio commands. */
public final class AudioController {
    /** 20 ms of 8 kHz mono 16-bit PCM, in bytes. */
    static final int FRAME = 320;
    final AudioManager audioManager;
    /**
     * These four fields are written by control() and read by the audio threads frame by frame, so
     * they are volatile and a change takes effect on the next frame. Both gains start at 1, which
     * leaves samples unchanged.
     */
    volatile boolean muted;
    volatile boolean soundOff;
    volatile int inGain = 1;
    volatile int outGain = 1;

    public AudioController(DialerService service) {
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Starts sending the microphone and playing the far end until the call ends. */
    public void start() {
        // MediaStats is reset before the quality marks are taken, so both marks are taken at zero
        // and the first readings count from this call.
        MediaStats.reset();
        QualityMonitor.resetReceivedCount();
        QualityMonitor.resetMissingCount();
        AudioStatus.active = 1;
        new CaptureThread(this).start();
        new PlaybackThread(this).start();
    }

    public void setMode(boolean isCall) {
        audioManager.setMode(isCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    /** Applies one "from_call" value; in_control_N and out_control_N set the mic and playback gain. */
    public void control(String command) {
        // on is true for every start_ command and false for stop_ and gain commands; a gain
        // command never reads it.
        boolean on = command.startsWith("start_");
        switch (command) {
        case "start_mute":
        case "stop_mute":
            muted = on;
            audioManager.setMicrophoneMute(on);
            break;
        case "start_speaker":
        case "stop_speaker":
            audioManager.setSpeakerphoneOn(on);
            break;
        case "start_bluetooth":
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            break;
        case "stop_bluetooth":
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            break;
        case "start_sound":
        case "stop_sound":
            // Inverted: start_sound makes soundOff false (far end audible) and stop_sound makes it
            // true.
            soundOff = !on;
            break;
        default:
            if (command.startsWith("in_control_")) {
                // "in_control_" is 11 characters long, so "in_control_3" sets the mic gain to 3. A
                // suffix that is not a number throws NumberFormatException out of control().
                inGain = Integer.parseInt(command.substring(11));
            } else if (command.startsWith("out_control_")) {
                // "out_control_" is 12 characters long, so "out_control_2" sets the playback gain
                // to 2.
                outGain = Integer.parseInt(command.substring(12));
            }
        }
    }
}
