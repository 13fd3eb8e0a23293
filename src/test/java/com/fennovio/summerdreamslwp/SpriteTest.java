/*
 * Checks how Sprite handles the screen edge for each type and how it treats its behaviour list.
 * Each test builds sprites for a 480x800 screen and calls render once, so one move and one edge
 * check have run before the asserts.
 */
package com.fennovio.summerdreamslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

    /**
     * One 480x800 canvas serves every render; its pixels are never read, only the moves that
     * render makes.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    /** A 20x20 sprite moving 5 px right and down, on layer 99 so no random turn applies. */
    private Sprite sprite(SpriteType type, int x, int y) {
        SpriteParameters parameters = new SpriteParameters();
        parameters.setType(type);
        parameters.setGravity(5);
        parameters.setWind(5);
        Sprite sprite = new Sprite(RuntimeEnvironment.getApplication(), 99,
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), parameters, 480, 800, 480, 0);
        sprite.setXPosition(x);
        sprite.setYPosition(y);
        // One render moves the sprite a single 5 px step, so the caller sees its state after the
        // edge check.
        sprite.render(canvas, 0);
        return sprite;
    }

    @Test
    public void spritesLeavingTheScreenBounceRespawnOrWrapByType() {
        // Starting at y 801, below the 800 px screen, a butterfly turns back: its delta goes from
        // 5 to -5 and it steps to 801 - 5 = 796.
        Sprite butterfly = sprite(SpriteType.BUTTERFLY, 100, 801);
        assertEquals(-5, butterfly.getYDelta());
        assertEquals(796, butterfly.getYPosition());

        // A leaf keeps falling at 5 and reappears above the top instead.
        Sprite leaf = sprite(SpriteType.LEAF, 100, 801);
        assertEquals(5, leaf.getYDelta());
        assertTrue(leaf.getYPosition() < 0);

        // Rain that leaves past the right edge respawns above the top, at an x below 250.
        Sprite rain = sprite(SpriteType.RAIN, 481, 100);
        assertTrue(rain.getYPosition() < 0);
        assertTrue(rain.getXPosition() < 250);

        Sprite still = sprite(SpriteType.STATIC, 481, 100);
        // A static sprite wraps to one width left of the screen, -20, then moves 5; its y simply
        // steps from 100 to 105.
        assertEquals(-20 + 5, still.getXPosition());
        assertEquals(105, still.getYPosition());
    }

    @Test
    public void aNullBehaviourIsSkippedWhenDrawnAsTheConstructorsSkipIt() {
        SpriteParameters parameters = new SpriteParameters();
        // The null entry comes before a real behaviour, so the test passes only if render skips it
        // without throwing; there is no assert.
        parameters.addBehavior(null);
        parameters.addBehavior(SpriteBehavior.SCALE);
        Sprite sprite = new Sprite(RuntimeEnvironment.getApplication(), 99,
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), parameters, 480, 800, 480, 0);
        sprite.render(canvas, 0);
    }
}
