package com.fennovio.summerdreamslwp;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Does what the system does for a wallpaper: binds the service, creates its engine, hands it a
 * surface of the given size, shows and hides it, and delivers touches and frame time.
 */
class EngineHost {

    final WallpaperService.Engine engine;
    private long downTime;

    EngineHost(int width, int height) {
        ShadowWallpaperEngine.preview = false;
        ShadowWallpaperEngine.visible = false;
        ShadowSurfaceHolder.reset(width, height);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void show(boolean visible) {
        ShadowWallpaperEngine.visible = visible;
        engine.onVisibilityChanged(visible);
    }

    /** Lets the engine's own frame loop run for that long. */
    void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Exactly that many frames, each drawn at once as the engine's loop draws it. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            ((LiveWallpaperService.WallpaperEngine) engine).drawFrame();
        }
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Presses at (x0, y), moves in steps of dx to x1 with a frame after each move, and lifts. */
    void drag(int x0, int x1, int dx, int y) {
        touch(MotionEvent.ACTION_DOWN, x0, y);
        for (int x = x0 + dx; dx > 0 ? x <= x1 : x >= x1; x += dx) {
            touch(MotionEvent.ACTION_MOVE, x, y);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x1, y);
    }

    int pixel(int x, int y) {
        return ShadowSurfaceHolder.frame.getPixel(x, y);
    }

    /** The encrypted name of the first asset whose plain name contains the word. */
    static String asset(String word) throws Exception {
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("")) {
            if (Ncdr.decryptName(name).contains(word)) {
                return name;
            }
        }
        throw new AssertionError("no asset " + word);
    }

    /** The engine's own list of live sprites of the given name ("sprites", "sparks"). */
    @SuppressWarnings("unchecked")
    List<Sprite> sprites(String field) throws Exception {
        Field f = engine.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (List<Sprite>) f.get(engine);
    }
}
