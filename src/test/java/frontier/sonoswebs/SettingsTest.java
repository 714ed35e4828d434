/*
 * Walks the Settings tab end to end on a MainActivity reached with one speaker. Each switch is
 * clicked once and checked both under its sharedPref key and in the Utils field or web setting it
 * drives. The homepage, media type and video delay controls are then set, and re-running the
 * application's onCreate after clearing those Utils fields checks that each value is read back
 * from its key. The rest covers the Dropbox push and pull prompts, the delete and clear buttons
 * with their toasts, and a full reset that rebuilds the fragment with defaults. All steps share
 * one activity and one prefs store, so their order matters.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.click;
import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.dropbox.core.oauth.DbxCredential;

import frontier.sonoswebs.Activity.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.sonos.SonosStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /**
     * Only the most recent toast is read, so a step that shows no toast would still see the text
     * left by the step before it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsAreKeptAndApplied() throws Exception {
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        ActivityController<MainActivity> controller = AppRun.startToMain();
        MainActivity main = controller.get();
        TabsRun.tab(main, R.id.navigation_settings);
        View s = main.settingsFragment.getView();
        SharedPreferences prefs = Utils.sharedPref;

        // Every switch here starts off and ends on after one click, except enable_pip: its check
        // shows it starts on and is turned off.
        int[] switches = {R.id.privacy_mode, R.id.desktop_mode, R.id.advanced_sync, R.id.enable_pip, R.id.pause_call,
                R.id.sleep_timer_decrease_volume};
        for (int id : switches) click(s, id);
        assertTrue(prefs.getBoolean("key_privacy_mode", false));
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertTrue(prefs.getBoolean("key_desktop_mode", false));
        // Desktop mode shows in the web view's user agent string, which then contains "X11".
        assertTrue(((WebView) main.findViewById(R.id.web_view)).getSettings().getUserAgentString().contains("X11"));
        assertTrue(prefs.getBoolean("key_enable_advanced_sync", false) && Utils.enabledAdvancedSync);
        assertFalse(prefs.getBoolean("key_enable_pip", true) || Utils.enabledPIP);
        assertTrue(prefs.getBoolean("key_pause_call", false) && Utils.pauseWhenCall);
        assertTrue(prefs.getBoolean("key_enable_volume_decrease", false) && Utils.enabledDevolume);

        // homepage: current page, restore, typed (kept when the view is rebuilt, here by dark mode)
        Utils.webAddress = "http://example.test/page";
        // The current-page button copies Utils.webAddress into key_homepage_address, and restore
        // then overwrites it with the default address.
        click(s, R.id.current_page_homepage_button);
        assertEquals("Done", toast());
        assertEquals("http://example.test/page", prefs.getString("key_homepage_address", ""));
        click(s, R.id.restore_homepage_button);
        assertEquals("Default homepage restored", toast());
        assertEquals("https://www.google.com/videohp", prefs.getString("key_homepage_address", ""));
        ((EditText) s.findViewById(R.id.homepage_address)).setText("http://typed.test/");
        click(s, R.id.dark_mode);
        assertTrue(prefs.getBoolean("key_dark_mode", false));
        assertEquals("http://typed.test/", prefs.getString("key_homepage_address", ""));
        // The settings view is looked up again after dark mode, since the fragment's view has been
        // rebuilt; the bottom bar's colour rgb(22, 22, 22) is the dark value being checked.
        s = main.settingsFragment.getView();
        assertEquals(android.graphics.Color.rgb(22, 22, 22),
                ((android.graphics.drawable.ColorDrawable) main.vBottomNav.getBackground()).getColor());

        // media type
        RecyclerView types = s.findViewById(R.id.media_type_list);
        // Manual layout gives position 2 a bound holder; clicking that row must store "sd".
        types.measure(0, 0);
        types.layout(0, 0, 1000, 1000);
        types.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("sd", prefs.getString("key_preferred_media_type", ""));

        // video delay: kept on release, and the player resyncs
        SeekBar delay = s.findViewById(R.id.video_delay_bar);
        // setProgress does not call onStopTrackingTouch, so the release is sent by hand. Only then
        // is the delay saved: progress 35 must be stored as 1.5 under key_video_delay, and the
        // player's hint view must be shown.
        delay.setProgress(35);
        shadowOf(delay).getOnSeekBarChangeListener().onStopTrackingTouch(delay);
        idle();
        assertEquals(1.5f, prefs.getFloat("key_video_delay", 0), 0.001);
        assertEquals(View.VISIBLE, main.ivHint.getVisibility());

        // a new launch reads back every setting under the key it was kept
        Utils.privacyMode = Utils.desktopMode = Utils.enabledAdvancedSync = Utils.pauseWhenCall = false;
        Utils.darkMode = Utils.enabledDevolume = false;
        Utils.enabledPIP = true;
        Utils.videoDelay = 0;
        Utils.preferredMediaType = Utils.homepageAddress = "";
        // Calling the application's onCreate again re-runs the start-up reading of sharedPref
        // without starting a new process.
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
        assertTrue(Utils.privacyMode && Utils.desktopMode && Utils.enabledAdvancedSync && Utils.pauseWhenCall
                && Utils.darkMode && Utils.enabledDevolume);
        assertFalse(Utils.enabledPIP);
        assertEquals(1.5f, Utils.videoDelay, 0.001);
        assertEquals("sd", Utils.preferredMediaType);
        assertEquals("http://typed.test/", Utils.homepageAddress);

        // Dropbox push and pull: no Dropbox server here, the authorization is asked for and the
        // local lists stay as they were
        Storage.bookmarkList.put("Home", "http://home.test/");
        // The bookmark list is written to a Bookmarks file first, and the write is waited for, so
        // push and pull run with a known file on disk.
        Storage.saveBookmarks(main, false);
        File bookmarks = new File(main.getFilesDir(), "Bookmarks");
        AppRun.waitFor("bookmarks saved", 5000, bookmarks::exists);
        // With no credential kept, confirming either button starts AuthActivity. Pause and resume
        // then bring the activity back as after the auth screen, and the sleep between two idles
        // gives background work time to finish before the Home bookmark is checked unchanged.
        for (int button : new int[]{R.id.push_data_button, R.id.pull_data_button}) {
            click(s, button);
            TabsRun.answer(DialogAction.POSITIVE);
            assertEquals("com.dropbox.core.android.AuthActivity",
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            controller.pause().resume();
            idle();
            Thread.sleep(500);
            idle();
            assertEquals("http://home.test/", Storage.bookmarkList.get("Home"));
        }
        // a kept credential whose short-lived token is about to expire is renewed with its
        // refresh token, not authorized again
        prefs.edit().putString("key_dropbox_credential",
                new DbxCredential("old", System.currentTimeMillis(), "refresh", "key").toString()).apply();
        click(s, R.id.push_data_button);
        TabsRun.answer(DialogAction.POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The credential is removed so the later steps run without one.
        prefs.edit().remove("key_dropbox_credential").apply();

        // Removing all bookmarks also removes the Home entry added for the Dropbox steps; that the
        // list is empty is checked after the cookie step.
        click(s, R.id.remove_bookmarks_button);
        assertEquals("All bookmarks deleted", toast());
        CookieManager.getInstance().setCookie("http://example.test/", "seen=1");
        click(s, R.id.delete_caches_cookies_button);
        assertEquals("Caches and cookies deleted", toast());
        assertFalse(CookieManager.getInstance().hasCookies());

        assertTrue(Storage.bookmarkList.isEmpty());
        // A file placed under files/tmp must be gone once the player reset is confirmed.
        File tmp = new File(main.getFilesDir(), "tmp");
        tmp.mkdirs();
        File cached = new File(tmp, "part.m4a");
        cached.createNewFile();
        click(s, R.id.reset_player_button);
        TabsRun.answer(DialogAction.POSITIVE);
        assertFalse(cached.exists());

        // The playback history is empty at this point, so tapping the container shows a toast
        // instead of a list.
        click(s, R.id.playback_history_container);
        assertEquals("No playback history", toast());

        // A non-empty value is stored first, so clearing shows up as the key becoming the empty
        // string rather than missing.
        prefs.edit().putString("key_playback_history", "x").apply();
        click(s, R.id.clear_playback_history_button);
        TabsRun.answer(DialogAction.POSITIVE);
        assertEquals("Playback history cleared", toast());
        assertEquals("", prefs.getString("key_playback_history", null));

        Utils.searchHistory.add("cats");
        click(s, R.id.clear_search_history_button);
        TabsRun.answer(DialogAction.POSITIVE);
        assertEquals("Search history cleared", toast());
        assertEquals("", prefs.getString("key_search_history", null));

        // The full reset rebuilds the settings view again, so it is fetched anew. Dark mode back
        // off, PIP back on and media type "auto" show the defaults written to prefs.
        click(s, R.id.reset_sonoswebs_button);
        TabsRun.answer(DialogAction.POSITIVE);
        s = main.settingsFragment.getView();
        assertFalse(((Switch) s.findViewById(R.id.dark_mode)).isChecked());
        assertFalse(prefs.getBoolean("key_dark_mode", true));
        assertTrue(prefs.getBoolean("key_enable_pip", false));
        assertEquals("auto", prefs.getString("key_preferred_media_type", ""));
    }
}
