/*
 * Static colour and rotation helpers for video. convert copies a camera NV21 frame into a new NV12
 * buffer, turning the luma plane and then the interleaved chroma plane by the shared rotation.
 * toArgb expands an NV12 picture into ARGB pixels for drawing. rotation is volatile because
 * another thread writes it, and each turn call reads it once.
 */
package com.elvalio.itelmobiledialer.video.utility;

/**
 * Turns camera frames (NV21) into the encoders' layout (NV12), rotated upright, and decoded
 * NV12 pictures into ARGB pixels.
 */
public final class ColorFormatAndRotationHandler {
    /** Size of the upright picture sent. */
    public static int width;
    public static int height;
    /** Clockwise turn of the camera frames, in degrees; the camera controller sets it. */
    public static volatile int rotation;

    public static void setDimensions(int w, int h) {
        width = w;
        height = h;
    }

    /** A w x h NV21 frame as NV12, turned by rotation (a quarter turn swaps width and height). */
    public static byte[] convert(byte[] frame, int w, int h) {
        // A whole 4:2:0 frame: w*h luma bytes plus w*h/2 chroma bytes, so 640x480 gives 460800
        // bytes.
        byte[] out = new byte[w * h * 3 / 2];
        turn(frame, 0, w, h, out, false);
        // Chroma has one V,U pair per 2x2 block. It is therefore turned as a (w/2)x(h/2) grid of
        // 2-byte cells, starting at the same offset in input and output.
        turn(frame, w * h, w / 2, h / 2, out, true);
        return out;
    }

    private static void turn(byte[] in, int off, int w, int h, byte[] out, boolean chroma) {
        // ow is the output row width in cells: the input width for 0 or 180, and the input height
        // for a quarter turn.
        int r = rotation, n = chroma ? 2 : 1, ow = r % 180 == 0 ? w : h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // For 90, input (x,y) goes to column h-1-y and row x, so with w=4 and h=2 pixel
                // (0,0) lands at (1,0). Any value other than 0, 90 or 180 is handled as 270.
                int ox = r == 0 ? x : r == 90 ? h - 1 - y : r == 180 ? w - 1 - x : y;
                int oy = r == 0 ? y : r == 90 ? x : r == 180 ? h - 1 - y : w - 1 - x;
                int s = off + (y * w + x) * n, d = off + (oy * ow + ox) * n;
                // NV21 keeps V before U, NV12 U before V
                out[d] = in[chroma ? s + 1 : s];
                if (chroma) {
                    out[d + 1] = in[s];
                }
            }
        }
    }

    /** ARGB pixels of a w x h NV12 picture (BT.601). */
    public static int[] toArgb(byte[] picture, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // c is the U byte of this pixel's 2x2 block. Chroma starts at w*h, each chroma row
                // is w bytes long, and x&~1 picks the even byte of the pair. With w=4 and h=4,
                // pixel (3,3) gives 16+4+2=22.
                int c = w * h + (y >> 1) * w + (x & ~1);
                // Studio-range luma: 16 maps to 0, and 235 maps to about 255.
                float l = 1.164f * ((picture[y * w + x] & 0xFF) - 16);
                int u = (picture[c] & 0xFF) - 128, v = (picture[c + 1] & 0xFF) - 128;
                argb[y * w + x] = 0xFF000000 | clamp(l + 1.596f * v) << 16
                        | clamp(l - 0.392f * u - 0.813f * v) << 8 | clamp(l + 2.017f * u);
            }
        }
        return argb;
    }

    /**
     * The cast truncates toward zero before clamping, so -0.5 becomes 0 and 255.9 becomes 255.
     */
    private static int clamp(float c) {
        return Math.max(0, Math.min(255, (int) c));
    }
}
