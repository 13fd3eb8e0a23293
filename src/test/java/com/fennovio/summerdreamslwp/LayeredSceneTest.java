/*
 * Runs on the layered asset set and checks three things. The engine draws ground, sprite layer and
 * pinned bottom in place and pans them on a drag. A stamp sprite falls one gravity step per frame.
 * The settings of such a scene hide the gallery choices. Each engine test builds its own 480x800
 * EngineHost and reads pixels of the last drawn frame, comparing them with the colours expected at
 * each point.
 */
package com.fennovio.summerdreamslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A scene of background grounds and a sprite layer: background_1, background_2_bottom, sprite_1_block. */
@RunWith(LayeredRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayeredSceneTest {

    static final int GROUND = 0xFF5A3C1E;
    static final int BOTTOM = 0xFF1EC85A;
    static final int BLOCK = 0xFFDC1414;

    @Test
    public void groundsAndLayersInterleaveWithGroundZeroPanningAndBottomPinned() throws Exception {
        EngineHost host = new EngineHost(480, 800);
        // The pixels are read right after showing, so becoming visible must already draw a frame.
        host.show(true);
        assertEquals(GROUND, host.pixel(240, 100));
        assertEquals(BLOCK, host.pixel(240, 400));
        assertEquals(BOTTOM, host.pixel(240, 790));

        // This drags left from x=300 to x=250 in one step of -50 at height 100, drawing a frame
        // after the move. The block then shows at x=190 rather than 240 (50 px left) and ground
        // fills 240, while the bottom still covers the left edge.
        host.drag(300, 250, -50, 100);
        assertEquals(GROUND, host.pixel(240, 400));
        assertEquals(BLOCK, host.pixel(190, 400));
        assertEquals(BOTTOM, host.pixel(5, 790));
    }

    @Test
    public void aStampMovesOneStepAFrameHoweverManyLayersThereAre() throws Exception {
        EngineHost host = new EngineHost(480, 800);
        host.show(true);
        SpriteParameters parameters = new SpriteParameters();
        // Gravity 5 with every other field at its default gives a one-frame STATIC sprite whose y
        // should grow by exactly 5 per frame.
        parameters.setGravity(5);
        Sprite stamp = new Sprite(RuntimeEnvironment.getApplication(), 0,
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), parameters, 480, 800, 0, 0);
        // The stamp is added straight into the engine's own list by reflection, so the next frame
        // moves it like any other stamp.
        host.sprites("stamps").add(stamp);
        int y = stamp.getYPosition();
        host.frames(1);
        // One frame must move the stamp exactly 5, even though several layers are drawn in it; an
        // update per layer would show as a multiple of 5.
        assertEquals(y + 5, stamp.getYPosition());
    }

    @Test
    public void settingsOfALayeredSceneOfferNoGalleryChoices() {
        SettingsActivity settings = SettingsTest.settings();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_backgrounds_button).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_animations_button).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_effects_button).getVisibility());

        SettingsFragmentActivity common = SettingsTest.page(settings, R.id.settings_common_button);
        assertNull(common.findPreference("transition"));
        assertNull(common.findPreference("period"));
        assertNull(common.findPreference("volumeLevel"));

        SettingsFragmentActivity backgrounds = open(SettingsFragmentActivity.SettingsFragment.BACKGROUNDS);
        CharSequence[] values = ((ListPreference) backgrounds.findPreference("listBackground")).getEntryValues();
        // Two values, of which the second decrypts to the scene's one background file.
        assertEquals(2, values.length);
        assertEquals("background_1.png", Ncdr.decryptName(values[1].toString()));

        SettingsFragmentActivity effects = open(SettingsFragmentActivity.SettingsFragment.EFFECTS);
        assertEquals(1, ((ListPreference) effects.findPreference("effects")).getEntryValues().length);
        assertNull(effects.findPreference("mist_enabled"));
    }

    /**
     * Starts the page directly with the FRAGMENT extra, because the buttons that would start it
     * are hidden in this scene.
     */
    private SettingsFragmentActivity open(SettingsFragmentActivity.SettingsFragment fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsFragmentActivity.class)
                .putExtra("FRAGMENT", fragment);
        return Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
    }
}
