/*
 * Exercises the shared Resources instance against the shipped assets. It covers loading sprites, a
 * sound and grounds for both orientations, the sprite parameters taken from words in asset names,
 * the cutting of sprite strips to whole frames, and the sizes of backgrounds and overlays. The
 * instance comes from getAnInstance and is reloaded within a test wherever its lists are read.
 */
package com.fennovio.summerdreamslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources resources = Resources.getAnInstance();

    /**
     * spritesNames and spritesParameters are parallel lists, so the index of the first name
     * containing the word also gives that layer's parameters.
     */
    private SpriteParameters layer(String word) {
        for (int i = 0; i < resources.spritesNames.size(); i++) {
            if (resources.spritesNames.get(i).contains(word)) {
                return resources.spritesParameters.get(i);
            }
        }
        throw new AssertionError("no layer " + word);
    }

    @Test
    public void loadsSpritesSoundsAndGroundsForEitherOrientation() throws Exception {
        // Gives each media source a 200 ms duration and no preparation delay, so that playSound
        // can succeed under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        for (int[] size : new int[][] {{480, 800}, {800, 480}}) {
            // Cleared before each size, so the second load does not add to the first. Each load
            // must give three sprites.
            resources.clear();
            resources.LoadResources(app, size[0], size[1]);
            assertEquals(3, resources.sprites.size());
            assertTrue(resources.playSound(app));
            // A portrait display uses the vertical ground, a landscape display the horizontal one.
            String ground = EngineHost.asset(size[0] < size[1] ? "ground_1_vert" : "ground_1_hor");
            Bitmap bitmap = resources.getBitmap(app, ground, size[0], size[1]);
            // Each ground is scaled to the full display height.
            assertEquals(size[1], bitmap.getHeight());
        }
    }

    @Test
    public void spriteNameWordsSetTheLayersParameters() {
        // The snowfall effect is stored before loading, because the snowfall layer is looked up
        // below.
        EngineHost.prefs().edit().putString("effects", "snowfall_enabled").commit();
        resources.LoadResources(app, 480, 800);

        SpriteParameters butterfly = layer("butterfly");
        assertEquals(SpriteType.BUTTERFLY, butterfly.getType());
        assertTrue(butterfly.isTrajectoryRandom());
        assertEquals(2, butterfly.getFrames());
        assertEquals(8, butterfly.getSize());
        assertEquals(200, butterfly.getDelay());
        // 5gr and 5wd at 800 px: 800 * 5 / 1000
        assertEquals(4, butterfly.getGravity());
        assertEquals(4, butterfly.getWind());

        SpriteParameters leaf = layer("leaf");
        assertEquals(2, leaf.getGravity());
        assertEquals(-1, leaf.getWind());
        assertEquals(Collections.singletonList(SpriteBehavior.ROTATE), leaf.getBehaviors());
        // 1wd at 800 px is 0.8, raised to 1
        assertEquals(1, layer("snowfall").getWind());
        assertEquals(SpriteType.SNOWFALL, layer("snowfall").getType());

        SpriteParameters swing = layer("swing");
        // The position is a percent offset from the centre: 20 to the left and 20 down, as a
        // Point.
        assertEquals(new Point(-20, 20), swing.getPosition());
        assertEquals(SpriteType.STATIC, swing.getType());
        assertEquals(Arrays.asList(SpriteBehavior.PENDULUM), swing.getBehaviors());
    }

    @Test
    public void spriteStripsAreCutToAWidthOfWholeFrames() {
        // an 82x40 strip of 2 frames, 8% high: 64 high gives 131 wide, cut to 130
        resources.LoadResources(app, 480, 800);
        assertEquals(130, resources.sprites.get(0).getWidth());
        assertEquals(64, resources.sprites.get(0).getHeight());
        // 38 high gives 77 wide, cut to 76
        resources.LoadResources(app, 800, 480);
        assertEquals(76, resources.sprites.get(0).getWidth());
    }

    @Test
    public void backgroundsCoverTheDisplayAndOverlaysFollowItsOrientation() throws Exception {
        Bitmap portrait = resources.getBitmap(app, EngineHost.asset("ground_1_vert"), 960, 800);
        assertEquals(960, portrait.getWidth());
        assertEquals(800, portrait.getHeight());
        // A horizontal ground scaled to the 800 px height keeps its ratio, so it comes out wider
        // than the 480 px display.
        Bitmap wide = resources.getBitmap(app, EngineHost.asset("ground_1_hor"), 480, 800);
        assertEquals(1333, wide.getWidth());
        assertEquals(800, wide.getHeight());

        // Overlays are stretched to the display width. A portrait request for the _hor name and a
        // landscape request for the plain name give different blue values at the centre (within
        // 2), so each gets its own picture.
        Bitmap tall = resources.getOverlay(app, "drops_on_glass_hor", 480, 800);
        assertEquals(480, tall.getWidth());
        assertEquals(195, Color.blue(tall.getPixel(240, 400)), 2);
        Bitmap flat = resources.getOverlay(app, "drops_on_glass", 800, 480);
        assertEquals(800, flat.getWidth());
        assertEquals(255, Color.blue(flat.getPixel(400, 240)), 2);
        // A square size matches neither orientation and yields null.
        assertNull(resources.getOverlay(app, "drops_on_glass", 500, 500));
    }
}
