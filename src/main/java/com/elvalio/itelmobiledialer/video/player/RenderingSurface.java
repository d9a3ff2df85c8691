/*
 * Wraps the video view's SurfaceHolder for two uses: a hardware decoder can be handed its Surface,
 * or a software player can lock a canvas, turn an NV12 picture into ARGB and post it stretched
 * over the whole surface.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

/** The video view's surface: a device decoder renders into it, or decoded pictures are drawn on it. */
public final class RenderingSurface {
    final SurfaceHolder holder;

    public RenderingSurface(SurfaceHolder holder) {
        this.holder = holder;
    }

    Surface getSurface() {
        return holder.getSurface();
    }

    /** Draws a w x h NV12 picture stretched over the surface, when the surface can be drawn on. */
    void draw(byte[] picture, int w, int h) {
        // lockCanvas gives null while the surface is not ready to be drawn on, and the picture is
        // then dropped.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(ColorFormatAndRotationHandler.toArgb(picture, w, h), w, h, Bitmap.Config.ARGB_8888);
        // A null source rect takes the whole bitmap, and the destination rect scales it to the
        // canvas size without keeping the aspect ratio.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        holder.unlockCanvasAndPost(canvas);
    }
}
