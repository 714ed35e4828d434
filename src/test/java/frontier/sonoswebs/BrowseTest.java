/*
 * Drives the main screen's browser under Robolectric, with the test playing the WebView's part by
 * hand. search reaches a load through the toolbar and the keyboard's search action. pageLoads
 * pushes the last requested address into the shadow's history and calls pageShown, which fires the
 * WebViewClient callbacks the app reacts to. The single test then checks how typed text becomes an
 * address, the stored search history, back and forward, refresh, home, desktop and privacy modes,
 * restoring the history on the next launch, and clearing it. DetectTest reuses these helpers.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.sonos.SonosStandIn;

/** The browser's address/search bar, its history, navigation and the web modes. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Runs after the test whether it passed or failed, so SonosStandIn is always stopped before
     * the next test.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /** The WebView's part of loading the address it was last asked for: history, then the client's callbacks. */
    static void pageLoads(WebView web) {
        // The entry goes into the shadow's history before the callbacks run, because the toolbar's
        // back and forward state is checked right after: once a second page has loaded, prev is
        // enabled.
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        pageShown(web, shadow.getLastLoadedUrl());
    }

    /** The client's callbacks for a page the WebView shows (after a load, back or forward). */
    static void pageShown(WebView web, String url) {
        // The calls follow a real load's order: started, visited history updated (false: not a
        // reload), finished.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.doUpdateVisitedHistory(web, url, false);
        client.onPageFinished(web, url);
        // The condition is always true, so this returns as soon as AppRun.waitFor first checks it,
        // after whatever settling that helper does.
        AppRun.waitFor("page shown", 2000, () -> true);
    }

    /** Taps the address, types over it and presses the keyboard's search key. */
    static void search(MainActivity main, String text) {
        // The toolbar shows only the host ("google.com"). Clicking it opens search_edit, whose
        // whole text is then replaced.
        main.findViewById(R.id.toolbar_query).performClick();
        EditText box = main.findViewById(R.id.search_edit);
        box.setText(text);
        // The search action submits the text. The load it causes is read back by callers through
        // getLastLoadedUrl.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor("load", 2000, () -> true);
    }

    @Test
    public void addressBarHistoryNavigationAndModes() throws Exception {
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        WebView web = main.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        TextView address = main.findViewById(R.id.toolbar_query);
        View prev = main.findViewById(R.id.toolbar_prev_page);
        View next = main.findViewById(R.id.toolbar_next_page);

        // Startup loads Utils.homepageAddress. Afterwards the bar shows only its host, and with a
        // single history entry back stays disabled.
        assertEquals(Utils.homepageAddress, shadow.getLastLoadedUrl());
        pageLoads(web);
        assertEquals("google.com", address.getText().toString());
        assertFalse(prev.isEnabled());

        search(main, "https://example.org/a");
        assertEquals("https://example.org/a", shadow.getLastLoadedUrl());
        pageLoads(web);
        assertEquals("example.org", address.getText().toString());
        // The history now has two entries, so back is enabled.
        assertTrue(prev.isEnabled());
        search(main, "example.com");
        assertEquals("http://www.example.com", shadow.getLastLoadedUrl());
        pageLoads(web);
        search(main, "www.example.net");
        assertEquals("http://www.example.net", shadow.getLastLoadedUrl());
        pageLoads(web);
        search(main, "lo fi jazz");
        assertEquals("https://www.google.com/search?q=lo%20fi%20jazz", shadow.getLastLoadedUrl());
        pageLoads(web);

        // history: newest first, kept in the preferences joined by ®
        assertEquals(Arrays.asList("lo fi jazz", "www.example.net", "example.com", "https://example.org/a"), Utils.searchHistory);
        String key = main.getString(R.string.key_search_history);
        assertEquals("lo fi jazz\u00aewww.example.net\u00aeexample.com\u00aehttps://example.org/a", Utils.sharedPref.getString(key, null));

        // back, forward
        prev.performClick();
        // Back moves web.getUrl() to the previous entry. pageShown then fires the callbacks, after
        // which Utils.webAddress and the bar show example.net.
        pageShown(web, web.getUrl());
        assertEquals("http://www.example.net", Utils.webAddress);
        assertEquals("example.net", address.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        pageShown(web, web.getUrl());
        assertEquals("https://www.google.com/search?q=lo%20fi%20jazz", Utils.webAddress);
        // At the newest entry forward is disabled again. The next back leaves example.net as the
        // page shown for the refresh below.
        assertFalse(next.isEnabled());
        prev.performClick();
        pageShown(web, web.getUrl());

        // pull to refresh reloads the page shown
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        // The refresh listener has no public getter. It is read from SwipeRefreshLayout's private
        // mListener field and called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh must reload the page shown, example.net, not the newest history entry.
        AppRun.waitFor("reload", 2000, () -> "http://www.example.net".equals(shadow.getLastLoadedUrl()));

        // home
        main.findViewById(R.id.toolbar_home_page).performClick();
        // Home loads the homepage address again.
        assertEquals(Utils.homepageAddress, shadow.getLastLoadedUrl());
        pageLoads(web);

        // desktop mode: desktop user agent and the page reloads; privacy mode: no cookies, no form data, no cache
        assertTrue(web.getSettings().getUserAgentString().contains("Android"));
        main.findViewById(R.id.desktop_mode).performClick();
        AppRun.waitFor("desktop", 2000, () -> true);
        assertTrue(web.getSettings().getUserAgentString().contains("(X11; Linux x86_64)"));
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_desktop_mode), false));
        assertTrue(CookieManager.getInstance().acceptCookie());
        main.findViewById(R.id.privacy_mode).performClick();
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertFalse(web.getSettings().getSaveFormData());
        // The cache mode is checked after a new load, here the home click, once privacy mode is
        // on.
        main.findViewById(R.id.toolbar_home_page).performClick();
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());

        // the next launch restores the history
        Utils.searchHistory = new ArrayList<>();
        // Emptying the list and calling the Application's onCreate again plays a new launch. The
        // list comes back from the preferences in stored order.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(Arrays.asList("lo fi jazz", "www.example.net", "example.com", "https://example.org/a"), Utils.searchHistory);

        // cleared from the settings
        main.findViewById(R.id.clear_search_history_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The wait ends when the "cleared" toast shows. Only then are the list and the stored
        // string checked; the string is empty rather than removed.
        AppRun.waitFor("toast", 2000, () -> main.getString(R.string.sonoswebs_search_history_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Utils.searchHistory.isEmpty());
        assertEquals("", Utils.sharedPref.getString(key, null));
    }
}
