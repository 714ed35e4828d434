/*
 * Follows one clip from a playlist play into the playback history and on to Settings' history
 * page. The test seeds 50 earlier plays in the preferences and relaunches to load them. It then
 * plays a served clip twice from a stored playlist, counting SetAVTransportURI actions to know
 * each play went through. The history stays at 50 with the clip first and holds across a relaunch.
 * On the history page one entry is deleted, one played and the list cleared, each step checked
 * against both the list and the stored string.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.ListsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sonos.SonosStandIn;

/** Playback history, from a play to Settings' history page. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Runs after the test, pass or fail, so SonosStandIn is stopped.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    @Test
    public void playIsRecordedOnceAndKeptAtMost50ThenListedPlayedDeletedCleared() throws Exception {
        // an earlier session left 50 plays
        MainActivity main = start();
        // joinMedias gives the stored string format. The entries read back with H 1 at index 0 and
        // H 50 last.
        Utils.sharedPref.edit().putString(main.getString(R.string.key_playback_history),
                Program.joinMedias(medias("H", 50))).commit();
        // Nulling the list makes the test's check depend on onCreate reading it back from the
        // preferences.
        Utils.playbackHistory = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(50, Utils.playbackHistory.size());

        String clip = servedClip(main);
        LinkedHashMap<String, List<WebMedia>> lists = new LinkedHashMap<>();
        // Eleven string fields, in the order WebMedia's array constructor reads them; the fourth,
        // 3, is the duration.
        WebMedia media = new WebMedia(new String[]{"c1", clip, "Clip", "3", " ", " ", " ", "sd", " ", " ", " "});
        lists.put("P", Collections.singletonList(media));
        storedPlaylists(main, lists);
        click(main.findViewById(R.id.navigation_playlist));
        declineDropbox(main);
        settle();
        click(row(main.findViewById(R.id.playlists), 0).findViewById(R.id.sonoswebs_playlist_item_select));
        settle();
        // Marked as paid, so the plays below are not stopped at the licence prompt.
        Utils.activated = true;
        RecyclerView pl = main.getSupportFragmentManager().findFragmentByTag("Playlist_Fragment").getView()
                .findViewById(R.id.sonoswebs_playlist_videos_list);
        // a play is recorded first, the oldest of 50 goes; playing it again adds no second entry
        for (int plays = 1; plays <= 2; plays++) {
            // Row 0 is the only media of playlist P.
            click(row(pl, 0).findViewById(R.id.media_item_select));
            // Copied to an effectively final local so the lambda can use it. The wait is for the
            // total count to reach the round number, one new SetAVTransportURI per play.
            int n = plays;
            AppRun.waitFor("play " + plays, 40000, () -> setUris() == n);
            settle();
            // The first play puts the clip in front and drops H 50, so H 1 moves to index 1 and H
            // 49 ends the list. The second play finds the clip already there and adds no second
            // entry, so the same four checks hold.
            assertEquals(50, Utils.playbackHistory.size());
            assertEquals("clip", Utils.playbackHistory.get(0).mediaId);
            assertEquals("H 1", Utils.playbackHistory.get(1).title);
            assertEquals("H 49", Utils.playbackHistory.get(49).title);
        }

        // kept across launches
        Utils.playbackHistory = null;
        // A relaunch reads the list from the preferences with the clip still first.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(50, Utils.playbackHistory.size());
        assertEquals("clip", Utils.playbackHistory.get(0).mediaId);

        // Settings -> playback history: list, delete one, play one, clear
        click(pl.getRootView().findViewById(R.id.sonoswebs_playlist_medias_close_button));
        // Settings, then its history row, opens Playback_History_Fragment.
        click(main.findViewById(R.id.navigation_settings));
        click(main.findViewById(R.id.playback_history_container));
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("Playback_History_Fragment");
        View v = page.getView();
        RecyclerView rv = v.findViewById(R.id.play_history_medias_list);
        List<String> shown = titles(rv, R.id.media_item_title);
        assertEquals(50, shown.size());
        assertEquals("clip", shown.get(0));
        click(v.findViewById(R.id.play_history_medias_edit_button));
        // Edit mode shows the delete buttons. Row 1 is H 1, so after the confirmation H 2 moves up
        // to position 1 and the stored list drops from 50 to 49.
        click(row(rv, 1).findViewById(R.id.media_item_delete));
        answer(main.getString(R.string.sonoswebs_delete) + "?", DialogAction.POSITIVE);
        assertEquals("H 2", titles(rv, R.id.media_item_title).get(1));
        assertEquals(49, Program.splitMedias(Utils.sharedPref.getString(main.getString(R.string.key_playback_history), "")).size());
        // The second click leaves edit mode before a row is played.
        click(v.findViewById(R.id.play_history_medias_edit_button));

        Utils.activated = true; // the relaunch read the unpaid state back
        // Row 2 is now H 3. Selecting it makes it the current media and sets the Related list
        // mode.
        click(row(rv, 2).findViewById(R.id.media_item_select));
        assertEquals("H 3", Utils.curWebMedia.title);
        assertEquals(Utils.ListMode.Related, Utils.selListMode);
        // H 3's address answers nothing: the parser's error ends the attempt; it is closed before going on.
        String error = main.getString(R.string.sonoswebs_error_media) + " [Error Code 15]";
        // The dialog text is the localized media error with the code appended. The wait allows 30
        // seconds for the attempt to fail.
        AppRun.waitFor("H 3's play attempt", 30000, () -> error.equals(dialogText()));
        // The negative answer closes the dialog, so the clear button below can be reached.
        answer(error, DialogAction.NEGATIVE);

        click(v.findViewById(R.id.play_history_medias_clear_button));
        answer(main.getString(R.string.sonoswebs_clear_playback_history) + "?", DialogAction.POSITIVE);
        assertTrue(Utils.playbackHistory.isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
        // After clearing, the stored string is empty rather than removed, and the adapter shows no
        // rows.
        assertEquals("", Utils.sharedPref.getString(main.getString(R.string.key_playback_history), null));
    }

    /**
     * Counts every SetAVTransportURI that SonosStandIn has recorded, so the number grows over the
     * test rather than per play.
     */
    private static long setUris() {
        return SonosStandIn.actions().stream().filter(a -> a.action.equals("SetAVTransportURI")).count();
    }
}
