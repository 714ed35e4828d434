/*
 * Exercises the queue dialog that a long press on a playlist row opens, over a playlist of three
 * clips, Q1 to Q3. With the player closed, only play now is offered, and it goes through the play
 * gate. Once Utils.activated lets Q1 play in queue mode, the test checks add to end, play next
 * (also in shuffle, after a reorder) and replace queue against Utils.detailList, the current and
 * next media, and Kitchen's metadata.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.ListsRun.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.Media.WebMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** The queue dialog, from a long press on a media row. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /** Long-presses the row and returns the queue dialog's view. */
    private static View queueDialog(MainActivity main, RecyclerView rv, int pos) {
        // Idling after the long press lets Queue_Fragment be added before it is looked up by tag.
        row(rv, pos).findViewById(R.id.media_item_select).performLongClick();
        idle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("Queue_Fragment");
        return f.getView();
    }

    private static List<String> queue() {
        List<String> ids = new ArrayList<>();
        for (WebMedia m : Utils.detailList) ids.add(m.mediaId);
        return ids;
    }

    @Test
    public void playNowPlayNextAddToEndReplaceQueue() throws Exception {
        MainActivity main = start();
        LinkedHashMap<String, List<WebMedia>> lists = new LinkedHashMap<>();
        lists.put("P", clips(servedClip(main), "Q", 3));
        storedPlaylists(main, lists);
        RecyclerView rv = openPlaylist(main, 0, true);

        // player closed: only "play now", and it passes the gate (unpaid: the gate's dialog)
        View q = queueDialog(main, rv, 0);
        assertEquals(View.GONE, q.findViewById(R.id.play_next_title).getVisibility());
        click(q.findViewById(R.id.play_now_title));
        settle();
        // The unlock dialog is declined, and speakerPlays staying at 0 shows that nothing reached
        // the speakers.
        answer(main, R.string.sonoswebs_unlock_service, DialogAction.NEGATIVE);
        assertEquals(0, speakerPlays());

        Utils.activated = true;
        click(queueDialog(main, rv, 0).findViewById(R.id.play_now_title));
        waitForPlay(1);
        assertEquals(Utils.ListMode.Queue, Utils.selListMode);
        assertEquals(Arrays.asList("Q1"), queue());
        assertEquals("Q1", Utils.curWebMedia.mediaId);

        // player open in queue mode: every option
        q = queueDialog(main, rv, 1);
        assertEquals(View.VISIBLE, q.findViewById(R.id.replace_queue_title).getVisibility());
        click(q.findViewById(R.id.add_end_queue_title));
        assertEquals(Arrays.asList("Q1", "Q2"), queue());
        // Play next puts Q3 right after the playing Q1, ahead of Q2, and makes it nextWebMedia.
        click(queueDialog(main, rv, 2).findViewById(R.id.play_next_title));
        assertEquals(Arrays.asList("Q1", "Q3", "Q2"), queue());
        assertEquals("Q3", Utils.nextWebMedia.mediaId);
        assertEquals(main.getString(R.string.sonoswebs_added), toast());
        // the player's list shows the queue under its header
        RecyclerView detail = main.findViewById(R.id.detail_list);
        assertEquals(Arrays.asList("Q1", "Q3", "Q2"), titles(detail, R.id.media_item_title));

        // shuffled, with the playing Q1 dragged to the end: Play Next of Q3, before it, moves Q1 up
        java.lang.reflect.Field inner = detail.getAdapter().getClass().getDeclaredField("inner");
        inner.setAccessible(true);
        ItemTouchHelperAdapter queueRows = (ItemTouchHelperAdapter) inner.get(detail.getAdapter());
        queueRows.onItemMove(1, 2);
        queueRows.onItemMove(2, 3);
        Utils.selPlayOrder = Utils.PlayOrder.Shuffle;
        // Play next of Q3, which sits before Q1, takes it out so that Q1 moves up to index 1, then
        // puts it after Q1: Q2, Q1, Q3, with Q3 next even in shuffle.
        click(queueDialog(main, rv, 2).findViewById(R.id.play_next_title));
        assertEquals(Arrays.asList("Q2", "Q1", "Q3"), queue());
        assertEquals(Integer.valueOf(1), Utils.curWebMedia.position);
        assertEquals("Q3", Utils.nextWebMedia.mediaId);

        // Replace queue on row 1, Q2, leaves a queue of Q2 alone and sends a second play.
        click(queueDialog(main, rv, 1).findViewById(R.id.replace_queue_title));
        waitForPlay(2);
        assertEquals(Arrays.asList("Q2"), queue());
        assertEquals("Q2", Utils.curWebMedia.mediaId);
        // On failure, the message shows Kitchen's metadata rather than a bare mismatch.
        assertEquals("Q2", SonosStandIn.room("Kitchen").metadata.contains("Q2") ? "Q2" : SonosStandIn.room("Kitchen").metadata);
    }
}
