/*
 * Checks the preferences screen: the start-feed list and its values, that a stored choice changes
 * the page a newly built main activity loads, and that the clear-cache entry starts the cache
 * activity.
 */
package com.galtaren.fbtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {
	private final UserPreferences activity = Robolectric.buildActivity(UserPreferences.class)
			.setup().get();

	@Test
	public void chosenStartFeedIsWhatMainActivityLoads() {
		ListPreference feed = (ListPreference) activity
				.findPreference(UserPreferences.PREF_STARTUP_FEED);
		assertArrayEquals(new CharSequence[] { "News feed", "Live feed" }, feed.getEntries());
		assertArrayEquals(new CharSequence[] { "1", "2" }, feed.getEntryValues());
		// setValue stores "2" under the start-feed key in the default shared preferences, so the
		// main activity built next loads the live feed rather than the news feed.
		feed.setValue("2");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://touch.facebook.com/#/home.php?v=livefeed",
				shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void clearCacheEntryOpensClearCacheActivity() {
		// Clicks list position 1, the second row, with no view; that row must be the clear-cache
		// entry.
		activity.getListView().performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClearCacheActivity.class.getName(), started.getComponent().getClassName());
	}
}
