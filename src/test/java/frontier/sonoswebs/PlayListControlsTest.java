/*
 * Builds a two-item playlist "Mix" from two served pages through the Browser tab's add button,
 * plays it from the Playlist tab, and follows the room through the app's controls. Those controls
 * are the next button, the play-order cycle, the notification's "Prev" action and the
 * picture-in-picture "next" action. Each step is confirmed by playing, which polls until the room,
 * the local player and Utils.curWebMedia all agree. The helpers dialogView, row and
 * notificationAction poll through PlayRun.waitFor, because views, fragments and notifications
 * appear only after the main looper runs. The main and room fields are set by the test before any
 * helper reads them.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sonos.SonosStandIn;

/** A play in Playlist mode: previous/next, play order, notification buttons and picture-in-picture actions move the room along the list. */
@RunWith(RobolectricTestRunner.class)
public class PlayListControlsTest {
    private MainActivity main;
    private SonosStandIn.Room room;

    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    @Test
    public void neighboursOrderNotificationAndPipFollowThePlaylist() throws Exception {
        String base = PlayRun.pages();
        // "-shortest" ends each output when its shorter input ends, so audio and video have the
        // same length.
        String[] x264 = {"-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest"};
        PlayRun.page("one.html", "<video src=\"one.mp4\"></video>", "one.mp4", x264);
        PlayRun.page("two.html", "<video src=\"two.mp4\"></video>", "two.mp4", x264);
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        // The device is given the picture-in-picture feature so that the activity builds its
        // picture-in-picture actions, which pipActions later reads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        main = AppRun.startToMain().get();
        // Loads the player service once, so that the first play is not slowed by class loading
        // under Robolectric.
        PlayRun.warmPlayerService();
        Utils.activated = true; // paid: set by the test only
        room = SonosStandIn.room("Kitchen");

        // both pages' media into a new playlist "Mix" (Browser tab's add button)
        PlayRun.open(main, base + "one.html");
        main.findViewById(R.id.add_list_button).performClick();
        PlayRun.press(PlayRun.dialog(main), DialogAction.NEGATIVE); // first time: no Dropbox sync
        PlayRun.press(PlayRun.dialog(main), DialogAction.NEGATIVE); // (it can be turned on in Settings)
        main.findViewById(R.id.add_list_button).performClick();
        View create = dialogView("Create_Fragment");
        ((EditText) create.findViewById(R.id.create_name)).setText("Mix");
        create.findViewById(R.id.create_ok).performClick();
        // The test relies on this being the same list object that later adds go into; the wait for
        // a size of 2 below reads it directly.
        List<WebMedia> mix = Storage.playlists.get("Mix");
        PlayRun.open(main, base + "two.html");
        // Waits until the pending media is the second page's, not the first one still held, so
        // that the next add puts a different media into Mix.
        PlayRun.waitFor(main, "the second page's media", 10000, () -> Utils.pendingWebMedia != null && !Utils.pendingWebMedia.equals(mix.get(0)));
        main.findViewById(R.id.add_list_button).performClick();
        // The first row of the playlist picker is taken to be Mix.
        row(dialogView("Add_Playlist_Fragment").findViewById(R.id.playlist_list), R.id.add_playlist_item_select).performClick();
        PlayRun.waitFor(main, "two media in Mix", 5000, () -> mix.size() == 2);

        // Playlist tab -> Mix -> play all: the first plays, only "next" is offered
        main.findViewById(R.id.navigation_playlist).performClick();
        // The playlist view may not be inflated yet, so the check guards against null before
        // counting its rows.
        PlayRun.waitFor(main, "the playlist row", 5000, () -> main.findViewById(R.id.playlists) != null
                && ((RecyclerView) main.findViewById(R.id.playlists)).getChildCount() > 0);
        row(main.findViewById(R.id.playlists), R.id.sonoswebs_playlist_item_select).performClick();
        RecyclerView medias = dialogView("Playlist_Fragment").findViewById(R.id.sonoswebs_playlist_videos_list);
        PlayRun.waitFor(main, "the playlist's media shown", 5000, () -> medias.getAdapter().getItemCount() >= 2);
        dialogView("Playlist_Fragment").findViewById(R.id.sonoswebs_playlist_medias_play_button).performClick();
        playing(mix.get(0));
        // At the first item in KeepOrder, only next is shown.
        assertButtons(false, true);

        // next button -> the second; only "previous" is offered
        main.findViewById(R.id.next_button).performClick();
        playing(mix.get(1));
        assertButtons(true, false);

        // play order: RepeatOne keeps the ends, RepeatAll wraps round, Shuffle (2 items) and back to KeepOrder
        View order = main.findViewById(R.id.order_button);
        order.performClick();
        // Each press moves the order one step: RepeatOne, RepeatAll, Shuffle, then back to
        // KeepOrder.
        assertEquals(Utils.PlayOrder.RepeatOne, Utils.selPlayOrder);
        assertButtons(true, false);
        order.performClick();
        assertEquals(Utils.PlayOrder.RepeatAll, Utils.selPlayOrder);
        assertButtons(true, true);
        // At the last item, RepeatAll wraps round, so the next media is the first one again.
        assertEquals(mix.get(0), Utils.nextWebMedia);
        order.performClick();
        assertEquals(Utils.PlayOrder.Shuffle, Utils.selPlayOrder);
        order.performClick();
        assertEquals(Utils.PlayOrder.KeepOrder, Utils.selPlayOrder);
        assertButtons(true, false);

        // the notification's "Prev" button -> the first again
        notificationAction("Prev").actionIntent.send();
        playing(mix.get(0));

        // in picture-in-picture, its "next" action -> the second
        main.onPictureInPictureModeChanged(true, main.getResources().getConfiguration()); // the OS's part
        List<RemoteAction> pip = pipActions();
        // The last of the two actions is the "next" action; pipActions has already checked that
        // there are exactly two.
        pip.get(pip.size() - 1).getActionIntent().send();
        playing(mix.get(1));
    }

