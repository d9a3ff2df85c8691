/*
 * The volatile flag is cleared by PlaybackThread on its own thread, after its track is released.
 */
package com.elvalio.itelmobiledialer.media;

/** Whether the call's audio runs: 1 from AudioController.start() until the call ends, else 0. */
public final class AudioStatus {
    public static volatile int active;
}
