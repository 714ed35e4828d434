package frontier.sonoswebs;

import static frontier.sonoswebs.ListsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.Model.OrderedHashMap;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** Bookmarks, from the browser's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    private static View bookmarkDialog(MainActivity main) {
        click(main.findViewById(R.id.toolbar_bookmark));
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("Bookmark_Fragment");
        // The click must already have attached the fragment; if it has not, this dereferences null
        // and the test errors.
        return f.getView();
    }

    private static void save(MainActivity main, String address, String name, int toast) {
        View d = bookmarkDialog(main);
        type(d, R.id.bookmark_address, address);
        type(d, R.id.bookmark_name, name);
        click(d.findViewById(R.id.create_ok));
        // Each save is judged only by the toast text it leaves.
        assertEquals(main.getString(toast), toast());
    }

    private static Fragment list(MainActivity main) {
        click(main.findViewById(R.id.toolbar_bookmark_list));
        Fragment[] f = new Fragment[1];
        // The list fragment and its view may appear only after the click, so this polls for up to
        // 5 seconds.
        AppRun.waitFor("bookmark list", 5000, () ->
                (f[0] = main.getSupportFragmentManager().findFragmentByTag("BookmarkList_Fragment")) != null
                        && f[0].getView() != null);
        return f[0];
    }

    @Test
    public void addRefuseRemoveListOpenDeleteReorderKeep() throws Exception {
        MainActivity main = start();
        click(main.findViewById(R.id.toolbar_bookmark));
        // The first star click is followed by declining the Dropbox prompt, before the first save.
        declineDropbox(main);

        // Empty address, unparsable address, then empty name: each is refused with its own
        // message, and nothing is stored.
        save(main, "", "x", R.string.sonoswebs_empty_bookmark_address);
        save(main, "not an address", "x", R.string.sonoswebs_invalid_bookmark_address);
        save(main, "http://127.0.0.1:8/a", "", R.string.sonoswebs_empty_bookmark_name);
        assertTrue(Storage.bookmarkList.isEmpty());
        save(main, "http://127.0.0.1:8/a", "Page A", R.string.sonoswebs_bookmark_added);
        save(main, "http://127.0.0.1:8/b", "Page B", R.string.sonoswebs_bookmark_added);

        // the current page: the dialog offers its address; the star then removes it
        View d = bookmarkDialog(main);
        assertEquals(Utils.webAddress, text(d, R.id.bookmark_address));
        type(d, R.id.bookmark_name, "Home");
        click(d.findViewById(R.id.create_ok));
        // Insertion order is kept, so the page saved last comes last.
        assertEquals(Arrays.asList("http://127.0.0.1:8/a", "http://127.0.0.1:8/b", Utils.webAddress), Storage.bookmarkList.list);
        // Because the current page is already saved, the star now deletes it rather than saving
        // again.
        click(main.findViewById(R.id.toolbar_bookmark));
        assertEquals(main.getString(R.string.sonoswebs_bookmark_deleted), toast());
        assertFalse(Storage.bookmarkList.containsKey(Utils.webAddress));

        // list, reorder (the drag's move), delete
        Fragment f = list(main);
        RecyclerView rv = f.getView().findViewById(R.id.bookmark_list);
        assertEquals(Arrays.asList("Page A", "Page B"), titles(rv, R.id.bookmark_item_name));
        click(f.getView().findViewById(R.id.bookmarklist_edit_button));
        ((ItemTouchHelperAdapter) rv.getAdapter()).onItemMove(0, 1);
        assertEquals(Arrays.asList("Page B", "Page A"), titles(rv, R.id.bookmark_item_name));
        // After the move, row 1 is Page A; the delete goes through only once the confirmation is
        // answered.
        click(row(rv, 1).findViewById(R.id.bookmark_item_delete));
        answer(main.getString(R.string.sonoswebs_delete) + "?", DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Page B"), titles(rv, R.id.bookmark_item_name));
        // A second click on the edit button toggles the edit state back before the row is opened.
        click(f.getView().findViewById(R.id.bookmarklist_edit_button));

        // open: the browser loads the bookmark and the list closes
        click(row(rv, 0).findViewById(R.id.bookmark_item_select));
        WebView web = main.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:8/b", shadowOf(web).getLastLoadedUrl());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BookmarkList_Fragment"));

        // kept across launches: the browser tab loads them back from the device's file
        settle();
        // Clearing the map and the loaded flag forces a read from the stored file; switching tabs
        // away and back triggers that read.
        Storage.bookmarkList = new OrderedHashMap<>();
        Storage.bLoadedBookmarks = false;
        click(main.findViewById(R.id.navigation_settings));
        click(main.findViewById(R.id.navigation_browser));
        settle();
        assertEquals(Arrays.asList("http://127.0.0.1:8/b"), Storage.bookmarkList.list);
        assertEquals("Page B", Storage.bookmarkList.get("http://127.0.0.1:8/b"));
    }
}
