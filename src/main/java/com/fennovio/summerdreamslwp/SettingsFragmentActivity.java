/*
 * Shows one settings section as a PreferenceActivity, picked by the "FRAGMENT" enum extra: it
 * inflates that section's preference XML, then adds, removes or fills preferences according to
 * which decrypted asset names exist. Every section ends by showing a banner when the caller passed
 * adProcessed true, or else by trying the shared interstitial, which on success sets a result
 * carrying adProcessed true back to the caller. While resumed it listens to the shared preferences
 * and raises the static sharedPreferenceChanged flag on any change; nothing here clears it.
 */
package com.fennovio.summerdreamslwp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsFragmentActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Default shared preferences; the animations section reads the "effects" value from them.
	 */
	SharedPreferences prefs;
	enum SettingsFragment {
		COMMON, ANIMATIONS, BACKGROUNDS, EFFECTS
	}
	/**
	 * Static, so it is visible process-wide; set by any key change while this activity is resumed
	 * and never reset here.
	 */
	public static boolean sharedPreferenceChanged = false;

	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		sharedPreferenceChanged = true;
	}

	@Override
	protected void onResume() {
		// Depends on onCreate having inflated a preference screen; registering in onResume and
		// unregistering in onPause limits change tracking to while the screen is in front.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read first because every section ends by choosing between banner and interstitial from
		// it.
		adProcessed = getIntent().getBooleanExtra("adProcessed", false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.settings_fragment_layout);
		// Expected to be one of the four enum values SettingsActivity puts in the intent.
		SettingsFragment settingsFragment = ((SettingsFragment) getIntent()
				.getExtras().get("FRAGMENT"));
		String[] list = null;
		try {
			list = getAssets().list("");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (settingsFragment.equals(SettingsFragment.COMMON)) {
			addPreferencesFromResource(R.xml.settings_fragment_common);
			PreferenceScreen common_settings_screen = (PreferenceScreen) findPreference("common_settings_screen");
			ListPreference transition = (ListPreference) findPreference("transition");
			ListPreference period = (ListPreference) findPreference("period");
			SeekBarPref volume = (SeekBarPref) findPreference("volumeLevel");
			// Volume is removed up front and only added back below when a sound asset exists.
			common_settings_screen.removePreference(volume);
			for (String file : list) {
				file = Ncdr.decryptName(file);
				try {
					// Any asset containing "background" removes both the transition and period
					// preferences.
					if (file.contains("background")) {
						common_settings_screen.removePreference(transition);
						common_settings_screen.removePreference(period);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for (String file : list) {
				file = Ncdr.decryptName(file);
				try {
					if (file.contains("_sound_") || file.contains("sound_")
							|| file.contains("_sound")) {
						common_settings_screen.addPreference(volume);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (adProcessed) {
				showBanner(R.string.bannerAd);
			} else {
				showInterstitial();
			}
		} else if (settingsFragment.equals(SettingsFragment.ANIMATIONS)) {
			addPreferencesFromResource(R.xml.settings_fragment_animations);
			PreferenceCategory animations_settings_screen = (PreferenceCategory) findPreference("animationsCategory");
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream below only fills outWidth and outHeight
			// and decodes no pixels.
			options.inJustDecodeBounds = true;
			int i = 0;
			// Sprites whose names hold "_rain" or "_snowfall" only get sliders when that effect is
			// the selected "effects" value.
			boolean rain_enabled = prefs.getString("effects", "").equals("rain_enabled");
			boolean snowfall_enabled = prefs.getString("effects", "").equals("snowfall_enabled");
			// Names are decrypted once into an array kept parallel to the raw asset names.
			String[] names = new String[list.length];
			for (int j = 0; j < list.length; j++) {
				names[j] = Ncdr.decryptName(list[j]);
			}
			// sort by decrypted name, keeping the asset names in step
			for (int j = 0; j < names.length; j++) {
				// Exchange sort on the trimmed decrypted names; every swap is mirrored in list so
				// list[j] still opens the asset whose name is names[j]. The sorted order fixes the
				// slider indices.
				for (int k = j + 1; k < names.length; k++) {
					if (names[k].trim().compareTo(names[j].trim()) < 0) {
						String temp = names[j];
						names[j] = names[k];
						names[k] = temp;
						temp = list[j];
						list[j] = list[k];
						list[k] = temp;
					}
				}
			}
			// i counts every sprite that passes the rain and snowfall filter, including ones
			// without "_tr_" that get no slider, so keys skip their indices: sorted sprites A
			// (tr), B, C (tr) give seekBar0 and seekBar2.
			for (int j = 0; j < list.length; j++) {
				String file = names[j];
				if (file.contains("sprite")) {
					if ((!file.contains("_rain") || rain_enabled)
							&& (!file.contains("_snowfall") || snowfall_enabled)) {
						if (file.contains("_tr_")) {
							// The frame count is the underscore-separated part ending in "fr",
							// split on lowercase letters: "12fr" splits to ["12"] and gives 12.
							// With no such part, amount stays 1.
							String[] fileInfo = file.split("_");
							String[] frames;
							int amount = 1;
							for (int k = 0; k < fileInfo.length; k++) {
								if (fileInfo[k].endsWith("fr")) {
									frames = fileInfo[k].split("[a-z]");
									amount = Integer.valueOf(frames[0]);
									break;
								}
							}
							byte[] ndata = null;
							InputStream im;
							try {
								// The asset is opened under its raw name and Ncdr.decodeFile
								// supplies the image bytes.
								im = getAssets().open(list[j]);
								ndata = Ncdr.decodeFile(im);
							} catch (IOException e) {
								e.printStackTrace();
							}
							ByteArrayInputStream bais = new ByteArrayInputStream(
									ndata);
							BitmapFactory.decodeStream(bais, null, options);
							int size = 100;
							Bitmap bigBMP = BitmapFactory.decodeByteArray(
									ndata, 0, ndata.length);
							// The first frame is the strip's width divided by the frame count: a
							// 1200 by 100 strip with 12 frames gives a 100 by 100 crop, then
							// scaled to a 100 by 100 icon without filtering.
							Bitmap sourceBMP = Bitmap
									.createBitmap(bigBMP, 0, 0, options.outWidth
											/ amount, options.outHeight);
							Bitmap btm = Bitmap.createScaledBitmap(sourceBMP,
									size, size, false);
							SeekBarPref seekbar = new SeekBarPref(this, btm, i);
							if (file.contains("_rain")
									|| file.contains("_snowfall")) {
								// Rain and snowfall sliders get a maximum and default of 100;
								// other sprites keep whatever SeekBarPref sets.
								seekbar.setMaxValue(100);
								seekbar.setDefaultValue(100);
							}
							// The stored preference key is "seekBar" plus the sprite's index from
							// the counting above.
							seekbar.setKey("seekBar" + i);
							i++;
							animations_settings_screen.addPreference(seekbar);
						} else {
							i++;
						}
					}
				}
			}
			if (adProcessed) {
				showBanner(R.string.bannerAd);
			} else {
				showInterstitial();
			}
		} else if (settingsFragment.equals(SettingsFragment.BACKGROUNDS)) {
			addPreferencesFromResource(R.xml.settings_fragment_backgrounds);
			PreferenceScreen backgrounds_settings_screen = (PreferenceScreen) findPreference("backgrounds_settings_screen");
			Preference bg_pref = findPreference("listBackground");
			int id = bg_pref.getOrder();
			// Uses the list preference's order as the list position to open it straight away, as
			// if tapped.
			backgrounds_settings_screen.onItemClick(null, null, id, 0);
			if (adProcessed) {
				showBanner(R.string.bannerAd);
			} else {
				showInterstitial();
			}
		} else if (settingsFragment.equals(SettingsFragment.EFFECTS)) {
			addPreferencesFromResource(R.xml.settings_fragment_effects);
			boolean overlay_enabled_found = false;
			boolean rain_enabled_found = false;
			boolean snowfall_enabled_found = false;
			boolean sparks_found = false;
			boolean fireworks_found = false;
			boolean stamps_found = false;
			boolean mist_enabled_found = false;
			List<String> effectsListPrefEntries = new ArrayList<String>();
			List<String> effectsListPrefEntriesValues = new ArrayList<String>();
			// The first entry is always "none" with value "0"; each branch below adds to both
			// lists, keeping entries and values the same length.
			effectsListPrefEntries.add(getResources().getString(R.string.none));
			effectsListPrefEntriesValues.add("0");
			for (String s : list) {
				String file = Ncdr.decryptName(s);
				// In this else-if chain the first matching test wins, so one asset adds at most
				// one entry. Glass and web effects need "_hor" and have no found flag, so each
				// such asset adds its own entry; the others are added once through their flags.
				if (file.contains("drops_on_glass")
						&& file.contains("_hor")) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.dropsonGlass));
					effectsListPrefEntriesValues.add(getResources()
							.getString(R.string.drops_on_glass));
				} else if (file.contains("misted_glass")
						&& file.contains("_hor")) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.mistedGlass));
					effectsListPrefEntriesValues.add(getResources()
							.getString(R.string.misted_glass));
				} else if (file.contains("frozen_glass")
						&& file.contains("_hor")) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.frozenGlass));
					effectsListPrefEntriesValues.add(getResources()
							.getString(R.string.frozen_glass));
				} else if (file.contains("crash_glass")
						&& file.contains("_hor")) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.crashGlass));
					effectsListPrefEntriesValues.add(getResources()
							.getString(R.string.crash_glass));
				} else if (file.contains("overlay_")
						&& !overlay_enabled_found) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.overlay_enabled));
					effectsListPrefEntriesValues.add("overlay_enabled");
					overlay_enabled_found = true;
				} else if (file.contains("_rain") && !rain_enabled_found) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.rain_enabled));
					effectsListPrefEntriesValues.add("rain_enabled");
					rain_enabled_found = true;
				} else if (file.contains("_snowfall")
						&& !snowfall_enabled_found) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.snowfall_enabled));
					effectsListPrefEntriesValues.add("snowfall_enabled");
					snowfall_enabled_found = true;
				} else if (file.contains("spark_") && !sparks_found) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.sparks_enabled));
					effectsListPrefEntriesValues.add("sparks_enabled");
					sparks_found = true;
				} else if (file.contains("firework_") && !fireworks_found) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.fireworks_enabled));
					effectsListPrefEntriesValues.add("fireworks_enabled");
					fireworks_found = true;
				} else if (file.contains("stamp_") && !stamps_found) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.stamps_enabled));
					effectsListPrefEntriesValues.add("stamps_enabled");
					stamps_found = true;
				} else if (file.contains("fog_")) {
					mist_enabled_found = true;
				} else if (file.contains("web_") && file.contains("_hor")) {
					effectsListPrefEntries.add(getResources().getString(
							R.string.web_enabled));
					effectsListPrefEntriesValues.add("web_enabled");
				}
			}
			PreferenceScreen effects_settings_screen = (PreferenceScreen) findPreference("effects_settings_screen");
			ListPreference effectsPref = (ListPreference) findPreference("effects");
			CheckBoxPreference mistEnabledPref = (CheckBoxPreference) findPreference("mist_enabled");
			effectsPref
					.setEntries(effectsListPrefEntries
							.toArray(new CharSequence[effectsListPrefEntries
									.size()]));
			effectsPref
					.setEntryValues(effectsListPrefEntriesValues
							.toArray(new CharSequence[effectsListPrefEntriesValues
									.size()]));
			// Without any fog asset the mist checkbox is dropped.
			if (!mist_enabled_found)
				effects_settings_screen.removePreference(mistEnabledPref);
			int id = effectsPref.getOrder();
			// Opens the effects list at once, the same way the backgrounds section does.
			effects_settings_screen.onItemClick(null, null, id, 0);
			if (adProcessed) {
				showBanner(R.string.bannerAd);
			} else {
				showInterstitial();
			}
		}
	}

	/**
	 * Copy of the caller's flag; only ever read here.
	 */
	private boolean adProcessed;

	/**
	 * Shows the interstitial only when it exists and is loaded; only then is a result set, telling
	 * the caller to open later sections with adProcessed true.
	 */
	private void showInterstitial() {
		if (!adProcessed && Utilities.interstitial != null
				&& Utilities.interstitial.isLoaded()) {
			Utilities.interstitial.show();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("adProcessed", true);
			setResult(RESULT_OK, returnIntent);
		}
	}

	/**
	 * A bannerAd value of "0" means no banner; otherwise the string is the ad unit id of a BANNER
	 * AdView built here and added to the layout's container. Always returns false.
	 */
	protected boolean showBanner(int resource) {
		String bannerAd = getResources().getString(resource);
		if (!bannerAd.equals("0")) {
			AdView mAdView = new AdView(this);
			mAdView.setAdSize(AdSize.BANNER);
			mAdView.setAdUnitId(bannerAd);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					AdRequest.DEVICE_ID_EMULATOR).build();
			mAdView.loadAd(adRequest);
			LinearLayout layout = findViewById(R.id.adViewBanner_LinearLayout);
			layout.addView(mAdView);
		}
		return false;
	}
}
