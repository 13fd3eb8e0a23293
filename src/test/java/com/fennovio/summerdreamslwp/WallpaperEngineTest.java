/*
 * Runs the wallpaper engine end to end through EngineHost and the surface and engine shadows. It
 * covers drawing, freeing on hide, settings reload, the gallery, fixed-background panning, random
 * layers, rain, mist, sound and the double tap. Tests store settings through EngineHost.prefs()
 * before show(true) and judge frames by single pixels against known ground colours. The static
 * helpers are shared with TouchEffectsTest.
 */
package com.fennovio.summerdreamslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {

    /**
     * These are the colours at the top of each ground image, in portrait and in landscape; they
     * let a finished fade be told apart from a blend.
     */
    static final List<Integer> PORTRAIT_GROUNDS = Arrays.asList(0xFFE68228, 0xFF28AAAA, 0xFF9646BE);
    static final List<Integer> LANDSCAPE_GROUNDS = Arrays.asList(0xFFC83C3C, 0xFF3CA03C, 0xFF3C5AC8);
    /**
     * TEAL equals the second portrait ground; tests expect it wherever the fixed background shows
     * with nothing drawn over it.
     */
    static final int TEAL = 0xFF28AAAA;

    /** Turns off the random layers, whose sprites could cover the pixels that a test reads. */
    static void noRandomLayers() {
        // Turns off layers 0 and 1 through their seekBarEnabled keys.
        EngineHost.prefs().edit().putBoolean("seekBarEnabled0", false).putBoolean("seekBarEnabled1", false).commit();
    }

    /** ground_2_vert as the fixed background, without random layers. */
    static void fixedBackground() throws Exception {
        noRandomLayers();
        // Stores the value that EngineHost.asset gives for that name as the chosen background.
        EngineHost.prefs().edit().putString("listBackground", EngineHost.asset("ground_2_vert")).commit();
    }

    @Test
    public void drawsWhileVisibleFreesWhenHiddenAndReloadsNewSettings() throws Exception {
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        host.run(1000);
        // Between 25 and 50 frames in one second means a frame every 20 to 40 ms; Resources holds
        // three loaded images.
        assertTrue(ShadowSurfaceHolder.posted >= 25 && ShadowSurfaceHolder.posted <= 50);
        assertEquals(3, Resources.getAnInstance().sprites.size());

        host.show(false);
        int posted = ShadowSurfaceHolder.posted;
        host.run(1000);
        // While the engine is hidden, no frame is posted and the loaded images are dropped.
        assertEquals(posted, ShadowSurfaceHolder.posted);
        assertTrue(Resources.getAnInstance().sprites.isEmpty());

        fixedBackground();
        EngineHost.prefs().edit().putString("effects", "drops_on_glass").commit();
        // Setting the flag marks the settings as changed; show(true) must reload and clear it,
        // after which the drops cover a point that was ground.
        SettingsFragmentActivity.sharedPreferenceChanged = true;
        host.show(true);
        assertFalse(SettingsFragmentActivity.sharedPreferenceChanged);
        assertNotEquals(TEAL, host.pixel(240, 200));
    }

    @Test
    public void galleryFadesThroughTheOrientationsGroundsInOrderEachInAboutTwoSeconds() throws Exception {
        noRandomLayers();
        EngineHost.prefs().edit().putString("period", "1").commit();
        EngineHost landscape = new EngineHost(800, 480);
        landscape.show(true);
        // Landscape draws from its own list, so its first ground is one of the landscape colours.
        assertTrue(LANDSCAPE_GROUNDS.contains(landscape.pixel(400, 10)));
        landscape.show(false);

        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        List<Integer> shown = new ArrayList<>();
        shown.add(host.pixel(240, 10));
        for (int i = 0; i < 3; i++) {
            shown.add(nextGround(host, shown.get(i)));
        }
        // the three grounds, each once, then the first again
        assertTrue(PORTRAIT_GROUNDS.containsAll(shown));
        // The first three readings are distinct and the fourth repeats the first, so the gallery
        // visits each portrait ground once before wrapping.
        assertEquals(3, new HashSet<>(shown.subList(0, 3)).size());
        assertEquals(shown.get(0), shown.get(3));

        host.show(false);
        host.show(true);
        // Hiding and showing keeps the ground that stood last, and the gallery goes on from there
        // rather than from the start.
        assertEquals(shown.get(3).intValue(), host.pixel(240, 10));
        assertEquals(shown.get(1).intValue(), nextGround(host, shown.get(3)));

        // turned to a landscape list shorter than the images passed, the gallery starts within it
        List<?> landscapes = host.sprites("imageLandscapeList");
        // Only the first landscape image remains, so any position past it is out of range for the
        // new list.
        landscapes.subList(1, landscapes.size()).clear();
        // The shadow must take the new size first, or lockCanvas would keep drawing 480x800
        // bitmaps after the resize.
        ShadowSurfaceHolder.reset(800, 480);
        host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
        assertTrue(LANDSCAPE_GROUNDS.contains(host.pixel(400, 10)));
    }

    /** Draws frames at the engine's pace until another ground stands; that fade takes about 2 s. */
    static int nextGround(EngineHost host, int from) throws InterruptedException {
        long start = System.currentTimeMillis();
        int now = from;
        // Mid-fade pixels are blends that match no listed ground, so the loop waits until a
        // different listed ground stands, failing after 5 s.
        while (now == from || !PORTRAIT_GROUNDS.contains(now)) {
            assertTrue(System.currentTimeMillis() - start < 5000);
            Thread.sleep(40);
            host.frames(1);
            now = host.pixel(240, 10);
        }
        // A change in under 1.5 s would mean the fade was cut short.
        assertTrue(System.currentTimeMillis() - start > 1500);
        return now;
    }

    @Test
    public void fixedBackgroundIsDrawnAtTwiceTheWidthAndPansClamped() throws Exception {
        fixedBackground();
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        // A non-ground pixel at (48, 560) is kept to track how far the image pans.
        int swing = host.pixel(48, 560);
        assertEquals(TEAL, host.pixel(240, 200));
        assertNotEquals(TEAL, swing);

        host.drag(200, 300, 100, 100);
        // A 100 px drag moves the image 100 px right: the pixel now reads at 148, and ground shows
        // where it was.
        assertEquals(TEAL, host.pixel(48, 560));
        assertEquals(swing, host.pixel(148, 560));

        // However far this drag goes, the pixel stops at 288, 240 px on from 48, so the pan is
        // clamped.
        host.drag(0, 2000, 1000, 100);
        host.frames(1);
        assertEquals(TEAL, host.pixel(5, 100));
        assertEquals(swing, host.pixel(288, 560));

        host.drag(2000, 0, -1000, 100);
        host.frames(1);
        // Dragging as far the other way still leaves ground at the right edge, so the image covers
        // the screen there too.
        assertEquals(TEAL, host.pixel(475, 100));
    }

    @Test
    public void randomLayersHaveTheStoredCountAndATapPushesThem() throws Exception {
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        // With the stored defaults, the layers hold 10, 10 and 1 sprites.
        assertEquals(10 + 10 + 1, host.sprites("sprites").size());
        host.show(false);

        // Reducing layer 0 to one sprite and turning layer 1 off leaves two sprites.
        EngineHost.prefs().edit().putInt("seekBar0", 1).putBoolean("seekBarEnabled1", false).commit();
        host.show(true);
        List<Sprite> sprites = host.sprites("sprites");
        assertEquals(2, sprites.size());
        Sprite butterfly = sprites.get(0);
        assertTrue(butterfly.isTrajectoryRandom());
        butterfly.setXPosition(200);
        butterfly.setYPosition(300);
        // The deltas are read before the tap, so the expected position is one ordinary step plus
        // the push.
        int dx = butterfly.getXDelta();
        int dy = butterfly.getYDelta();
        // The sprite is placed at (200, 300) first, so a tap at its centre is sure to hit it.
        host.tap(200 + butterfly.getWidth() / 2, 300 + butterfly.getHeight() / 2);
        host.frames(1);
        // pushed up-left with a counter of (800 / 5 - 0) / 10 = 16
        assertEquals(200 + dx - 16, butterfly.getXPosition());
        assertEquals(300 + dy - 16, butterfly.getYPosition());
    }

    @Test
    public void rainLayerLoadsOnlyWhenChosenWithAHundredDrops() throws Exception {
        EngineHost.prefs().edit().putString("effects", "rain_enabled").commit();
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        // Choosing rain loads a fourth image, second in the name list, and adds a layer of 100
        // drops.
        assertEquals(4, Resources.getAnInstance().sprites.size());
        assertEquals(10 + 100 + 10 + 1, host.sprites("sprites").size());
        assertTrue(Resources.getAnInstance().spritesNames.get(1).contains("_rain"));
    }

    @Test
    public void mistCoversTheBottomOfTheScreen() throws Exception {
        fixedBackground();
        EngineHost.prefs().edit().putBoolean("mist_enabled", true).commit();
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        // Midway down the ground shows, but near the bottom the mist covers it.
        assertEquals(TEAL, host.pixel(400, 600));
        assertNotEquals(TEAL, host.pixel(400, 790));
        host.frames(10);
        // After ten frames, the mist still covers the bottom-right corner.
        assertNotEquals(TEAL, host.pixel(470, 790));
    }

    @Test
    public void aTapInTheMiddlePlaysASoundAtTheStoredVolume() throws Exception {
        EngineHost.prefs().edit().putInt("volumeLevel", 30).commit();
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        // A tap near the corner plays nothing; only a tap in the middle starts the player.
        host.tap(50, 50);
        assertFalse(Resources.getAnInstance().mediaPlayer.isPlaying());
        host.tap(240, 400);
        ShadowMediaPlayer player = shadowOf(Resources.getAnInstance().mediaPlayer);
        assertTrue(Resources.getAnInstance().mediaPlayer.isPlaying());
        // A stored level of 30 becomes a volume of 0.3.
        assertEquals(0.3f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void doubleTapOpensSettingsUnlessTurnedOff() throws Exception {
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        doubleTap(host);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // With double_tap off, the same gesture starts no activity.
        EngineHost.prefs().edit().putBoolean("double_tap", false).commit();
        doubleTap(host);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void doubleTap(EngineHost host) {
        host.tap(100, 700);
        // The second tap comes 80 ms after the first and needs only its ACTION_DOWN to open
        // settings.
        host.run(80);
        host.touch(MotionEvent.ACTION_DOWN, 100, 700);
    }
}
