/*
 * Drives the settings screens under Robolectric. Each button of the main screen starts
 * SettingsFragmentActivity with a page value in the FRAGMENT extra. The static helpers, which
 * LayeredSceneTest also uses, build that recorded intent into an activity, render a preference's
 * row, and pick a row of the latest list dialog. The tests check each page's preferences, that
 * moving sliders and boxes writes the shared preferences the engine reads, that list picks are
 * stored, and that the ad banner appears only after the main screen receives an adProcessed
 * result.
 */
package com.fennovio.summerdreamslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static SettingsActivity settings() {
        // setup takes the activity through create, start and resume, so its views and web view are
        // ready when it returns.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Clicks a button of the settings screen and starts the page that it asked for. */
    static SettingsFragmentActivity page(SettingsActivity settings, int button) {
        // The click only records the started intent. It is read back and built by hand, because
        // Robolectric does not launch the next activity by itself.
        settings.findViewById(button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
    }

    static View view(Activity page, Preference preference) {
        // A null convert view makes a fresh row that the preference binds, with the page's list as
        // parent.
        return preference.getView(null, (ListView) page.findViewById(android.R.id.list));
    }

    /** Picks a row of the open list dialog, as a user's tap does. */
    static void pick(int row) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The click runs the dialog list's item handler. Idling the main looper then runs whatever
        // the click or the dismiss posted, before the test reads the stored value.
        dialog.getListView().performItemClick(null, row, row);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenShowsItsButtonsOpensEachPageAndLoadsThePromotion() {
        SettingsActivity settings = settings();
        int[] buttons = {R.id.settings_common_button, R.id.settings_animations_button,
                R.id.settings_backgrounds_button, R.id.settings_effects_button};
        for (int i = 0; i < buttons.length; i++) {
            // The loop pairs button i with SettingsFragment.values()[i], so the button order must
            // follow the enum order.
            assertEquals(View.VISIBLE, settings.findViewById(buttons[i]).getVisibility());
            settings.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(SettingsFragmentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(SettingsFragmentActivity.SettingsFragment.values()[i], intent.getExtras().get("FRAGMENT"));
        }
        WebView web = settings.findViewById(R.id.apps_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(settings.getPackageName()));
        settings.findViewById(R.id.settings_exit_button).performClick();
        assertTrue(settings.isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utilities.isInternetConnection returns false, and a newly built
        // screen loads no URL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(shadowOf((WebView) settings().findViewById(R.id.apps_web_view)).getLastLoadedUrl());
    }

    @Test
    public void commonPageHoldsTimingVolumeAndDoubleTap() {
        SettingsFragmentActivity page = page(settings(), R.id.settings_common_button);
        assertNotNull(page.findPreference("transition"));
        assertNotNull(page.findPreference("period"));
        assertNotNull(page.findPreference("double_tap"));
        SeekBar volume = view(page, page.findPreference("volumeLevel")).findViewById(R.id.seekbar_value);
        // 50 is not SeekBarPref's own fallback of 10, so it comes from the declared default. 100
        // is the maximum of the XML form.
        assertEquals(50, volume.getProgress());
        assertEquals(100, volume.getMax());
        // Once bound, the slider's listener is attached, so setting progress from code is
        // persisted at once.
        volume.setProgress(70);
        assertEquals(70, EngineHost.prefs().getInt("volumeLevel", 0));
    }

    @Test
    public void animationsPageHasASliderAndSwitchPerRandomLayer() {
        SettingsFragmentActivity page = page(settings(), R.id.settings_animations_button);
        PreferenceCategory sliders = (PreferenceCategory) page.findPreference("animationsCategory");
        // There is one slider per layer with a random trajectory, keyed "seekBar" plus the layer
        // index, and this asset set has two such layers.
        assertEquals(2, sliders.getPreferenceCount());
        assertEquals("seekBar0", sliders.getPreference(0).getKey());
        assertEquals("seekBar1", sliders.getPreference(1).getKey());
        View row = view(page, sliders.getPreference(0));
        // Only the layer constructor sets an icon, made from the layer's picture.
        assertNotNull(((ImageView) row.findViewById(android.R.id.icon)).getDrawable());
        SeekBar count = row.findViewById(R.id.seekbar_value);
        // With no declared default and nothing stored, a layer slider starts at SeekBarPref's
        // fallback of 10.
        assertEquals(10, count.getProgress());
        count.setProgress(4);
        assertEquals(4, EngineHost.prefs().getInt("seekBar0", 0));
        CheckBox enabled = row.findViewById(R.id.seekbar_enabled);
        // An enabled flag that was never stored reads as true.
        assertTrue(enabled.isChecked());
        enabled.performClick();
        // The click clears the box, and onCheckedChanged writes false under seekBarEnabled0.
        assertFalse(EngineHost.prefs().getBoolean("seekBarEnabled0", true));
    }

    @Test
    public void withRainChosenItsSliderReachesAHundredAndEachSliderDrivesItsEngineLayer() {
        // Stored before the page opens, so the page builds its sliders with rain chosen.
        EngineHost.prefs().edit().putString("effects", "rain_enabled").commit();
        SettingsFragmentActivity page = page(settings(), R.id.settings_animations_button);
        PreferenceCategory sliders = (PreferenceCategory) page.findPreference("animationsCategory");
        Resources resources = Resources.getAnInstance();
        // Loads the layers with the page as context, so the page's keys can be checked against the
        // indices of spritesParameters.
        resources.LoadResources(page, 480, 800);
        int random = 0;
        for (SpriteParameters parameters : resources.spritesParameters) {
            random += parameters.isTrajectoryRandom() ? 1 : 0;
        }
        assertEquals(random, sliders.getPreferenceCount());
        for (int i = 0; i < sliders.getPreferenceCount(); i++) {
            // The key's suffix is the layer index in Resources' parallel lists; for example,
            // seekBar3 maps to spritesParameters.get(3).
            int layer = Integer.parseInt(sliders.getPreference(i).getKey().substring("seekBar".length()));
            assertTrue(resources.spritesParameters.get(layer).isTrajectoryRandom());
            SeekBar count = view(page, sliders.getPreference(i)).findViewById(R.id.seekbar_value);
            boolean rain = resources.spritesNames.get(layer).contains("_rain");
            // A rain layer starts at 100 out of 100, and every other layer at 10 out of 50.
            assertEquals(rain ? 100 : 10, count.getProgress());
            assertEquals(rain ? 100 : 50, count.getMax());
        }
    }

    @Test
    public void backgroundsPageOpensTheListOfGalleryAndGroundsAndStoresThePick() {
        SettingsFragmentActivity page = page(settings(), R.id.settings_backgrounds_button);
        // Opening the page shows its list dialog at once, with rows that carry the listitem text
        // and image views.
        ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Four rows: the dynamic gallery first, then three grounds.
        assertEquals(4, rows.getCount());
        View gallery = rows.getView(0, null, null);
        assertEquals(page.getString(R.string.galleryDynamic), ((CheckedTextView) gallery.findViewById(R.id.listitem_text)).getText().toString());
        // With nothing stored, the gallery row is the checked one.
        assertTrue(((CheckedTextView) gallery.findViewById(R.id.listitem_text)).isChecked());
        // The gallery row has no asset name, so its image holds a drawable with a null bitmap.
        assertNull(((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.listitem_image)).getDrawable()).getBitmap());
        View ground = rows.getView(2, null, null);
        assertFalse(((CheckedTextView) ground.findViewById(R.id.listitem_text)).isChecked());
        assertNotNull(((ImageView) ground.findViewById(R.id.listitem_image)).getDrawable());

        // Picks the second ground, whose encrypted entry value becomes the stored string.
        pick(2);
        ListPreference list = (ListPreference) page.findPreference("listBackground");
        String stored = EngineHost.prefs().getString("listBackground", null);
        assertEquals(list.getEntryValues()[2], stored);
        // Every ground offered carries the same orientation suffix as the stored pick.
        String postfix = Ncdr.decryptName(stored).contains("_hor") ? "_hor" : "_vert";
        for (int i = 1; i < 4; i++) {
            String name = Ncdr.decryptName(list.getEntryValues()[i].toString());
            assertTrue(name.startsWith("ground_") && name.contains(postfix));
        }
        // On reopening, row 2 is checked, so the checked row follows the stored value.
        page(settings(), R.id.settings_backgrounds_button);
        rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertTrue(((CheckedTextView) rows.getView(2, null, null).findViewById(R.id.listitem_text)).isChecked());
    }

    @Test
    public void effectsPageOpensTheListOfTheAssetsEffectsAndStoresThePick() {
        SettingsFragmentActivity page = page(settings(), R.id.settings_effects_button);
        ListPreference effects = (ListPreference) page.findPreference("effects");
        // The first 12 entry values are compared as a set, so their order does not matter, and the
        // next line requires exactly 12 entries.
        assertEquals(new HashSet<>(Arrays.asList("0", "drops_on_glass", "misted_glass", "frozen_glass",
                "crash_glass", "overlay_enabled", "rain_enabled", "snowfall_enabled", "sparks_enabled",
                "fireworks_enabled", "stamps_enabled", "web_enabled")),
                new HashSet<>(Arrays.asList(Arrays.copyOf(effects.getEntryValues(), 12, String[].class))));
        assertEquals(12, effects.getEntries().length);
        assertNotNull(page.findPreference("mist_enabled"));

        // Reset first, so that only this pick can have set the flag.
        SettingsFragmentActivity.sharedPreferenceChanged = false;
        // The row is found by its value, because the test does not fix the list order.
        int rain = Arrays.asList(effects.getEntryValues()).indexOf("rain_enabled");
        pick(rain);
        assertEquals("rain_enabled", EngineHost.prefs().getString("effects", null));
        assertTrue(SettingsFragmentActivity.sharedPreferenceChanged);
    }

    @Test
    public void pagesShowTheBannerOnlyOnceTheInterstitialWasProcessed() {
        SettingsActivity settings = settings();
        LinearLayout banner = page(settings, R.id.settings_common_button).findViewById(R.id.adViewBanner_LinearLayout);
        // Until the interstitial result arrives, the banner layout stays empty.
        assertEquals(0, banner.getChildCount());

        // Delivers an adProcessed result to the main screen, after which a newly opened page holds
        // one AdView.
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("adProcessed", true));
        banner = page(settings, R.id.settings_effects_button).findViewById(R.id.adViewBanner_LinearLayout);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }
}
