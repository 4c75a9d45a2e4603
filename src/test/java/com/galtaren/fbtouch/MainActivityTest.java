/*
 * Checks the main browser screen by starting it from the package's launch intent, then driving its
 * menu, web view client callbacks, dialogs, back key and lifecycle through Robolectric shadows.
 * Each test calls start first, unless it must store a preference beforehand, because the activity
 * applies settings while it is being set up. Helpers read state back from shadows: the last URL
 * loaded into the web view, the window's full-screen flag and the next activity the screen
 * started. Dialog buttons are clicked on the latest alert dialog, and the main looper is then
 * idled so that work the click posts runs before the assertions.
 */
package com.galtaren.fbtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.admob.android.ads.AdView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Start page under the default feed choice; loads and reloads are compared against it.
	 */
	static final String NEWSFEED = "http://touch.facebook.com/#/home.php?v=newsfeed";
	/**
	 * Asset page loaded when a page fails to load; refresh treats it differently from other pages.
	 */
	static final String ERROR_PAGE = "file:///android_asset/error.html";

	/** Starts the activity that the manifest names as the launcher. */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(
			MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.galtaren.fbtouch"));

	/**
	 * Set by start and null until then, so every view helper works only after start.
	 */
	private MainActivity activity;

	/**
	 * setup takes the activity through create, start and resume; a test that needs a stored
	 * preference writes it before calling this.
	 */
	private MainActivity start() {
		return activity = controller.setup().get();
	}

	private WebView webView() {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private WebViewClient client() {
		return shadowOf(webView()).getWebViewClient();
	}

	private String lastUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	/**
	 * Reads the flag from the window attributes, so it shows what the activity applied to its
	 * window rather than what the preference holds.
	 */
	private boolean fullscreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** Builds the options menu and selects the item with the given title. */
	private MenuItem select(int titleRes) {
		// A fresh menu is built on each call so titles reflect the current state: after full
		// screen is chosen the item carries the windowed title, and selecting by the old title
		// would fail.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Matched against the resource text, so the first item with that title is the one
			// selected.
			if (item.getTitle().equals(activity.getString(titleRes))) {
				activity.onOptionsItemSelected(item);
				return item;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(titleRes));
	}

	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		// A click can post its work to the main looper; idling runs that work so started
		// activities and loads are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextStartedUri() {
		// Takes the next started intent off the shadow's queue, so each call uses up one intent;
		// it throws NullPointerException when nothing was started.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void opensWithPreloaderWebViewAdAndNewsFeed() {
		start();
		assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.viewswitcher);
		// The preloader shows until a page finishes loading.
		assertEquals(R.id.preloader, switcher.getCurrentView().getId());
		// Child 1 of the switcher is the frame, and the web view is the frame's first child.
		LinearLayout frame = (LinearLayout) switcher.getChildAt(1);
		assertEquals(R.id.webview_frame, frame.getId());
		assertSame(webView(), frame.getChildAt(0));
		assertTrue(activity.findViewById(R.id.ad) instanceof AdView);
		assertEquals(NEWSFEED, lastUrl());
	}

	@Test
	public void startsFullScreenWhenPreferred() {
		// Stored before start so the activity finds it during setup; commit writes it
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("PREF_FULLSCREEN", true).commit();
		start();
		assertTrue(fullscreen());
	}

	@Test
	public void pageFinishedLeavesPreloaderOnce() {
		start();
		// Called twice: a second switch with only two children would show child 0 again, so ending
		// on child 1 proves that only the first finish switches views.
		client().onPageFinished(webView(), NEWSFEED);
		client().onPageFinished(webView(), NEWSFEED);
		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.viewswitcher);
		assertEquals(1, switcher.getDisplayedChild());
	}

	@Test
	public void refreshToastsAndReloadsCurrentUrl() {
		start();
		String page = "http://touch.facebook.com/profile.php";
		// Makes the profile page the current page, so refresh has a URL other than the start feed
		// to reload.
		webView().loadDataWithBaseURL(page, "", "text/html", "utf-8", page);
		select(R.string.menu_refresh);
		assertEquals(activity.getString(R.string.toast_refreshing), ShadowToast.getTextOfLatestToast());
		assertEquals(page, lastUrl());
	}

	@Test
	public void refreshOnErrorPageLoadsFeed() {
		start();
		// With the error page current, refresh loads the start feed instead of reloading the error
		// page.
		webView().loadUrl(ERROR_PAGE);
		select(R.string.menu_refresh);
		assertEquals(NEWSFEED, lastUrl());
	}

	@Test
	public void chatStartsFirstInstalledClient() {
		start();
		// Registers a chat client activity that answers MAIN with DEFAULT, so intent resolution
		// can find it.
		ComponentName login = new ComponentName("com.spartancoders.gochatfb",
				"com.spartancoders.gochatfb.LoginActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(login);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(login, filter);
		// checkActivities makes startActivity throw for any intent that no registered activity
		// resolves, so the chat start passes only if it targets the registered client.
		shadowOf(activity.getApplication()).checkActivities(true);
		select(R.string.menu_chat);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.spartancoders.gochatfb.LoginActivity", started.getComponent().getClassName());
	}

	@Test
	public void chatWithoutClientOffersMarket() {
		start();
		// No client is registered here, so the chat start cannot resolve and the test expects the
		// not-found dialog instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		select(R.string.menu_chat);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_gochat_notfound_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.alert_gochat_notfound_message), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.alert_button_cancel),
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Resolution checks are turned off before the positive click because no market app is
		// registered to resolve the market search intent.
		shadowOf(activity.getApplication()).checkActivities(false);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.spartancoders.gtok", nextStartedUri());
	}

	@Test
	public void fullScreenMenuTogglesBothWays() {
		start();
		// The returned item comes from select's fresh menu, so its title shows the change the
		// activity makes when switching mode.
		MenuItem item = select(R.string.menu_fullscreen);
		assertTrue(fullscreen());
		assertEquals(activity.getString(R.string.menu_windowed), item.getTitle());
		// Each read defaults to the opposite of the expected value, so a missing key fails the
		// assertion.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_FULLSCREEN", false));
		item = select(R.string.menu_windowed);
		assertFalse(fullscreen());
		assertEquals(activity.getString(R.string.menu_fullscreen), item.getTitle());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_FULLSCREEN", true));
	}

	@Test
	public void preferencesMenuOpensUserPreferences() {
		start();
		select(R.string.menu_preferences);
		assertEquals(UserPreferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndOpensMarket() {
		start();
		select(R.string.menu_about);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message is passed as the failure text so a mismatch shows it; it must begin with the
		// version line and contain the current year.
		assertTrue(message, message.startsWith("Version 1.0\n"));
		assertTrue(message, message.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// Positive opens this app's market page; neutral opens a market search whose query is not
		// pinned down.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.galtaren.fbtouch", nextStartedUri());
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(nextStartedUri().startsWith("market://search?q="));
	}

	@Test
	public void exitMenuFinishes() {
		start();
		select(R.string.menu_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadErrorShowsErrorPageAndReloads() throws Exception {
		start();
		// open throws IOException when error.html is missing from the assets, so the page the
		// activity falls back to is known to exist.
		activity.getAssets().open("error.html").close();
		// Only the URLs and the dialog are checked, not the error code or description; the failing
		// URL is the feed, which the retry button must load again.
		client().onReceivedError(webView(), -2, "offline", NEWSFEED);
		assertEquals(ERROR_PAGE, lastUrl());
		assertEquals(activity.getString(R.string.alert_cant_load_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(NEWSFEED, lastUrl());
	}

	@Test
	public void loadErrorCancelFinishes() {
		start();
		client().onReceivedError(webView(), -2, "offline", NEWSFEED);
		// The negative button on the load-error dialog finishes the activity instead of retrying.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void siteLinksStayYoutubeAndOutgoingLinksOpenOutside() {
		start();
		// A return of false leaves in-site links to the web view, and nothing is started outside
		// the app.
		assertFalse(client().shouldOverrideUrlLoading(webView(), "http://touch.facebook.com/profile.php?id=4"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A return of true means the activity handled the link itself; the watch link becomes a
		// vnd.youtube URI carrying the v value abc123.
		assertTrue(client().shouldOverrideUrlLoading(webView(),
				"http://www.youtube.com/watch?v=abc123&feature=share"));
		assertEquals("vnd.youtube:abc123", nextStartedUri());
		// Redirect links carry the percent-encoded target in u; h is dropped, and the decoded
		// target opens in an ACTION_VIEW intent.
		assertTrue(client().shouldOverrideUrlLoading(webView(),
				"http://touch.facebook.com/l.php?u=http%3A%2F%2Fexample.com%2Fa%3Fb%3Dc&h=x1"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/a?b=c", started.getDataString());
		// the target is decoded once, its own escapes and plus signs kept
		assertTrue(client().shouldOverrideUrlLoading(webView(),
				"http://touch.facebook.com/l.php?u=http%3A%2F%2Fexample.com%2Fs%3Fq%3Da%252Bb%2Bc&h=x1"));
		// Decoding once turns %252B into %2B and %2B into +, giving q=a%2Bb+c.
		assertEquals("http://example.com/s?q=a%2Bb+c", nextStartedUri());
		// the video id is found where v stands among the parameters
		assertTrue(client().shouldOverrideUrlLoading(webView(),
				"http://touch.facebook.com/l.php?u=http%3A%2F%2Fwww.youtube.com%2Fwatch%3Ffeature%3Dshare%26v%3Dabc123&h=x1"));
		// The decoded target is itself a watch link, so it opens as a vnd.youtube URI rather than
		// as a plain ACTION_VIEW address.
		assertEquals("vnd.youtube:abc123", nextStartedUri());
	}

	@Test
	public void backGoesBackInHistoryThenFinishes() {
		start();
		// Two history entries give the web view exactly one step back.
		shadowOf(webView()).pushEntryToHistory(NEWSFEED);
		shadowOf(webView()).pushEntryToHistory("http://touch.facebook.com/profile.php");
		// With history to return to, onKeyDown consumes back and calls goBack once without
		// finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView()).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// With no earlier entry left, a full down-and-up back press is expected to finish the
		// activity; idling runs any work that press posts.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyRemovesAndDestroysWebView() {
		start();
		// Fetched before destroy because the view is no longer in the hierarchy afterwards, so
		// findViewById could not reach it.
		WebView webView = webView();
		LinearLayout frame = (LinearLayout) activity.findViewById(R.id.webview_frame);
		// Taking the lifecycle to destroy must detach the web view from its frame and destroy it.
		controller.pause().stop().destroy();
		assertEquals(0, frame.getChildCount());
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void adEventIsLogged() {
		start();
		// The ad view reports every request to its listener as failed, so the first entry under
		// the ad tag is the activity's warning for a failed ad.
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("AdMobSDK").get(0);
		assertEquals(Log.WARN, item.type);
		assertEquals("Failed to receive ad.", item.msg);
	}
}
