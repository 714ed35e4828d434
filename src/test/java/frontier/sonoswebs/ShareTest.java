package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.sonos.SonosStandIn;

/** A page link shared to the app starts it, and the page's media plays on the speaker through the gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShareTest.Device.class)
public class ShareTest {
    /** The app on a device that has its Android id (set at the device's first boot). */
    public static class Device extends App {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e7d1a4b36");
            super.onCreate();
        }
    }

    private MediaSite site;

    @After
    public void tearDown() {
        SonosStandIn.stop();
        if (site != null) site.stop();
    }

    static String dialogText() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText()) : null;
    }

    @Test
    public void sharedPageLinkPlaysOnSpeaker() throws Exception {
        site = new MediaSite();
        MediaSite.ytDlpDownloaded();
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, site.url("/video.html"));
        DiscoveryActivity discovery = AppRun.launch(share).get();
        MainActivity main = AppRun.next(discovery, MainActivity.class, 30000).get();

        PlayRun.warmPlayerService();
        String trial = main.getString(R.string.sonoswebs_free_trial);
        MediaSite.waitFor("trial dialog", 20000, () -> trial.equals(dialogText()));
        assertTrue(site.requests.contains("/video.html"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // the device starts the player service the app asks for (its HTTP server hands the media to the speaker)
        Intent[] service = new Intent[1];
        MediaSite.waitFor("player service", 10000, () -> (service[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(PlayerService.class, service[0]).create().startCommand(0, 1);

        assertTrue(Utils.sharedPref.contains(main.getString(R.string.key_limit_date)));

        // the speaker is told to play the shared page's media from the app's HTTP server
        MediaSite.waitFor("SetAVTransportURI", 30000, () -> SonosStandIn.actions().stream().anyMatch(a -> a.action.equals("SetAVTransportURI")));
        SonosStandIn.Action set = SonosStandIn.actions().stream().filter(a -> a.action.equals("SetAVTransportURI")).findFirst().get();
        assertEquals("Kitchen", set.room);
        assertEquals("http://127.0.0.1:" + Utils.Port + "/" + Utils.curWebMedia.mediaId + ".mp4", set.args.get("CurrentURI"));
        assertTrue(set.args.get("CurrentURIMetaData").contains("<dc:title>Test clip"));
        assertEquals(site.url("/video.html"), Utils.curWebMedia.webUrl);
        // and fetches it from there
        SonosStandIn.Room room = SonosStandIn.room("Kitchen");
        MediaSite.waitFor("the speaker's fetch", 20000, () -> room.fetch != null && room.fetch.result != null);
        assertTrue(room.fetch.result, room.fetch.bytes > 0);
    }
}
