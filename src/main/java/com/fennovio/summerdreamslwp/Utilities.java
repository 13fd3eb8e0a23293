package com.fennovio.summerdreamslwp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Advertising and connectivity helpers shared by the settings screens.
 */
public class Utilities {

	/**
	 * Loaded by prepareAdvertising; the settings pages show it once it has loaded.
	 */
	public static InterstitialAd interstitial;

	public static void prepareAdvertising(Activity activity) {
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(activity.getResources().getString(R.string.interstitialAd));
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	public static boolean isInternetConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
