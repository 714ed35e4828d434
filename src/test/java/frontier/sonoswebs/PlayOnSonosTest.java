package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.VideoPlayer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.sonos.SonosStandIn;

/** Job 5: a page's video found in the Browser tab plays on the current room, through the trial's first play. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayRun.WithId.class)
public class PlayOnSonosTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    @Test
    public void pageVideoPlaysOnTheRoomFromTheAppsServer() throws Exception {
        String base = PlayRun.pages();
        File mp4 = PlayRun.page("clip.html", "<video src=\"a.mp4\"></video>", "a.mp4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        PlayRun.warmPlayerService();

        PlayRun.open(main, base + "clip.html").performClick();
        MaterialDialog trial = PlayRun.dialog(main);
        assertEquals(main.getString(R.string.sonoswebs_free_trial), trial.getContentView().getText().toString());
        PlayRun.press(trial, DialogAction.POSITIVE);

        SonosStandIn.Room room = SonosStandIn.room("Kitchen");
        PlayRun.waitFor(main, "the room and the local player playing", 30000,
                () -> "PLAYING".equals(room.state) && main.player.isPlaying() && room.fetch != null && room.fetch.result != null);

        List<SonosStandIn.Action> actions = SonosStandIn.actions();
        SonosStandIn.Action set = actions.stream().filter(a -> a.action.equals("SetAVTransportURI")).findFirst().get();
        String uri = set.args.get("CurrentURI");
        assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:" + Utils.Port + "/[^/]+\\.mp4"));
        String meta = set.args.get("CurrentURIMetaData");
        assertTrue(meta, meta.startsWith("<DIDL-Lite") && meta.contains("<res protocolInfo=\"http-get:*:audio/mp4:*\">" + uri + "</res>")
                && meta.contains("<dc:title>Test Clip"));
        // the speaker fetched the page's media through the app's server (a redirect to the page's file)
        assertEquals(uri, room.fetch.uri);
        assertEquals(room.fetch.result, mp4.length(), room.fetch.bytes);
        assertTrue(PlayRun.served.contains("GET /a.mp4"));
        assertTrue(actions.subList(actions.indexOf(set), actions.size()).stream().anyMatch(a -> a.action.equals("Play")));
        // the local player plays the video muted; the trial's start is kept for the next launches
        assertEquals(0f, VideoPlayer.getPlayer().getVolume(), 0f);
        assertNotNull(Utils.sharedPref.getString(main.getString(R.string.key_limit_date), null));
    }
}
