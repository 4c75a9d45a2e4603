/*
 * Listener for the banner in MainActivity that logs each ad received or failed, both first and
 * refreshed, under its own tag. It then passes every event on to the base listener.
 */
package com.galtaren.fbtouch;

import android.util.Log;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

class MyAdListener extends SimpleAdListener {
	private static final String TAG_AD = "AdMobSDK";

	@Override
	public void onFailedToReceiveAd(AdView adView) {
		Log.w(TAG_AD, "Failed to receive ad.");
		super.onFailedToReceiveAd(adView);
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdView adView) {
		Log.w(TAG_AD, "Failed to receive refreshed ad.");
		super.onFailedToReceiveRefreshedAd(adView);
	}

	@Override
	public void onReceiveAd(AdView adView) {
		// Successful deliveries are logged at warning level, the same level as failures.
		Log.w(TAG_AD, "Ad received.");
		super.onReceiveAd(adView);
	}

	@Override
	public void onReceiveRefreshedAd(AdView adView) {
		Log.w(TAG_AD, "Refreshed ad received.");
		super.onReceiveRefreshedAd(adView);
	}
}
