/*
 * Plays the first clip of a stored 60-clip playlist on MainActivity under Robolectric, then drives
 * the player's detail list: its header and paging in playlist mode, the header's share, web and
 * speaker buttons, a queue built through the long-press dialog, and that queue edited by the drag
 * callback, a delete and a save. The app keeps its state in static fields of Utils and Storage,
 * which the assertions read directly. Each step starts from the list that the step before left.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.ListsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

/** The player's list (header, playlist and queue modes, editing, more rows on scroll). */
@RunWith(RobolectricTestRunner.class)
public class PlayerListTest {
    /**
     * JUnit runs this after each test, also when the test fails, so SonosStandIn is stopped before
     * the next test.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /**
     * Reduces medias to their mediaId values in list order, so a queue can be compared as a plain
     * list such as [L1, L3, L4].
     */
    private static List<String> ids(List<WebMedia> medias) {
        List<String> ids = new ArrayList<>();
        for (WebMedia m : medias) ids.add(m.mediaId);
        return ids;
    }

    @Test
    public void headerPlaylistModeQueueEditAndSave() throws Exception {
        MainActivity main = start();
        LinkedHashMap<String, List<WebMedia>> lists = new LinkedHashMap<>();
        lists.put("P", clips(servedClip(main), "L", 60));
        storedPlaylists(main, lists);
        RecyclerView pl = openPlaylist(main, 0, true);
        // Set before the click so that the play gate lets the play through; without it the gate
        // asks to unlock instead.
        Utils.activated = true;
        click(row(pl, 0).findViewById(R.id.media_item_select));
        waitForPlay(1);

        // playlist mode: header over the loaded page; scrolling loads the next one
        RecyclerView detail = main.findViewById(R.id.detail_list);
        assertEquals(Utils.ListMode.Playlist, Utils.selListMode);
        // Adapter position 0 is the header, so media rows start at 1: row(detail, 3) below is L3,
        // and the drag positions count the header too.
        View header = row(detail, 0);
        assertEquals("L1", text(header, R.id.content_title_view));
        assertEquals(View.GONE, header.findViewById(R.id.queue_view).getVisibility());
        // Only the first page of 50 of the 60 clips is bound, and detailMediasLoadPoint records
        // that 50 are loaded; scrolling to the end adds the last 10.
        assertEquals(50, titles(detail, R.id.media_item_title).size());
        assertEquals(50, Utils.detailMediasLoadPoint);
        scrollToEnd(detail);
        assertEquals(60, titles(detail, R.id.media_item_title).size());

        // header: share, open page, speakers
        // the played page (as extracted) has no description: no button to open one
        assertEquals(View.INVISIBLE, header.findViewById(R.id.description_button).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.description_view).getVisibility());
        click(header.findViewById(R.id.share_button));
        // The share button starts a chooser, which carries the real share intent in EXTRA_INTENT;
        // that intent's text is the playing media's webUrl.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Utils.curWebMedia.webUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        click(header.findViewById(R.id.open_media_web_button));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Utils.curWebMedia.webUrl, open.getDataString());
        click(header.findViewById(R.id.speaker_button));
        // The speaker button opens the rooms dialog; it is dismissed and the looper idled, so no
        // dialog is left over when the long presses below look up Queue_Fragment.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Sonos_Room_Fragment"));
        ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Sonos_Room_Fragment")).dismiss();
        idle();

        // queue mode from the list's own rows: add two to the end
        View l3 = row(detail, 3), l4 = row(detail, 4);
        // Both rows are read before the first choice. The first takes play next, which puts L3
        // right after the playing L1; the second takes add to end, giving L1, L3, L4.
        for (View r : new View[]{l3, l4}) {
            r.findViewById(R.id.media_item_select).performLongClick();
            idle();
            click(main.getSupportFragmentManager().findFragmentByTag("Queue_Fragment").getView()
                    .findViewById(r == l3 ? R.id.play_next_title : R.id.add_end_queue_title));
        }
        assertEquals(Utils.ListMode.Queue, Utils.selListMode);
        assertEquals(Arrays.asList("L1", "L3", "L4"), ids(Utils.detailList));
        assertEquals(View.VISIBLE, row(detail, 0).findViewById(R.id.queue_view).getVisibility());

        // edit the queue: drag, delete, then save it as a playlist
        click(row(detail, 0).findViewById(R.id.queue_edit));
        detail.scrollToPosition(3);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the rows bound in edit mode
        // The list's adapter wraps another one in its private field inner; reflection reaches that
        // ItemTouchHelperAdapter so the test can call the drag's move callback directly.
        java.lang.reflect.Field inner = detail.getAdapter().getClass().getDeclaredField("inner");
        inner.setAccessible(true);
        ((ItemTouchHelperAdapter) inner.get(detail.getAdapter())).onItemMove(2, 3); // the drag's move
        // Moving position 2 (L3) to 3 (L4) swaps them, and since L4 now follows the playing L1, it
        // becomes nextWebMedia.
        assertEquals(Arrays.asList("L1", "L4", "L3"), ids(Utils.detailList));
        assertEquals("L4", Utils.nextWebMedia.mediaId);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the move's frames
        // Position 3 now holds L3, so its delete leaves L1, L4.
        click(detail.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.media_item_delete));
        assertEquals(Arrays.asList("L1", "L4"), ids(Utils.detailList));
        // The second queue_edit click leaves edit mode; queue_save then opens Create_Fragment to
        // name the new playlist, which keeps the queue's order.
        click(row(detail, 0).findViewById(R.id.queue_edit));
        click(row(detail, 0).findViewById(R.id.queue_save));
        View create = main.getSupportFragmentManager().findFragmentByTag("Create_Fragment").getView();
        type(create, R.id.create_name, "Saved");
        click(create.findViewById(R.id.create_ok));
        assertEquals(Arrays.asList("L1", "L4"), ids(Storage.playlists.get("Saved")));
    }
}


