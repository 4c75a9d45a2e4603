/*
 * Hosts the touch site in a WebView behind a preloader, with an ad banner and an options menu.
 * onCreate applies the saved fullscreen flag, configures the WebView and loads the feed chosen in
 * the preferences. MyWebViewClient switches away from the preloader once a page finishes, handles
 * load errors with a bundled page and a reload dialog, and hands off-site links to other apps. The
 * prefs field is shared by onCreate, the menu handlers and refresh. The back key walks the WebView
 * history before the activity's default handling runs.
 */
package com.galtaren.fbtouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.admob.android.ads.AdView;

import java.net.URLDecoder;
import java.util.Calendar;

public class MainActivity extends Activity {

	private static final String TAG = "FbTouch";

	/**
	 * The two feeds differ only in the fragment's v value; onCreate and refresh pick between them
	 * from the startup feed preference.
	 */
	private static final String NEWSFEED_URL = "http://touch.facebook.com/#/home.php?v=newsfeed";
	private static final String LIVEFEED_URL = "http://touch.facebook.com/#/home.php?v=livefeed";

	/**
	 * Key of the saved fullscreen flag; onCreate and onCreateOptionsMenu read it, and the
	 * fullscreen menu item writes it.
	 */
	private static final String PREF_FULLSCREEN = "PREF_FULLSCREEN";

	private WebView webView;
	private ViewSwitcher viewSwitcher;

	private static final int MENU_REFRESH = Menu.FIRST;
	private static final int MENU_CHAT = Menu.FIRST + 1;
	private static final int MENU_FULLSCREEN = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_ABOUT = Menu.FIRST + 4;
	private static final int MENU_EXIT = Menu.FIRST + 5;

	/**
	 * Kept so the fullscreen handler can retitle the item, because that title decides which way
	 * the next toggle goes.
	 */
	private MenuItem fullscreenMenu;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		AdView adView = (AdView) findViewById(R.id.ad);
		adView.setAdListener(new MyAdListener());
		adView.requestFreshAd();
		// The banner asks for an ad at once and then refreshes on an interval of 25; MyAdListener
		// only logs the results.
		adView.setRequestInterval(25);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The fullscreen flag defaults to false, so the window stays windowed until the menu
		// toggle has stored true.
		if (prefs.getBoolean(PREF_FULLSCREEN, false)) {
			Helper.setFullscreen(this);
		}

		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setSupportMultipleWindows(false);

