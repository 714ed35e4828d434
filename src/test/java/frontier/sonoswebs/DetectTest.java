/*
 * Opens pages that MediaSite serves, plus addresses of known sites, and waits for the app's page
 * poll to report on each. open goes through BrowseTest's search and pageLoads helpers, so the poll
 * starts as it would after a real load. toast waits up to 20 seconds for a given message. A video
 * page must show the play and add buttons, fill Utils.pendingWebMedia and keep it after a refresh.
 * A DRM site, an incompatible site, a page without media and one with unsupported media each end
 * in their own toast.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonoswebs.Activity.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.sonos.SonosStandIn;

/** The page poll finds a page's media (yt-dlp, MediaExtractor) or says why not. */
@RunWith(RobolectricTestRunner.class)
public class DetectTest {
    /**
     * Held in a field so tearDown can stop it even when the test fails midway.
     */
    private MediaSite site;

    @After
    public void tearDown() {
        SonosStandIn.stop();
        // The null check covers a failure before the site was created.
        if (site != null) site.stop();
    }

    private static void open(MainActivity main, String url) {
        BrowseTest.search(main, url);
        WebView web = main.findViewById(R.id.web_view);
        // open expects the typed address to load unchanged, so callers pass full URLs.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        BrowseTest.pageLoads(web);
    }

    private static void toast(MainActivity main, int text) {
        String expected = main.getString(text);
        // The wait succeeds only while the expected text is the latest toast; a later toast
        // replacing it keeps the wait going until the 20-second limit.
        MediaSite.waitFor(expected, 20000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findsMediaOrSaysWhyNot() throws Exception {
        site = new MediaSite();
        MediaSite.ytDlpDownloaded();
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        View play = main.findViewById(R.id.play_media_button);
        View add = main.findViewById(R.id.add_list_button);

        open(main, site.url("/video.html"));
        MediaSite.waitFor("play button", 20000, () -> play.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, add.getVisibility());
        // search_video stays hidden once media is found.
        assertEquals(View.GONE, main.findViewById(R.id.search_video).getVisibility());
        assertEquals(site.url("/video.html"), Utils.pendingWebMedia.webUrl);
        // The media found is the page's own a.mp4, and the site recorded a request for the page.
        // So the page was actually fetched, not judged by its address.
        assertTrue(Utils.pendingWebMedia.webAVs.get(0).url.equals(site.url("/a.mp4")));
        assertTrue(site.requests.contains("/video.html"));

        // pulled to refresh while the poll still holds this media address: the media comes back
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        // The listener is read through the private mListener field, as in BrowseTest, and called
        // as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        BrowseTest.pageLoads(main.findViewById(R.id.web_view));
        // Advances the main looper's clock by 1.5 seconds, so tasks posted with delays up to that
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MediaSite.waitFor("play button again", 5000, () -> play.getVisibility() == View.VISIBLE);
        // After the refresh, the pending media still belongs to the same page.
        assertEquals(site.url("/video.html"), Utils.pendingWebMedia.webUrl);

        // On a DRM site the matching toast shows and pendingWebMedia becomes null. Play is hidden,
        // so the earlier video's media does not carry over.
        open(main, "https://www.netflix.com/watch/80100172");
        toast(main, R.string.sonoswebs_unsupported_website_drm);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(null, Utils.pendingWebMedia);
        open(main, "https://zoom.us/j/123");
        toast(main, R.string.sonoswebs_unsupported_website_incompatible);
        open(main, site.url("/text.html"));
        toast(main, R.string.sonoswebs_no_media_found);
        // This page has media, but of a kind the app cannot play, and its toast differs from the
        // one for no media.
        open(main, site.url("/odd.html"));
        toast(main, R.string.sonoswebs_unsupported_media);
        assertEquals(View.GONE, play.getVisibility());
    }
}
