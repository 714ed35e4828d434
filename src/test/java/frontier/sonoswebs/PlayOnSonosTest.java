package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.VideoPlayer;
import frontier.sonoswebs.Sonos.SonosController;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.sonos.SonosStandIn;

/**
 * A page's video found in the Browser tab plays on the current room, through the trial's first play;
 * a pause made on the speaker's side while it plays is noticed by the status check and mirrored.
 */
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
        File mp4 = PlayRun.page(30, "clip.html", "<video src=\"a.mp4\"></video>", "a.mp4",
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

        // the status check acts only after 10 s played (and with more than 10 s left of the 30 s):
        // the room is then paused behind the app's back, the app pauses too and says so
        PlayRun.waitFor(main, "10 s played", 20000, () -> main.playerPosition > 10500 && main.player.isPlaying());
        assertEquals("PLAYING", room.state);
        SonosController other = Utils.allControllers.get(Utils.curUUID);
        Thread pause = new Thread(other::pause);
        pause.start();
        pause.join();
        MaterialDialog paused = PlayRun.dialog(main);
        assertEquals(main.getString(R.string.sonoswebs_paused_from_sonos), paused.getContentView().getText().toString());
        assertFalse(main.player.isPlaying());
        assertEquals("PAUSED_PLAYBACK", room.state);
        PlayRun.press(paused, DialogAction.NEGATIVE);
        assertFalse(paused.isShowing());
    }
}
