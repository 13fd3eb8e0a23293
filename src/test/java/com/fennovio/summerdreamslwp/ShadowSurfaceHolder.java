package com.fennovio.summerdreamslwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper surface that Robolectric lacks: each lockCanvas draws on a new bitmap of the
 * surface's size, and unlockCanvasAndPost keeps it as the last frame and counts it. Reset in
 * @Before.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowSurfaceHolder {

    static int width;
    static int height;
    static Bitmap drawing;
    static Bitmap frame;
    static int posted;

    static void reset(int surfaceWidth, int surfaceHeight) {
        width = surfaceWidth;
        height = surfaceHeight;
        drawing = null;
        frame = null;
        posted = 0;
    }

    @Implementation
    protected Canvas lockCanvas() {
        drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        frame = drawing;
        posted++;
    }
}
