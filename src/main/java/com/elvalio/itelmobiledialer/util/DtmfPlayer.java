/*
 * Sounds keypad feedback tones on the DTMF stream through one ToneGenerator, created with the
 * player.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays the local tone of a keypad key: 0-9 the digits, 10 star, 11 hash. */
public final class DtmfPlayer {
    private final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

    /** ToneGenerator's TONE_DTMF_0..9, TONE_DTMF_S and TONE_DTMF_P are the values 0 to 11. */
    public void play(int key) {
        // Each press sounds for 150 ms at the generator's volume of 80 out of 100.
        generator.startTone(key, 150);
    }
}
