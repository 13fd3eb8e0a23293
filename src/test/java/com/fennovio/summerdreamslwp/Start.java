package com.fennovio.summerdreamslwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the wallpaper as Android would, with Robolectric as the host: binds the service, hands the
 * engine a 480x800 surface, shows it, taps, drags and double-taps, then opens the settings screen
 * that the double tap asked for. Frames and a screenshot go to target/run/.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final File out = new File("target/run");
    private long downTime;

    @Test
    public void run() throws Exception {
        out.mkdirs();
        ShadowWallpaperEngine.preview = false;
        ShadowWallpaperEngine.visible = false;
        ShadowSurfaceHolder.reset(480, 800);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));

        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        ShadowWallpaperEngine.visible = true;
        engine.onVisibilityChanged(true);

        frames(25);
        save(ShadowSurfaceHolder.frame, "frame-1.png");
        touch(engine, MotionEvent.ACTION_DOWN, 240, 400);
        touch(engine, MotionEvent.ACTION_UP, 240, 400);
        frames(25);
        save(ShadowSurfaceHolder.frame, "frame-2.png");
        touch(engine, MotionEvent.ACTION_DOWN, 300, 300);
        for (int x = 300; x >= 100; x -= 20) {
            touch(engine, MotionEvent.ACTION_MOVE, x, 300);
            frames(1);
        }
        touch(engine, MotionEvent.ACTION_UP, 100, 300);
        frames(25);
        save(ShadowSurfaceHolder.frame, "frame-3.png");
        for (int i = 0; i < 2; i++) {
            touch(engine, MotionEvent.ACTION_DOWN, 100, 700);
            touch(engine, MotionEvent.ACTION_UP, 100, 700);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ShadowWallpaperEngine.visible = false;
        engine.onVisibilityChanged(false);
        engine.onDestroy();

        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        save(screenshot, "settings.png");
    }

    private void frames(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40L * count));
    }

    private void touch(WallpaperService.Engine engine, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        File file = new File(out, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + file.getPath());
    }
}
