/*
 * Drives each touch effect through EngineHost with ground_2_vert as a fixed background and no
 * random layers, so that sampled pixels read TEAL wherever no effect covers them. Each test stores
 * one "effects" value, shows the engine, touches it, and then reads pixels of the last posted
 * frame or counts the "sparks" sprite list.
 */
package com.fennovio.summerdreamslwp;

import static com.fennovio.summerdreamslwp.WallpaperEngineTest.TEAL;
import static com.fennovio.summerdreamslwp.WallpaperEngineTest.fixedBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchEffectsTest {

    private EngineHost show(String effect) throws Exception {
        fixedBackground();
        // The effect is stored before show(true), which is when the engine reads the settings.
        EngineHost.prefs().edit().putString("effects", effect).commit();
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        return host;
    }

    @Test
    public void glassIsErasedByAStrokeAndComesBackOnceItFades() throws Exception {
        EngineHost host = show("drops_on_glass");
        // Before any touch, the glass covers the sampled point.
        assertNotEquals(TEAL, host.pixel(200, 200));
        host.drag(100, 300, 20, 200);
        assertEquals(TEAL, host.pixel(200, 200));
        // 150 frames after the stroke the wiped spot is still clear, and by 210 it has fogged
        // again, so the glass returns between those two counts.
        host.frames(150);
        assertEquals(TEAL, host.pixel(200, 200));
        host.frames(60);
        assertNotEquals(TEAL, host.pixel(200, 200));

        // a stroke's counter does not outlive a hide and show
        host.drag(100, 300, 20, 200);
        // Had the first stroke's 100 frames carried over, the second stroke's 150 would make 250,
        // past the 210 by which glass returns; the clear pixel shows that the count started over.
        host.frames(100);
        host.show(false);
        host.show(true);
        host.drag(100, 300, 20, 200);
        host.frames(150);
        assertEquals(TEAL, host.pixel(200, 200));
    }

    @Test
    public void webIsErasedByAStroke() throws Exception {
        EngineHost host = show("web_enabled");
        int web = host.pixel(200, 200);
        assertNotEquals(TEAL, web);
        host.drag(100, 300, 20, 200);
        assertEquals(TEAL, host.pixel(200, 200));
        // (200, 400) lies off the stroke, so the web there keeps its colour: erasing stays local
        // to the stroke.
        assertEquals(web, host.pixel(200, 400));
    }

    @Test
    public void plainOverlayIsDrawnAndNotErased() throws Exception {
        EngineHost host = show("overlay_enabled");
        int overlay = host.pixel(240, 400);
        assertNotEquals(TEAL, overlay);
        // The overlay covers the centre but not the corner, where the ground still shows.
        assertEquals(TEAL, host.pixel(20, 20));
        host.drag(160, 320, 20, 400);
        assertEquals(overlay, host.pixel(240, 400));
    }

    @Test
    public void sparksFollowADragAndGoOffScreenOrAfterTwoSeconds() throws Exception {
        EngineHost host = show("sparks_enabled");
        host.touch(MotionEvent.ACTION_DOWN, 300, 300);
        // Five moves, at x 290 down to 250, each add one spark, hence the count of 5 right after.
        for (int x = 290; x >= 250; x -= 10) {
            host.touch(MotionEvent.ACTION_MOVE, x, 300);
        }
        assertEquals(5, host.sprites("sparks").size());
        host.frames(1);
        // the first spark flies back to (-1, -1), off screen
        assertEquals(4, host.sprites("sparks").size());
        // Sleeping past two seconds of wall-clock time lets the next frame drop every spark by
        // age.
        Thread.sleep(2100);
        host.frames(1);
        assertEquals(0, host.sprites("sparks").size());
    }

    @Test
    public void aTapBurstsTenFireworkSpritesWithTrails() throws Exception {
        EngineHost host = show("fireworks_enabled");
        host.tap(240, 200);
        assertEquals(10, host.sprites("sparks").size());
        host.frames(3);
        int red = 0;
        // Scans the 120x120 square centred on the tap for strongly red pixels; more than 100 of
        // them shows that the burst and its trails were drawn around (240, 200).
        for (int x = 180; x < 300; x++) {
            for (int y = 140; y < 260; y++) {
                if (Color.red(host.pixel(x, y)) > 200) {
                    red++;
                }
            }
        }
        assertTrue(red > 100);
    }

    @Test
    public void aTapPlacesAStampCentredOnTheTouch() throws Exception {
        EngineHost host = show("stamps_enabled");
        host.tap(300, 200);
        host.frames(1);
        int stamp = host.pixel(300, 200);
        // The stamp is one of two colours, and 60 px below the tap the ground shows, so the stamp
        // reaches less than 60 px down from its centre.
        assertTrue(stamp == 0xFFFF6496 || stamp == 0xFFC8FF00);
        assertEquals(TEAL, host.pixel(300, 260));
    }
}
