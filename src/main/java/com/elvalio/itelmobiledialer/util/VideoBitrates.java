/*
 * H264Encoder reads the stored index, default 2, and multiplies the entry by 1000: index 2 gives
 * 512000 bit/s.
 */
package com.elvalio.itelmobiledialer.util;

/** The video bitrates offered, in kbit/s; prefs "video_bitrate" holds an index. 0 and 1 encode at 640x480. */
public final class VideoBitrates {
    public static final String[] BITRATES = {"1024", "768", "512", "384", "256"};
}