    private void playing(WebMedia media) {
        // Matches the media by "/mediaId." inside the room's URI; for a mediaId "abc", a URI
        // ending "/abc.mp4" matches.
        PlayRun.waitFor(main, "playing " + media.mediaId, 30000, () -> "PLAYING".equals(room.state) && main.player.isPlaying()
                && room.uri.contains("/" + media.mediaId + ".") && media.equals(Utils.curWebMedia));
    }

    private void assertButtons(boolean prev, boolean next) {
        // The condition is true at once, so this runs a single looper pass with the OS's part,
        // letting queued visibility changes land before they are read.
        PlayRun.waitFor(main, "buttons", 2000, () -> true);
        assertEquals("previous", prev, main.findViewById(R.id.pre_button).getVisibility() == View.VISIBLE);
        assertEquals("next", next, main.findViewById(R.id.next_button).getVisibility() == View.VISIBLE);
    }

    private View dialogView(String tag) {
        // A one-element array lets the lambda keep the fragment it found, because a lambda cannot
        // assign a local variable.
        DialogFragment[] f = new DialogFragment[1];
        PlayRun.waitFor(main, tag, 5000, () -> (f[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getView() != null);
        // Returns the view of the fragment found under that tag, once both the fragment and its
        // view exist.
        return f[0].getView();
    }

    private View row(RecyclerView list, int id) {
        PlayRun.waitFor(main, "a row", 5000, () -> list.getChildCount() > 0);
        // Only the first row is used, once any row has been laid out.
        return list.getChildAt(0).findViewById(id);
    }

    private Notification.Action notificationAction(String title) {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] found = new Notification.Action[1];
        PlayRun.waitFor(main, "notification button " + title, 5000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // A notification with no actions is treated as having an empty list.
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                    // Checks every notification; if more than one action matches, the last one
                    // found is kept.
                    if (title.contentEquals(a.title)) found[0] = a;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private List<RemoteAction> pipActions() throws Exception {
        // Reads the activity's private picture-in-picture builder and builds it, to see the
        // actions currently offered.
        Field f = MainActivity.class.getDeclaredField("mPictureInPictureParamsBuilder");
        f.setAccessible(true);
        PictureInPictureParams params = ((PictureInPictureParams.Builder) f.get(main)).build();
        List<RemoteAction> actions = params.getActions();
        assertEquals("pause and next (no previous at the first)", 2, actions.size());
        return actions;
    }
}