		webView.setWebViewClient(new MyWebViewClient());

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocusFromTouch();
		webView.requestFocus(View.FOCUS_DOWN);
		// The preference is stored as a string: "2" picks the live feed, and any other number,
		// including the default "1", picks the news feed.
		int startupFeed = Integer.parseInt(prefs.getString(
				UserPreferences.PREF_STARTUP_FEED, "1"));
		if (startupFeed == 2) {
			webView.loadUrl(LIVEFEED_URL);
		} else {
			webView.loadUrl(NEWSFEED_URL);
		}
	}

	/**
	 * Removes the WebView from its frame before destroying it, so the layout no longer holds the
	 * view when its resources are released.
	 */
	protected void onDestroy() {
		((LinearLayout) findViewById(R.id.webview_frame))
				.removeAllViewsInLayout();
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.icon_menu_refresh);
		menu.add(0, MENU_CHAT, 0, R.string.menu_chat).setIcon(
				R.drawable.icon_menu_chat);

		// The item starts with the fullscreen title and shows the windowed title instead when the
		// saved flag is on, matching what onCreate applied.
		fullscreenMenu = menu.add(0, MENU_FULLSCREEN, 0,
				R.string.menu_fullscreen);
		if (prefs.getBoolean(PREF_FULLSCREEN, false)) {
			fullscreenMenu.setTitle(R.string.menu_windowed);
		}
		fullscreenMenu.setIcon(android.R.drawable.ic_menu_view);

		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(
				android.R.drawable.ic_menu_info_details);

		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REFRESH) {
			Toast.makeText(this, getString(R.string.toast_refreshing),
					Toast.LENGTH_SHORT).show();
			refresh();
		} else if (item.getItemId() == MENU_PREFERENCES) {
			startActivity(new Intent(this, UserPreferences.class));
		} else if (item.getItemId() == MENU_FULLSCREEN) {
			// The current title tells the state: the fullscreen title means the window is
			// windowed, so it switches to fullscreen and stores true; otherwise it reverts and
			// stores false. The window flag, title and preference change together, so they stay in
			// step across restarts.
			Editor editor = prefs.edit();
			if (item.getTitle().equals(getString(R.string.menu_fullscreen))) {
				Helper.setFullscreen(this);
				fullscreenMenu.setTitle(R.string.menu_windowed);
				editor.putBoolean(PREF_FULLSCREEN, true);
			} else {
				Helper.setWindowed(this);
				editor.putBoolean(PREF_FULLSCREEN, false);
				fullscreenMenu.setTitle(R.string.menu_fullscreen);
			}
			editor.commit();
		} else if (item.getItemId() == MENU_EXIT) {
			finish();
		} else if (item.getItemId() == MENU_ABOUT) {
			PackageInfo info = null;
			try {
				info = getPackageManager().getPackageInfo(getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			// The about text joins the package version name with the current calendar year. Both
			// dialog buttons open market pages and ignore launch failures, so without a market app
			// the click does nothing more.
			String message = "Version "
					+ info.versionName
					+ "\n\nCopyright \u00a9 "
					+ Calendar.getInstance().get(Calendar.YEAR)
					+ ",\nwww.appmaker.example";

			new AlertDialog.Builder(new ContextThemeWrapper(this,
					R.style.CustomAlertDialog)).setTitle(R.string.about_title)
					.setIcon(android.R.drawable.ic_dialog_info).setMessage(
							message).setCancelable(true).setPositiveButton(
							"Rate this!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ getPackageName()));
									try {
										startActivity(intent);
									} catch (Exception e) {
									}
								}
							}).setNeutralButton("More apps",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri
													.parse("market://search?q=pub:AppMaker"));
									try {
										startActivity(intent);
									} catch (Exception e) {
									}
								}
							}).create().show();
		} else if (item.getItemId() == MENU_CHAT) {
			// Aims at one chat app's login activity and, when nothing resolves, switches the
			// component to a second app; if that is missing too, startActivity throws and the
			// dialog offers a market search for the second app.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.spartancoders.gochatfb",
					"com.spartancoders.gochatfb.LoginActivity");
			if (!Helper.isIntentAvailable(this, intent)) {
				intent.setClassName("com.spartancoders.gtok",
						"com.spartancoders.gtok.LoginActivity");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.CustomAlertDialog)).setTitle(
						R.string.alert_gochat_notfound_title).setIcon(
						android.R.drawable.ic_dialog_alert).setMessage(
						R.string.alert_gochat_notfound_message).setCancelable(
						true).setPositiveButton(
						R.string.alert_gochat_notfound_button_market,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri
												.parse("market://search?q=pname:com.spartancoders.gtok"));
								try {
									startActivity(intent);
								} catch (Exception e) {
								}
							}
						}).setNegativeButton(R.string.alert_button_cancel,
						null).create().show();
			}
		}

		return (super.onOptionsItemSelected(item));
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			final Activity activity = (Activity) view.getContext();

			// The bundled error page is loaded only when there is no page to go back to; refresh
			// recognises that URL and loads the startup feed instead of reloading it.
			if (!webView.canGoBack()) {
				view.loadUrl("file:///android_asset/error.html");
			}

			new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(),
					R.style.CustomAlertDialog)).setTitle(
					R.string.alert_cant_load_title).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					R.string.alert_cant_load_message).setCancelable(true)
					.setPositiveButton(R.string.alert_button_reload,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									refresh();
								}
							}).setNegativeButton(R.string.alert_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									activity.finish();
								}
							}).create().show();

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Flips only while the preloader is the current child, so after the first finished
			// page later loads leave the WebView showing.
			if (viewSwitcher.getCurrentView().getId() == R.id.preloader) {
				viewSwitcher.showNext();
			}

			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Facebook pages stay in the WebView; outgoing links open elsewhere,
			// or stay here when no app takes them
			String host = Uri.parse(url).getHost();
			// A URL containing l.php?u= carries an outgoing target, so it skips this branch even
			// on the site's host.
			if ("touch.facebook.com".equalsIgnoreCase(host)
					&& !url.contains("l.php?u=")) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			// Decodes the whole URL so the embedded target and its query become plain text, e.g.
			// %3Fv%3D becomes ?v=.
			String originalUrl = URLDecoder.decode(url);
			Log.d(TAG, "url=" + originalUrl);

			// The text from youtube.com/watch onward is parsed to read v, e.g.
			// ...youtube.com/watch?v=ID&x=Y gives ID, which opens through the vnd.youtube scheme.
			// With no handler it returns false, and the WebView loads the link itself.
			if (originalUrl.contains("youtube.com/watch")) {
				try {
					String youtubeId = Uri.parse(originalUrl.substring(originalUrl
							.indexOf("youtube.com/watch"))).getQueryParameter("v");
					Log.d(TAG, "youtubeId=" + youtubeId);

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("vnd.youtube:" + youtubeId));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return false;
				}
			} else {
				String strippedUrl = originalUrl;
				// Keeps the text after ?u= up to the last &, or up to the end when there is no &,
				// e.g. ...l.php?u=TARGET&h=X yields TARGET.
				if (strippedUrl.contains("?u=")) {
					int targetEnd = strippedUrl.lastIndexOf("&");
					if (targetEnd < 0) {
						targetEnd = strippedUrl.length();
					}
					strippedUrl = strippedUrl.substring(strippedUrl
									.indexOf("?u=")
									+ 3, targetEnd);
					Log.d(TAG, "stripedUrl=" + strippedUrl);
				}

				// The target opens in a new task in whichever app handles it. Returning false when
				// no app does lets the WebView load the original URL; true tells it the load was
				// taken care of.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(strippedUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}

			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back steps to the previous WebView page while there is one; only at the start of the
		// history does the key reach the activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	/**
	 * Reloads the current URL, except when nothing has loaded yet (null) or the bundled error page
	 * is showing; then it loads the startup feed with the same "2 means live" rule as onCreate.
	 */
	private void refresh() {
		String currentUrl = webView.getUrl();
		if (currentUrl == null
				|| currentUrl.equalsIgnoreCase("file:///android_asset/error.html")) {
			int startupFeed = Integer.parseInt(prefs.getString(
					UserPreferences.PREF_STARTUP_FEED, "1"));
			if (startupFeed == 2) {
				webView.loadUrl(LIVEFEED_URL);
			} else {
				webView.loadUrl(NEWSFEED_URL);
			}
		} else {
			webView.loadUrl(currentUrl);
		}
	}
}
