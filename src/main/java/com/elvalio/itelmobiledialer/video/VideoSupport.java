/*
 * Static helpers that gate video calling on a camera, map the switch's codec code for the call
 * screens, and seed the H.264 decoder preference that VideoPlayerCallback reads and
 * OpenDecoderReceiver overwrites.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/** Whether this device can make video calls, and the video settings the calls read. */
public final class VideoSupport {
    /**
     * Preference key whose value is HARDWARE or FFMPEG.
     */
    static final String H264_LIBRARY = "video_selected_codec_for_next_run_for_h264";
    static final String HARDWARE = "video_codec_library_hardware";
    static final String FFMPEG = "video_codec_library_ffmpeg";
    public static boolean enabled;

    /** The call screen's codec number for the switch's codec code: 0 H.264, 1 H.263, 2 H.263-1998. */
    static String codecType(String code) {
        // Any code but "0" or "1", not only "2", maps to "2631998".
        return code.equals("0") ? "264" : code.equals("1") ? "263" : "2631998";
    }

    /** Video calls need a camera. */
    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /** Picks the H.264 decoder when none is set yet: the device's when it has one, else FFmpeg. */
    public static void loadSettings(SharedPreferences prefs) {
        // Probes only when the key is absent, so an FFMPEG value stored after a decoder failure is
        // kept.
        if (!prefs.contains(H264_LIBRARY)) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
            // findDecoderForFormat returns null when no decoder handles AVC at 320x240.
            boolean found = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null;
            prefs.edit().putString(H264_LIBRARY, found ? HARDWARE : FFMPEG).commit();
        }
    }
}
