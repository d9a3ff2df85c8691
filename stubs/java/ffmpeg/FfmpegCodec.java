// Stand-in for the native FFmpeg video codec library, which cannot be had here (see the class comment).
package ffmpeg;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for the native FFmpeg library (libavcodec through JNI) that FfmpegEncoder and
 * SoftwareVideoPlayer use, which cannot be had here. It "encodes" a picture by deflating it and
 * "decodes" by inflating, so a stream it made round trips.
 */
public final class FfmpegCodec {
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    private final Inflater inflater = new Inflater();
    private final byte[] buf = new byte[65536];

    /**
     * Each picture is deflated alone after reset, so no state carries between frames, unlike
     * libavcodec's inter-frame encoders, which keep reference frames.
     */
    public byte[] encode(byte[] picture) {
        deflater.reset();
        deflater.setInput(picture);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        return out.toByteArray();
    }

    public byte[] decode(byte[] data) throws DataFormatException {
        inflater.reset();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && inflater.needsInput()) {
                throw new DataFormatException("picture cut short");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public void close() {
        deflater.end();
        inflater.end();
    }
}
