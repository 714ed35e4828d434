package frontier.sonoswebs;

import static frontier.sonoswebs.ListsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.OrderedHashMap;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.sonos.SonosStandIn;

/** Playlists, from the Playlist tab. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    private static View dialogView(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    /** The system ends the app in the background and brings it back: MainActivity from its saved state. */
    private static ActivityController<MainActivity> broughtBack(ActivityController<MainActivity> controller) {
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class, controller.get().getIntent()).setup(saved);
        settle();
        return back;
    }

    private static List<String> mediaTitles(List<WebMedia> medias) {
        List<String> out = new java.util.ArrayList<>();
        for (WebMedia m : medias) out.add(m.title);
        return out;
    }

    @Test
    public void createSortOpenPageRenameDeleteReorderPlay() throws Exception {
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        ActivityController<MainActivity> controller = AppRun.startToMain();
        MainActivity main = controller.get();
        LinkedHashMap<String, List<WebMedia>> earlier = new LinkedHashMap<>();
        List<WebMedia> beta = medias("B", 60);
        beta.set(59, media("B1", "B 1")); // the same media twice
        earlier.put("beta", beta);
        earlier.put("Alpha", medias("A", 2));
        storedPlaylists(main, earlier);

        click(main.findViewById(R.id.navigation_playlist));
        declineDropbox(main);
        settle();
        RecyclerView lists = main.findViewById(R.id.playlists);
        assertEquals(Arrays.asList("beta", "Alpha"), titles(lists, R.id.sonoswebs_playlist_item_title));

        // sort
        click(main.findViewById(R.id.sort_playlist_button));
        answer(main, R.string.sonoswebs_sort_playlists, DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Alpha", "beta"), titles(lists, R.id.sonoswebs_playlist_item_title));

        // create an empty one; an empty name is refused and the dialog stays for another
        click(main.findViewById(R.id.create_playlist_button));
        click(dialogView(main, "Create_Fragment").findViewById(R.id.create_ok));
        answer(main, R.string.sonoswebs_empty_playlist_name, DialogAction.NEGATIVE);
        View create = dialogView(main, "Create_Fragment");
        type(create, R.id.create_name, "Mix");
        click(create.findViewById(R.id.create_ok));
        assertEquals(main.getString(R.string.sonoswebs_created), toast());
        assertEquals(Arrays.asList("Alpha", "beta", "Mix"), titles(lists, R.id.sonoswebs_playlist_item_title));

        // reorder by drag (the drag's move callback), then open "beta": its first page of 50
        click(main.findViewById(R.id.edit_playlist_button));
        ((ItemTouchHelperAdapter) lists.getAdapter()).onItemMove(1, 0);
        click(main.findViewById(R.id.edit_playlist_button));
        assertEquals(Arrays.asList("beta", "Alpha", "Mix"), titles(lists, R.id.sonoswebs_playlist_item_title));
        click(row(lists, 0).findViewById(R.id.sonoswebs_playlist_item_select));
        settle();
        View page = dialogView(main, "Playlist_Fragment");
        RecyclerView rv = page.findViewById(R.id.sonoswebs_playlist_videos_list);
        assertEquals("beta", text(page, R.id.sonoswebs_playlist_medias_title));
        assertEquals(50, titles(rv, R.id.media_item_title).size());
        // scrolling to the end loads the rest
        scrollToEnd(rv);
        List<String> shown = titles(rv, R.id.media_item_title);
        assertEquals(60, shown.size());
        assertEquals("B 1", shown.get(59));

        // in edit mode, drag the first media down one row, then delete it from its new row:
        // only that copy goes
        click(page.findViewById(R.id.sonoswebs_playlist_medias_edit_button));
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        java.lang.reflect.Field inner = rv.getAdapter().getClass().getDeclaredField("inner");
        inner.setAccessible(true);
        ((ItemTouchHelperAdapter) inner.get(rv.getAdapter())).onItemMove(0, 1); // the drag's move
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.media_item_delete));
        answer(main.getString(R.string.sonoswebs_delete) + "?", DialogAction.POSITIVE);
        settle();
        assertEquals(59, Storage.playlists.get("beta").size());
        assertEquals("B 2", Storage.playlists.get("beta").get(0).title);
        assertEquals("B 1", Storage.playlists.get("beta").get(58).title);
        click(page.findViewById(R.id.sonoswebs_playlist_medias_edit_button));

        // rename, after the system ended the app in the background and brought it back: MainActivity
        // is rebuilt from its saved state, and both dialogs come back for "beta"
        click(page.findViewById(R.id.sonoswebs_playlist_medias_rename_button));
        controller = broughtBack(controller);
        main = controller.get();
        page = dialogView(main, "Playlist_Fragment");
        assertEquals("beta", text(page, R.id.sonoswebs_playlist_medias_title));
        View rename = dialogView(main, "Rename_Fragment");
        assertEquals("beta", text(rename, R.id.rename_name));
        type(rename, R.id.rename_name, "Big");
        click(rename.findViewById(R.id.rename_ok));
        assertEquals("Big", text(page, R.id.sonoswebs_playlist_medias_title));

        // a media added to another list, the app brought back while that dialog is open
        rv = page.findViewById(R.id.sonoswebs_playlist_videos_list);
        click(row(rv, 0).findViewById(R.id.media_item_add_list));
        controller = broughtBack(controller);
        main = controller.get();
        page = dialogView(main, "Playlist_Fragment");
        RecyclerView choose = dialogView(main, "Add_Playlist_Fragment").findViewById(R.id.playlist_list);
        click(row(choose, 1).findViewById(R.id.add_playlist_item_select));
        assertEquals(Arrays.asList("A 1", "A 2", "B 2"), mediaTitles(Storage.playlists.get("Alpha")));

        // play all passes the gate (paid here) and opens the player on the first media
        Utils.activated = true;
        click(page.findViewById(R.id.sonoswebs_playlist_medias_play_button));
        assertEquals("B 2", Utils.curWebMedia.title);
        assertEquals(Utils.ListMode.Playlist, Utils.selListMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_layout).getVisibility());

        // kept across launches: the lists come back from the device's file in their order
        settle();
        Storage.playlists = new OrderedHashMap<>();
        Storage.bLoadedPlaylists = false;
        Storage.loadPlaylists(main, false);
        settle();
        assertEquals(Arrays.asList("Big", "Alpha", "Mix"), Storage.playlists.list);
        assertEquals(59, Storage.playlists.get("Big").size());
    }
}
