package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.jaygoo.widget.RangeSeekBar;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.sonos.SonosStandIn;

/** A paid app plays at once; the player's controls reach the speaker. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlsTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    @Test
    public void activatedPlaysDirectlyAndControlsTalkToTheRoom() throws Exception {
        String base = PlayRun.pages();
        PlayRun.page("clip.html", "<video src=\"a.mp4\"></video>", "a.mp4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        PlayRun.warmPlayerService();
        Utils.activated = true; // paid: set by the test only

        PlayRun.open(main, base + "clip.html").performClick();
        SonosStandIn.Room room = SonosStandIn.room("Kitchen");
        PlayRun.waitFor(main, "playing", 30000, () -> "PLAYING".equals(room.state) && main.player.isPlaying());
        assertNull("no gate dialog", ShadowDialog.getLatestDialog());
        // the player's notification is on a channel that shows it
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel("com.sonoswebs.player").getImportance());

        // pause and play again: the room follows, the video starts with it again
        main.findViewById(R.id.play_button).performClick();
        PlayRun.waitFor(main, "paused", 5000, () -> "PAUSED_PLAYBACK".equals(room.state));
        assertFalse(main.player.isPlaying());
        main.findViewById(R.id.play_button).performClick();
        PlayRun.waitFor(main, "playing again", 15000, () -> "PLAYING".equals(room.state) && main.player.isPlaying());
        // and both keep playing: the seek that restarts the video is not taken for a buffering stall
        long played = main.playerPosition;
        PlayRun.waitFor(main, "2 s more", 5000, () -> main.playerPosition > played + 2000);
        assertEquals(1, SonosStandIn.actions().stream().filter(a -> a.action.equals("Pause")).count());
        assertTrue("PLAYING".equals(room.state) && main.player.isPlaying());

        // seek to the middle (the bar runs 0..1000 over the 20 s clip): the room seeks to 0:00:10 and plays
        SeekBar bar = main.findViewById(R.id.progress_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        PlayRun.waitFor(main, "paused for the seek", 5000, () -> "PAUSED_PLAYBACK".equals(room.state));
        bar.setProgress(500);
        drag.onProgressChanged(bar, 500, true);
        drag.onStopTrackingTouch(bar);
        PlayRun.waitFor(main, "seeked", 15000, () -> last("Seek") != null && last("Seek").args.get("Target").equals("0:00:10")
                && "PLAYING".equals(room.state) && main.player.isPlaying());

        // volume slider and mute button
        RangeSeekBar volume = main.findViewById(R.id.volume_control_bar);
        float x = volume.getWidth() * 0.5f;
        long t = SystemClock.uptimeMillis();
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 10, 0));
        PlayRun.waitFor(main, "volume", 5000, () -> last("SetVolume") != null);
        int sent = Integer.parseInt(last("SetVolume").args.get("DesiredVolume"));
        assertEquals(50, sent, 10);
        PlayRun.waitFor(main, "room volume", 5000, () -> room.volume == sent);
        main.findViewById(R.id.volume_control_button).performClick();
        PlayRun.waitFor(main, "muted", 5000, () -> room.mute);

        // a stall (the video buffers again while playing): the video pauses at once, then video and room restart together
        main.player.seekTo(main.player.getCurrentPosition());
        assertFalse(VideoPlayer.getPlayer().getPlayWhenReady());
        PlayRun.waitFor(main, "playing after the stall", 15000, () -> "PLAYING".equals(room.state) && main.player.isPlaying());
    }

    private static SonosStandIn.Action last(String action) {
        SonosStandIn.Action found = null;
        for (SonosStandIn.Action a : SonosStandIn.actions()) {
            if (a.action.equals(action)) found = a;
        }
        return found;
    }
}
