/*
 * Builds the wallpaper's settings menu by checking the app's asset names, each passed through
 * Ncdr.decryptName, to decide which section buttons are shown and clickable, then loads an ad
 * banner and a promotion page into a web view. Each section button opens SettingsFragmentActivity
 * with its section as the "FRAGMENT" extra and the current adProcessed flag. onActivityResult
 * reads the flag back, so once a child reports a shown interstitial, later sections open with
 * adProcessed true.
 */
package com.fennovio.summerdreamslwp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Base64;

public class SettingsActivity extends Activity implements View.OnClickListener {
	/**
	 * Name fragments matched as substrings of decrypted asset names; a single match with any of
	 * them is enough to show the effects button.
	 */
	public static String[] Effects = { "drops_on_glass", "misted_glass",
			"frozen_glass", "crash_glass", "overlay", "rain", "snowfall",
			"spark", "firework", "stamp", "fog", "web" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.prepareAdvertising(this);
		setContentView(R.layout.settings_layout);
		Button common = findViewById(R.id.settings_common_button);
		Button animations = findViewById(R.id.settings_animations_button);
		// Animations and effects start hidden and are only shown by the asset scans further down.
		animations.setVisibility(View.GONE);
		Button backgrounds = findViewById(R.id.settings_backgrounds_button);
		Button effects = findViewById(R.id.settings_effects_button);
		effects.setVisibility(View.GONE);
		Button exit = findViewById(R.id.settings_exit_button);
		common.setOnClickListener(this);
		animations.setOnClickListener(this);
		String[] list = null;
		try {
			list = getAssets().list("");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Stops at the first name containing "background" and hides the button; each name checked
		// before it attaches the listener. With names ["rain_a", "background_b"], the listener is
		// set on the first pass and the button hidden on the second.
		for (String file : list) {
			file = Ncdr.decryptName(file);
			try {
				if (file.contains("background")) {
					backgrounds.setVisibility(View.GONE);
					break;
				} else {
					backgrounds.setOnClickListener(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (String file : list) {
			file = Ncdr.decryptName(file);
			try {
				// A name needs both "sprite_" and "_tr_" to show the animations button.
				if (file.contains("sprite_") && file.contains("_tr_")) {
					animations.setVisibility(View.VISIBLE);
					animations.setOnClickListener(this);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		boolean isEffects = false;
		for (String file : list) {
			file = Ncdr.decryptName(file);
			try {
				for (String effect : Effects) {
					if (file.contains(effect)) {
						isEffects = true;
						// This break only leaves the inner Effects loop; the isEffects check below
						// is what ends the outer scan.
						break;
					}
				}
				if (isEffects)
					break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isEffects) {
			effects.setVisibility(View.VISIBLE);
			effects.setOnClickListener(this);
		}
		exit.setOnClickListener(this);
		showBanner();
		// The decoded prefix plus the package name gives the only address the web view loads by
		// itself.
		final String apps_banner_main_url = new String(
				Base64.getDecoder()
						.decode("aHR0cDovL21pc3RlcmRyb2lkLm5ldC9wcm9tb3Rpb24vYWR2ZXJ0cy8/cGFja2FnZT0="))
				+ getPackageName();
		final WebView apps_web_view = findViewById(R.id.apps_web_view);
		apps_web_view.getSettings().setJavaScriptEnabled(true);
		apps_web_view.getSettings().setLoadWithOverviewMode(true);
		// Together with overview mode and the minimal initial scale, the page is laid out zoomed
		// out to fit the view's width.
		apps_web_view.getSettings().setUseWideViewPort(true);
		apps_web_view.setBackgroundColor(android.graphics.Color.BLACK);
		apps_web_view.getSettings().setDefaultZoom(
				WebSettings.ZoomDensity.FAR);
		apps_web_view.setInitialScale(1);
		apps_web_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				boolean result;
				// Only the exact main address stays in the web view (false); any other link is
				// handed to an external browsable ACTION_VIEW intent and true stops the web view
				// from following it.
				if (url.equals(apps_banner_main_url))
					result = false;
				else {
					Intent browserIntent = new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent
							.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.setData(Uri.parse(url));
					startActivity(browserIntent);
					result = true;
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Re-measures the view once the page has finished, so its size follows the loaded
				// content.
				apps_web_view.requestLayout();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces a failed page with an empty HTML document so no error page stays
				// visible.
				apps_web_view.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html", "utf-8");
			}
		});
		// Without a connection nothing is loaded and the web view stays blank.
		if (Utilities.isInternetConnection(this)) {			
			apps_web_view.loadUrl(apps_banner_main_url);
		}
	}

	/**
	 * A bannerAd string of "0" turns the banner off; otherwise a request is sent to the layout's
	 * AdView. Returns whether a request was made.
	 */
	protected boolean showBanner() {
		boolean result = false;
		String bannerAd = getResources().getString(R.string.bannerAd);
		if (!bannerAd.equals("0")) {
			AdView mAdView = findViewById(R.id.adViewBanner_settings);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// The four section buttons start the same activity, differing only in the enum and request
		// codes 1 to 4; onActivityResult does not look at the request code.
		switch (v.getId()) {
		case R.id.settings_common_button:
			Intent intentcommon = new Intent(SettingsActivity.this,
					SettingsFragmentActivity.class);
			intentcommon.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.COMMON);
			intentcommon.putExtra("adProcessed", adProcessed);
			startActivityForResult(intentcommon, 1);
			break;
		case R.id.settings_animations_button:
			Intent intentanimations = new Intent(SettingsActivity.this,
					SettingsFragmentActivity.class);
			intentanimations.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.ANIMATIONS);
			intentanimations.putExtra("adProcessed", adProcessed);
			startActivityForResult(intentanimations, 2);
			break;
		case R.id.settings_backgrounds_button:
			Intent intentbackgrounds = new Intent(SettingsActivity.this,
					SettingsFragmentActivity.class);
			intentbackgrounds.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.BACKGROUNDS);
			intentbackgrounds.putExtra("adProcessed", adProcessed);
			startActivityForResult(intentbackgrounds, 3);
			break;
		case R.id.settings_effects_button:
			Intent intenteffects = new Intent(SettingsActivity.this,
					SettingsFragmentActivity.class);
			intenteffects.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.EFFECTS);
			intenteffects.putExtra("adProcessed", adProcessed);
			startActivityForResult(intenteffects, 4);
			break;
		case R.id.settings_exit_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * False until a child returns the extra as true; passed to every child this activity opens.
	 */
	public boolean adProcessed;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that never called setResult returns null data, leaving the flag as it was; the
		// only result the shown child sets carries true.
		if (data != null) {
			adProcessed = data.getBooleanExtra("adProcessed", false);
		}
	}
}
