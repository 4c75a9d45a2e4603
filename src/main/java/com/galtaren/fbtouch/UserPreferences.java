/*
 * Preference screen filled from an XML resource inside a custom list layout; PREF_STARTUP_FEED is
 * the key MainActivity reads to choose the startup feed.
 */
package com.galtaren.fbtouch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UserPreferences extends PreferenceActivity {
	public static final String PREF_STARTUP_FEED = "PREF_STARTUP_FEED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.android_preference_list_content);
		addPreferencesFromResource(R.xml.user_preferences);
	}
}
