/*
 * Holds the WebView screen tests and the helpers that the other activity tests share. A test can
 * cut the network partway through, and every later check in that test sees the device as offline.
 * The helpers read the screen's content root, the next started intent and the options menu through
 * Robolectric shadows. The tests drive the WebView client, the key events and the menu directly,
 * checking page loads, link routing, the progress bar, back navigation, reloading and clearing the
 * browser.
 */
package de.talbenex.anteros.webapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.talbenex.anteros.webapp.activities.textar.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewScreensTest {

    static void goOffline() {
        // With no active network info, every later network check in the same test reports offline;
        // Robolectric resets this between tests.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    /** The text of the screen's layout when it is activity_no_connection, else null. */
    static CharSequence noConnectionText(android.app.Activity activity) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The no-connection screen is recognised only by a TextView at the root of the content;
        // any other root gives null.
        return root instanceof TextView ? ((TextView) root).getText() : null;
    }

    static String nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call takes the next started intent off the shadow's queue, so repeated calls step
        // through the starts in order; null when nothing else was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void catalogScreensLoadTheirPageOnlineAndShowNoConnectionOffline() {
        // Each screen maps to the page it must load after the base, customer and language parts;
        // LinkedHashMap keeps the screens in the listed order.
        Map<Class<? extends WebViewActivity>, String> pages = new LinkedHashMap<>();
        pages.put(ApplicationSearchActivity.class, "applicationSearch.xhtml?reset=1&app=1");
        pages.put(ExpertSearchActivity.class, "expertSearch.xhtml?reset=1&app=1");
        pages.put(NPISearchActivity.class, "dateSearch.xhtml?reset=1&app=1");
        pages.put(ImprintActivity.class, "imprint.xhtml?app=1");

        for (Map.Entry<Class<? extends WebViewActivity>, String> page : pages.entrySet()) {
            WebViewActivity activity = Robolectric.setupActivity(page.getKey());
            assertEquals(activity.getBaseURL() + activity.getCustomerURL() + activity.getLanguageURL() + page.getValue(),
                    shadowOf(activity.getWebView()).getLastLoadedUrl());
        }
        // The same screens are created again offline: none sets up a WebView and each shows the
        // no-connection text.
        goOffline();
        for (Class<? extends WebViewActivity> screen : pages.keySet()) {
            WebViewActivity activity = Robolectric.setupActivity(screen);
            assertNull(activity.getWebView());
            assertEquals(activity.getString(R.string.error_no_connection), noConnectionText(activity).toString());
        }
    }

    /** The screens that every catalog menu offers, by item. */
    static Map<Integer, Class<?>> catalogMenuScreens() {
        // A new map is built on each call, so callers can add their own items without affecting
        // other tests; insertion order is also the click order.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.action_application_search, ApplicationSearchActivity.class);
        screens.put(R.id.action_expert_search, ExpertSearchActivity.class);
        screens.put(R.id.action_barcode_scanner, EANScannerActivity.class);
        screens.put(R.id.action_news, NPISearchActivity.class);
        screens.put(R.id.action_imprint, ImprintActivity.class);
        return screens;
    }

    /** Inflates the screen's menu, then clicks each of the given items and checks the screen it starts. */
    static void assertMenuStartsScreens(android.app.Activity activity, int items, Map<Integer, Class<?>> screens) {
        RoboMenu menu = new RoboMenu(activity);
        // items is the expected size of the whole menu. It may exceed the map when some items
        // start no screen, as with reload: five catalog items plus image search plus reload make
        // seven.
        activity.onCreateOptionsMenu(menu);
        assertEquals(items, menu.size());
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // Every click must be handled, and the next started screen must be the mapped one, so
            // no click starts an extra screen.
            assertTrue(shadowOf(activity).clickMenuItem(screen.getKey()));
            assertEquals(screen.getValue().getName(), nextStarted(activity));
        }
    }

    @Test
    public void webViewMenuStartsEachScreenAndReloads() {
        NPISearchActivity activity = Robolectric.setupActivity(NPISearchActivity.class);
        Map<Integer, Class<?>> screens = catalogMenuScreens();
        // WebView screens offer image search on top of the catalog items.
        screens.put(R.id.action_image_search, ImageSearchActivity.class);
        assertMenuStartsScreens(activity, 7, screens);

        ShadowWebView webView = shadowOf(activity.getWebView());
        // Reload clears the cache and reloads once. After going offline a second click must not
        // reload, so the count stays at 1.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reload));
        assertTrue(webView.wasClearCacheCalled());
        assertEquals(1, webView.getReloadInvocations());
        goOffline();
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        assertEquals(1, webView.getReloadInvocations());

        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(0x7f0fffff)));
    }

    @Test
    public void pageLinksOpenScreensOrOutsideViewersOrLoadInPlace() {
        ApplicationSearchActivity activity = Robolectric.setupActivity(ApplicationSearchActivity.class);
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // base is the folder of every catalog page; the link checks below append page names to it.
        String base = activity.getBaseURL() + activity.getCustomerURL() + activity.getLanguageURL();

        // The exact scanner and barcode links return true, which keeps them out of the WebView and
        // starts the native image search and EAN scanner screens instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "scanner.xhtml?app=1"));
        assertEquals(ImageSearchActivity.class.getName(), nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "barcode.xhtml?app=1"));
        assertEquals(EANScannerActivity.class.getName(), nextStarted(activity));

        // A PDF link is handed to an outside viewer as an ACTION_VIEW intent whose data is the
        // link itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "docs/brake.pdf"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(base + "docs/brake.pdf", viewer.getDataString());
        // No installed viewer: the link is still kept out of the WebView and nothing is thrown
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "docs/brake.pdf"));

        // Only the exact URL is routed: with an extra query parameter the link loads in place,
        // false is returned and nothing starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "scanner.xhtml?app=1&x=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressBarShowsOnlyWhileTheFirstPageLoads() {
        ApplicationSearchActivity activity = Robolectric.setupActivity(ApplicationSearchActivity.class);
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progressBar = activity.findViewById(R.id.progressBar1);

        // Only the first page load shows the bar. An error ends that load and hides the bar, and a
        // restart shows it again. Once a page has finished, later starts such as "b" leave the bar
        // hidden.
        client.onPageStarted(webView, "a", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onReceivedError(webView, -2, "offline", "a");
        assertEquals(View.GONE, progressBar.getVisibility());
        client.onPageStarted(webView, "a", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, "a");
        assertEquals(View.GONE, progressBar.getVisibility());
        client.onPageStarted(webView, "b", null);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void backWalksTheHistoryThenClosesTheScreen() {
        ExpertSearchActivity activity = Robolectric.setupActivity(ExpertSearchActivity.class);
        ShadowWebView webView = shadowOf(activity.getWebView());
        // Two history entries allow exactly one step back: the first back press goes back, and the
        // second, with nothing left to go back to, finishes the screen.
        webView.pushEntryToHistory("first");
        webView.pushEntryToHistory("second");

        // Back is sent as a down and up pair, so the screen gets a full key press whichever of the
        // two events it reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearingTheBrowserNeedsAViewAndDestroysTheWebView() {
        ImprintActivity activity = Robolectric.setupActivity(ImprintActivity.class);
        ShadowWebView webView = shadowOf(activity.getWebView());

        // With a null view the call returns false and clears nothing. With the WebView it returns
        // true after clearing the cache and history and destroying the view.
        assertFalse(activity.onClearBrowserCacheClick(null));
        assertFalse(webView.wasClearCacheCalled());
        assertTrue(activity.onClearBrowserCacheClick(activity.getWebView()));
        assertTrue(webView.wasClearCacheCalled());
        assertTrue(webView.wasClearHistoryCalled());
        assertTrue(webView.wasDestroyCalled());
    }
}
