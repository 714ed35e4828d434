/*
 * Checks the two ways pressing play on a detected page video is refused: no speaker answers the
 * search, which shows the no-Sonos dialog, or the trial that began four days earlier is over. In
 * the trial case, the dialog's positive button moves the pager to the Info tab. Both paths build
 * the same page through clipPage, and both end with no current media. refusedToInfo is static so
 * that another test class can drive the same refusal with its own message.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.sonos.SonosStandIn;

/** The play gate's refusals: no speakers; trial over (to the Info tab). */
@RunWith(RobolectricTestRunner.class)
public class PlayGateTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    static String clipPage() throws Exception {
        String base = PlayRun.pages();
        // The output option "-t 2" cuts the made media to 2 s, even though this overload asks
        // ffmpeg for 20 s of input.
        PlayRun.page("clip.html", "<video src=\"a.mp4\"></video>", "a.mp4", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        return base + "clip.html";
    }

    @Test
    public void withoutSpeakersTheNoSonosDialog() throws Exception {
        String page = clipPage();
        AppRun.speakers(); // nothing answers the search
        AppRun.device(true);
        DiscoveryActivity discovery = AppRun.launch(null).get();
        discovery.findViewById(R.id.discovery_to_search).performClick();
        // Pressing search moves from the discovery screen to MainActivity, and the wait allows up
        // to 30 s for that switch.
        MainActivity main = AppRun.next(discovery, MainActivity.class, 30000).get();

        PlayRun.open(main, page).performClick();
        MaterialDialog dialog = PlayRun.dialog(main);
        assertEquals(main.getString(R.string.sonoswebs_no_sonos), dialog.getContentView().getText().toString());
        // A refused play leaves no media set as current.
        assertNull(Utils.curWebMedia);
    }

    @Test
    @Config(application = PlayRun.TrialBegan4DaysAgo.class)
    public void trialOverAsksToUnlockAndOpensInfo() throws Exception {
        // The unlock dialog's text must match the trial-over string before its positive button is
        // pressed.
        refusedToInfo(R.string.sonoswebs_free_trial_over);
        // the end of the trial is kept (as the code writes it) for the next launches
        assertEquals("01-1-1900 00:00:00 AM", Utils.sharedPref.getString(RuntimeString.of(R.string.key_limit_date), null));
    }

    /** One start from the launcher with rooms per JVM (a second discovery in the same JVM finds none): also used by PlayUnlockTest. */
    static void refusedToInfo(int message) throws Exception {
        String page = clipPage();
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        PlayRun.open(main, page).performClick();
        MaterialDialog dialog = PlayRun.dialog(main);
        assertEquals(main.getString(message), dialog.getContentView().getText().toString());
        PlayRun.press(dialog, DialogAction.POSITIVE);
        // The Info tab is pager item 0; the switch happens on the main looper, so it is polled for
        // up to 5 s.
        PlayRun.waitFor(main, "the Info tab", 5000, () -> ((ViewPager) main.findViewById(R.id.viewpager_container)).getCurrentItem() == 0);
        assertTrue(main.findViewById(R.id.info_purchase_title).isShown());
        assertNull(Utils.curWebMedia);
        // The refusal comes before the app ever hands the room a media URI.
        assertTrue(SonosStandIn.actions().stream().noneMatch(a -> a.action.equals("SetAVTransportURI")));
    }

    /**
     * Reads a string resource from Robolectric's application, for assertions made where no
     * activity is at hand.
     */
    private static final class RuntimeString {
        static String of(int id) {
            return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
        }
    }
}
