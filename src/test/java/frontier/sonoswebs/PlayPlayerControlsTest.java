package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;


import frontier.sonoswebs.Activity.MainActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.sonos.SonosStandIn;

/** The player's own controls on one page's clip (Related mode): order, brightness, resync, replay, fullscreen, close. */
@RunWith(RobolectricTestRunner.class)
public class PlayPlayerControlsTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    @Test
    public void playerControlsReachTheRoomAndTheScreen() throws Exception {
        String base = PlayRun.pages();
        PlayRun.page("clip.html", "<video src=\"a.mp4\"></video>", "a.mp4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        ActivityController<MainActivity> controller = AppRun.startToMain();
        MainActivity main = controller.get();
        PlayRun.warmPlayerService();
        Utils.activated = true; // paid: set by the test only
        SonosStandIn.Room room = SonosStandIn.room("Kitchen");

        PlayRun.open(main, base + "clip.html").performClick();
        PlayRun.waitFor(main, "playing", 30000, () -> "PLAYING".equals(room.state) && main.player.isPlaying());
        assertEquals(Utils.ListMode.Related, Utils.selListMode);

        // play order in Related mode: only RepeatOne and KeepOrder, never a neighbour
        View order = main.findViewById(R.id.order_button);
        order.performClick();
        assertEquals(Utils.PlayOrder.RepeatOne, Utils.selPlayOrder);
        order.performClick();
        assertEquals(Utils.PlayOrder.KeepOrder, Utils.selPlayOrder);
        PlayRun.waitFor(main, "buttons", 500, () -> true);
        assertFalse(main.findViewById(R.id.pre_button).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.next_button).getVisibility() == View.VISIBLE);

        // brightness button: full (the system's level here) -> lowest -> full
        View brightness = main.findViewById(R.id.brightness_control_button);
        brightness.performClick();
        PlayRun.waitFor(main, "dimmed", 2000, () -> main.getWindow().getAttributes().screenBrightness == 3 / 255f);
        brightness.performClick();
        PlayRun.waitFor(main, "bright", 2000, () -> main.getWindow().getAttributes().screenBrightness == 1f);

        // resync: its hint shows, the video pauses and both restart from its position (the room is sought there)
        int seeks = count("Seek");
        main.findViewById(R.id.resync_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.hint_view).getVisibility());
        PlayRun.waitFor(main, "resynced", 15000, () -> count("Seek") > seeks && "PLAYING".equals(room.state) && main.player.isPlaying());

        // replay: the room is given the media again and both start from the beginning
        int sets = count("SetAVTransportURI");
        main.findViewById(R.id.replay_button).performClick();
        PlayRun.waitFor(main, "replaying", 20000, () -> count("SetAVTransportURI") > sets && "PLAYING".equals(room.state)
                && main.player.isPlaying() && main.playerPosition < 5000);

        // fullscreen asks for landscape; once turned, the title shows
        main.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());
        Configuration turned = new Configuration(main.getResources().getConfiguration()); // the OS's part: the screen turns
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_text).getVisibility());

        // close: the player goes away and the room stops
        main.findViewById(R.id.close_button).performClick();
        PlayRun.waitFor(main, "closed", 5000, () -> main.lPlayer.getVisibility() != View.VISIBLE && "STOPPED".equals(room.state));
        assertTrue(Utils.curWebMedia == null);
    }

    private static int count(String action) {
        return (int) SonosStandIn.actions().stream().filter(a -> a.action.equals(action)).count();
    }
}
