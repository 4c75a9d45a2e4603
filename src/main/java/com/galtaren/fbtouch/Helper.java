/*
 * Static helpers for activities: setting or clearing the fullscreen window flag, and checking
 * whether an intent resolves to an installed activity.
 */
package com.galtaren.fbtouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.WindowManager;

import java.util.List;

public class Helper {
	private static final String TAG = "FbTouch";

	public static void setFullscreen(Activity activity) {
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setWindowed(Activity activity) {
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Returns true when at least one activity matches with the default category. The log line
	 * reads the intent's component, so the intent needs an explicit component, as MainActivity
	 * sets with setClassName.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		Log.d(TAG, intent.getComponent().getClassName() + " is available? "
				+ (list.size() > 0));
		return list.size() > 0;
	}
}
