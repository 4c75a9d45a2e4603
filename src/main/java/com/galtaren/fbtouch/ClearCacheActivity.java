/*
 * Shows a title-less confirmation screen that clears the app's WebView cache and history on
 * request. OK clears through a throwaway WebView, then replaces the OK and cancel buttons with a
 * completion message and a close button. Cancel and close both just finish the activity.
 */
package com.galtaren.fbtouch;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ClearCacheActivity extends Activity {

	private static final String TAG = "FbTouch";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clearcache);

		final Button ok = (Button) findViewById(R.id.clearcache_ok);
		final Button cancel = (Button) findViewById(R.id.clearcache_cancel);
		final Button close = (Button) findViewById(R.id.clearcache_close);
		final TextView completeText = (TextView) findViewById(R.id.clearcache_complete_text);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A new WebView is enough here because the WebView resource cache is per
				// application, so clearCache(true) also empties the cache and disk files used by
				// the main screen's WebView.
				WebView webView = new WebView(view.getContext());
				webView.clearCache(true);
				webView.clearHistory();
				webView.destroy();

				Log.i(TAG, "Cache cleared.");

				// After clearing, only the close button stays visible, so this screen can run the
				// clear only once.
				ok.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				completeText.setVisibility(View.VISIBLE);
				close.setVisibility(View.VISIBLE);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
}
