package com.fennovio.summerdreamslwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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

    @Test
    public void run() throws Exception {
        out.mkdirs();
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        host.run(1000);
        save(ShadowSurfaceHolder.frame, "frame-1.png");
        host.tap(240, 400);
        host.run(1000);
        save(ShadowSurfaceHolder.frame, "frame-2.png");
        host.drag(300, 100, -20, 300);
        host.run(1000);
        save(ShadowSurfaceHolder.frame, "frame-3.png");
        host.tap(100, 700);
        host.run(80);
        host.tap(100, 700);
        host.show(false);
        host.engine.onDestroy();

        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        save(screenshot, "settings.png");
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        File file = new File(out, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + file.getPath());
    }
}
