/*
 * Shows the stored bookmarks in a dialog list whose rows can be dragged. An edit button flips the
 * shared Utils.bInEdit flag, swaps its icon and asks the adapter to refresh, and destroying the
 * view clears the flag again. The adapter gets this fragment as its OnStartDragListener, and
 * onStartDrag hands a row to the ItemTouchHelper attached in onCreateView.
 */
package frontier.sonoswebs.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import frontier.sonoswebs.Bookmark.BookmarkAdapter;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

public class BookmarklistFragment extends BaseDialogFragment implements OnStartDragListener {
    private BookmarkAdapter bookmarkAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    /**
     * Created in onCreateView, so onStartDrag works only once the view exists.
     */
    private ItemTouchHelper itemTouchHelper = null;

    public BookmarklistFragment() {
    }

    public static BookmarklistFragment newInstance() {
        return new BookmarklistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemListLayoutManager = new LinearLayoutManager(getContext());
        bookmarkAdapter = new BookmarkAdapter(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarklist, container, false);

        ImageButton editButton = view.findViewById(R.id.bookmarklist_edit_button);
        ImageButton closeButton = view.findViewById(R.id.bookmarklist_close_button);

        TextView bookmarklistTitle = view.findViewById(R.id.bookmarklist_title);
        bookmarklistTitle.setTypeface(Utils.boldPanton);

        // The flag lives in Utils, so other code reading it sees the same mode; updateData runs
        // after the flip, so it sees the new value.
        editButton.setOnClickListener(v -> {
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                editButton.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                editButton.setImageResource(R.mipmap.apply);
            }

            bookmarkAdapter.updateData();
        });

        closeButton.setOnClickListener(v -> dismiss());

        RecyclerView bookmarkList = view.findViewById(R.id.bookmark_list);
        // Treats the list's size as independent of its content, so adapter changes do not force a
        // full relayout of the list itself.
        bookmarkList.setHasFixedSize(true);
        bookmarkList.setLayoutManager(itemListLayoutManager);
        bookmarkList.setAdapter(bookmarkAdapter);
        bookmarkList.clearOnScrollListeners();
        if (bookmarkList.getItemAnimator() != null)
            ((SimpleItemAnimator) bookmarkList.getItemAnimator()).setSupportsChangeAnimations(false);

        // The callback gets both the adapter and the activity, and attaching it to the list
        // enables the gestures that callback defines.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(bookmarkAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(bookmarkList);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no bookmarks, the list is left unfilled and only a toast is shown.
        if (Storage.bookmarkList.isEmpty()) activity.showToast(R.string.sonoswebs_no_bookmarks);
        else bookmarkAdapter.updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the flag here makes the next opening of the list start out of edit mode.
        Utils.bInEdit = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}
