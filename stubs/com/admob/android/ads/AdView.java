/*
 * Stand-in for the ad SDK's AdView, which no registry serves. Ads are not
 * rebuilt: this is a plain empty view, and with no ad network here every
 * request for an ad tells the listener that no ad came.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private SimpleAdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(SimpleAdListener listener) {
		this.listener = listener;
	}

	public void requestFreshAd() {
		if (listener != null) {
			listener.onFailedToReceiveAd(this);
		}
	}

	public void setRequestInterval(int seconds) {
		// no ads are fetched here, so there is nothing to repeat
	}
}
