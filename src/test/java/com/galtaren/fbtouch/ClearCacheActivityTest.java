/*
 * Drives the cache-clearing screen through its buttons. OK clears the cache, logs that, and swaps
 * the OK and cancel buttons for a completion text and a close button; close or cancel then
 * finishes the activity.
 */
package com.galtaren.fbtouch;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity, already
	 * created, started and resumed.
	 */
	private final ClearCacheActivity activity = Robolectric
			.buildActivity(ClearCacheActivity.class).setup().get();

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void okClearsCacheAndShowsCloseWhichFinishes() {
		view(R.id.clearcache_ok).performClick();
		assertEquals("Cache cleared.", ShadowLog.getLogsForTag("FbTouch").get(0).msg);
		assertEquals(View.GONE, view(R.id.clearcache_ok).getVisibility());
		assertEquals(View.GONE, view(R.id.clearcache_cancel).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.clearcache_complete_text).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.clearcache_close).getVisibility());
		// The activity stays open after OK and finishes only when close is clicked.
		assertFalse(activity.isFinishing());
		view(R.id.clearcache_close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelFinishes() {
		view(R.id.clearcache_cancel).performClick();
		assertTrue(activity.isFinishing());
	}
}
