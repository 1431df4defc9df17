/*
 * Robolectric tests for the Html101821 screen. Each test reaches the screen the way a user does,
 * by tapping a row of StartActivity's list and replaying the intent it started. It then drives the
 * shadow WebView's clients and checks what follows: the URL loaded, the intents started, the
 * toasts shown, the refresh item's state, back-key handling and the answers given to geolocation
 * prompts. `open` fills `html` and `webView`, which every later helper reads. Link tests call
 * `onlyInstalledAppsTakeLinks` before `open` and `install` after it, so an intent resolves only
 * once a matching filter has been added.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Html101821Test {
    /**
     * Base of every asset URL the WebView loads; expected URLs are built as this plus a file name.
     */
    private static final String PAGES = "file:///android_asset/Html101821/";
    /**
     * Fine before coarse; `assertArrayEquals` compares against the requested permissions in this
     * exact order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Html101821 html;
    private WebView webView;
    private final List<String> geoAnswers = new ArrayList<>();
    /**
     * Each answer is recorded as "origin allow", so the list shows both order and outcome across
     * several prompts in one test.
     */
    private final GeolocationPermissions.Callback geoCallback = (origin, allow, retain) -> geoAnswers.add(origin + " " + allow);

    /** Taps the Archive row of the start screen and starts the screen it opens, at the page if given. */
    private void open(String page) {
        // `setupActivity` drives the start screen to resumed, so its list is populated before the
        // click.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // Zero-based position, so this is the fifth row.
        shadowOf(start.getListView()).performItemClick(4);
        // Robolectric records started intents instead of launching them; this one is replayed
        // below to build the real screen.
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (page != null)
            intent.putExtra("com.brirolia.meliavideoshot.NAVIGATION_PAGE", page);
        // `setup()` runs create, start and resume, so the WebView has already loaded its first
        // page when the field is read.
        html = Robolectric.buildActivity(Html101821.class, intent).setup().get();
        webView = html.findViewById(R.id.webView1);
    }

    /** From here on an activity starts only where an installed app takes the intent. */
    private static void onlyInstalledAppsTakeLinks() {
        // With activity checking on, `startActivity` throws ActivityNotFoundException for an
        // intent no installed activity matches, which is what sends the screen into its no-app
        // branches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Installs an app that takes the action on links of the scheme, and of the type if given. */
    private static void install(String action, String scheme, String type) throws Exception {
        // One component per scheme, so installs for different schemes never collide; installing
        // "http" twice adds a second filter to the same component.
        ComponentName app = new ComponentName("app." + scheme, "App");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit `startActivity` only resolves to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // A filter with a data type matches only intents that carry that MIME type, so the
        // download test can make a typed intent resolvable only after its second install.
        if (type != null)
            filter.addDataType(type);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** Taps a link on the page: true when it left the WebView. */
    private boolean tap(String url) {
        // True means the client dealt with the URL itself; false lets the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Intent started() {
        // Pops the oldest recorded intent, or returns null when none is queued, so each call
        // consumes one start.
        return shadowOf(html).getNextStartedActivity();
    }

    private void assertStarted(String action, String uri) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getData().toString());
    }

    @Test
    public void showsTheBundledStartPage() throws Exception {
        open(null);
        assertEquals(PAGES + "index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = html.getAssets().open("Html101821/index.html")) {
            String text = new Scanner(page).useDelimiter("\\A").next();
            // Checks that the bundled page has a link of each kind the routing test exercises.
            for (String link : new String[] {"\"page2.html\"", "\"http:", "\"tel:", "\"sms:", "\"mailto:", "\"geo:", "\"market:", "\"vnd.youtube:"})
                assertTrue(link, text.contains(link));
        }
        // `open` throws when the asset is absent, so this line fails the test if page2.html is not
        // bundled.
        html.getAssets().open("Html101821/page2.html").close();
    }

    @Test
    public void navigationPageOpensThatPageOfTheArchive() {
        open("/page2.html");
        // The expected URL has a single slash, so the leading slash of "/page2.html" must not be
        // doubled when joined to the base.
        assertEquals(PAGES + "page2.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webLinksGoToTheBrowserAndArchiveLinksStay() throws Exception {
        onlyInstalledAppsTakeLinks();
        open(null);
        install(Intent.ACTION_VIEW, "http", null);
        assertTrue(tap("http://localhost/shows"));
        assertStarted(Intent.ACTION_VIEW, "http://localhost/shows");
        // An archive link is left to the WebView, and no intent is started.
        assertFalse(tap(PAGES + "page2.html"));
        assertNull(started());
    }

    @Test
    public void eachSchemeGoesToItsAppOrToastsWhenNoneTakesIt() throws Exception {
        onlyInstalledAppsTakeLinks();
        open(null);
        // Columns: tapped URL, expected intent action, scheme to install, and the toast expected
        // while no app takes the link.
        String[][] routes = {
                {"http://localhost/", Intent.ACTION_VIEW, "http", "Failed to open http://localhost/"},
                {"tel:5551234", Intent.ACTION_DIAL, "tel", html.getString(R.string.dialer_not_available)},
                {"sms:5551234", Intent.ACTION_SENDTO, "sms", html.getString(R.string.no_app_found_to_open_url)},
                {"smsto:5551234", Intent.ACTION_SENDTO, "smsto", html.getString(R.string.no_app_found_to_open_url)},
                {"mailto:info@localhost", Intent.ACTION_VIEW, "mailto", html.getString(R.string.no_email_clients_configured)},
                {"geo:0,0?q=studio", Intent.ACTION_VIEW, "geo", html.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=app", Intent.ACTION_VIEW, "market", html.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube", html.getString(R.string.no_app_found_to_open_url)}};
        for (String[] route : routes) {
            // Even with no app installed the tap is handled, not loaded: nothing starts and a
            // toast explains why.
            assertTrue(tap(route[0]));
            assertNull(started());
            assertEquals(route[3], ShadowToast.getTextOfLatestToast());

            // After installing a matching app, the same tap starts the expected action with the
            // URL unchanged as its data.
            install(route[1], route[2], null);
            assertTrue(tap(route[0]));
            assertStarted(route[1], route[0]);
        }
    }

    @Test
    public void downloadsGoToAViewerOrElseTheBrowser() throws Exception {
        onlyInstalledAppsTakeLinks();
        open(null);
        install(Intent.ACTION_VIEW, "http", null);
        // Arguments: URL, user agent, content disposition, MIME type, content length.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost/show.pdf", "agent", "", "application/pdf", 10);
        Intent intent = started();
        assertEquals("http://localhost/show.pdf", intent.getDataString());
        // Only an untyped http viewer is installed, so the screen falls back to an intent without
        // a type.
        assertNull(intent.getType());

        install(Intent.ACTION_VIEW, "http", "application/pdf");
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost/show.pdf", "agent", "", "application/pdf", 10);
        // With a filter for the type added, the typed intent resolves and is the one started.
        assertEquals("application/pdf", started().getType());
    }

    @Test
    public void refreshReloadsAndShowsTheIndicatorWhileAPageLoads() {
        open(null);
        // Looked up before the click so that the same item is checked after the page callbacks.
        MenuItem refresh = shadowOf(html).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(html).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Refresh is disabled from page start until page finish.
        client.onPageStarted(webView, PAGES + "index.html", null);
        assertFalse(refresh.isEnabled());
        client.onPageFinished(webView, PAGES + "index.html");
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void backStepsThroughThePageHistoryFirst() {
        open(null);
        // Two history entries make going back possible once.
        shadowOf(webView).pushEntryToHistory(PAGES + "index.html");
        shadowOf(webView).pushEntryToHistory(PAGES + "page2.html");
        html.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        html.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press goes back one page and keeps the screen open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(html.isFinishing());

        html.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        html.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The go-back count stays at 1: with history exhausted, the second press finishes the
        // activity instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(html.isFinishing());
    }

    @Test
    public void locationPromptAsksForThePermissionAndAnswersThePage() {
        open(null);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", geoCallback);
        // With no rationale, the prompt requests both location permissions at once and leaves the
        // page unanswered until the result arrives.
        assertArrayEquals(LOCATION, shadowOf(html).getLastRequestedPermission().requestedPermissions);
        assertTrue(geoAnswers.isEmpty());

        // Request code 1 and two grants make the screen answer the stored origin with true.
        html.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[http://localhost true]", geoAnswers.toString());
    }

    @Test
    public void locationIsGrantedAtOnceOrAfterTheRationaleOrDenied() {
        open(null);
        ShadowPackageManager pm = shadowOf(html.getPackageManager());
        // Makes the screen show its rationale dialog before any request.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a.localhost", geoCallback);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(html.getString(R.string.location_permission_request), shadowOf(dialog).getMessage().toString());
        // Nothing is requested until the dialog's positive button is pressed.
        assertNull(shadowOf(html).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work that the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(LOCATION, shadowOf(html).getLastRequestedPermission().requestedPermissions);
        // One of the two permissions denied leads to a false answer for a.localhost, as the final
        // assertion shows.
        html.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://b.localhost", geoCallback);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button answers b.localhost with false without requesting anything.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With both permissions already granted, the prompt is answered true at once, with neither
        // a dialog nor a request.
        shadowOf(html.getApplication()).grantPermissions(LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://c.localhost", geoCallback);
        assertEquals("[http://a.localhost false, http://b.localhost false, http://c.localhost true]", geoAnswers.toString());
    }
}
