/*
 * Shows the saved playlists in a reorderable list under a toolbar with buttons to create a
 * playlist, toggle edit mode and sort the playlists. The adapter is built once in onCreate, while
 * the views, drag helper and listeners are rebuilt on each onCreateView. Two scroll positions are
 * kept: the list's first visible row and its pixel offset, held in static fields and restored in
 * onResume, and the outer NestedScrollView's x and y, held in Utils.playlistScrollPosition and
 * restored in onActivityCreated. Edit mode is the global Utils.bInEdit flag, which this fragment
 * flips and resets when its view goes away.
 */
package frontier.sonoswebs.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.Model.TypefaceSpan;
import frontier.sonoswebs.Playlist.PlaylistAdapter;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

public class PlaylistFragment extends BaseFragment implements OnStartDragListener {

    /**
     * Static, so the saved row and offset outlive this instance and are shared by every
     * PlaylistFragment; -1 means no scroll has been recorded yet, and onResume then leaves the
     * list where it is.
     */
    private static int playlistIndex = -1;
    private static int playlistTop = -1;
    private RecyclerView rvPlaylist = null;
    private PlaylistAdapter playlistAdapter = null;
    private NestedScrollView scrollView = null;
    private ItemTouchHelper itemTouchHelper = null;

    public PlaylistFragment() {
    }

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the same adapter serves every view this
        // fragment inflates, and updatePlaylists can reach it before any view exists.
        playlistAdapter = new PlaylistAdapter(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);
        scrollView = view.findViewById(R.id.playlist_scroll);
        Toolbar toolbar = view.findViewById(R.id.playlist_toolbar);
        ImageButton createButton = view.findViewById(R.id.create_playlist_button);
        ImageButton editButton = view.findViewById(R.id.edit_playlist_button);
        ImageButton sortButton = view.findViewById(R.id.sort_playlist_button);
        // The toolbar becomes the activity's action bar each time the view is inflated, and
        // setHasOptionsMenu makes this fragment take part in its menu.
        activity.setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            SpannableString s = new SpannableString(activity.getString(R.string.sonoswebs_playlist));
            // The span covers the whole title, from 0 to its length, so the full string is drawn
            // in the bundled font.
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        createButton.setOnClickListener((v) -> {
            // The bookmark option is reset before the sync check, so it is cleared even when the
            // check fails and no dialog opens.
            activity.bookmarkOption = MainActivity.BookmarkOption.None;

            if (!Storage.checkDropboxSync(activity)) {
                return;
            }

            CreateFragment.newInstance(null, null).show(activity.getSupportFragmentManager(), "Create_Fragment");
        });

        editButton.setOnClickListener((v) -> {

            // Utils.bInEdit is global and also toggled by PlaylistMediaFragment; the icon shows
            // the action the next tap performs, and the adapter is refreshed after the flag
            // changes.
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                editButton.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                editButton.setImageResource(R.mipmap.apply);
            }

            playlistAdapter.updateData();
        });

        sortButton.setOnClickListener((v) -> {
            activity.bookmarkOption = MainActivity.BookmarkOption.None;

            if (!Storage.checkDropboxSync(activity)) {
                return;
            }

            if (Storage.playlists.isEmpty()) {
                activity.showToast(R.string.sonoswebs_no_playlists);
                return;
            }

            // Light mode uses black on white with body text at rgb(100,100,100); dark mode uses
            // white on black with rgb(155,155,155).
            int titleColor = Color.BLACK;
            int background = Color.WHITE;
            int gray = 100;
            int contentColor = Color.rgb(gray, gray, gray);

            if (Utils.darkMode) {
                titleColor = Color.WHITE;
                background = Color.BLACK;
                gray = 155;
                contentColor = Color.rgb(gray, gray, gray);
            }

            // The colours are copied into locals that are never reassigned, because the lambda
            // below cannot capture titleColor and the others, which are reassigned above.
            int style_titleColor = titleColor;
            int style_background = background;
            int style_content_color = contentColor;
            activity.runOnUiThread(() ->
            new MaterialDialog.Builder(activity)
              .titleColor(style_titleColor)
              .backgroundColor(style_background)
              .contentColor(style_content_color)
              .title(R.string.app_name)
              .content(R.string.sonoswebs_sort_playlists)
              .autoDismiss(false)
              .cancelable(false)
              .positiveText(R.string.sonoswebs_OK)
              .onPositive((dlg, which) -> {
                  // Sorting runs only when there are at least two playlists, since a single one is
                  // already in order.
                  if (Storage.playlists.size() > 1) {
                      Storage.sortPlaylists(activity);
                  }

                  dlg.dismiss();
              })
              .negativeText(R.string.sonoswebs_cancel)
              .onNegative((dlg, which) -> dlg.dismiss())
              .positiveColorRes(R.color.blue)
              .negativeColorRes(R.color.red)
              .show());
        });

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        rvPlaylist = view.findViewById(R.id.playlists);
        rvPlaylist.setHasFixedSize(true);
        rvPlaylist.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPlaylist.setAdapter(playlistAdapter);
        // Clearing first leaves the listener added below as the only scroll listener on this list.
        rvPlaylist.clearOnScrollListeners();
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvPlaylist.getItemAnimator();

        if (itemAnimator != null) {
            // Turning off change animations stops rows from crossfading each time updateData
            // redraws them.
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // The helper is also driven by hand through onStartDrag, so it must exist before any row
        // can call that method.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(playlistAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvPlaylist);

        // Remember the scroll position so it can be restored in onResume
        rvPlaylist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (null != layoutManager) {
                    // Taken from the layout manager on every scroll event, so playlistIndex always
                    // holds the latest first visible position.
                    playlistIndex = layoutManager.findFirstVisibleItemPosition();
                }

                View vw = recyclerView.getChildAt(0);
                // The offset of the first laid-out row from the padding edge: a row whose top is
                // at 12 px in a list with 20 px of top padding gives -8, which
                // scrollToPositionWithOffset later uses to restore the same partial scroll.
                playlistTop = (vw == null) ? 0 : (vw.getTop() - recyclerView.getPaddingTop());
            }
        });

        // Any touch on the list hides the soft keyboard; returning false leaves the event to the
        // list, so scrolling and dragging still work.
        rvPlaylist.setOnTouchListener((v, event) -> {
            if (null != imm) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            return false;
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (playlistIndex != -1) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) rvPlaylist.getLayoutManager();

            if (null != layoutManager) {
                layoutManager.scrollToPositionWithOffset(playlistIndex, playlistTop);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving this screen always ends edit mode, so the list reopens in normal mode.
        Utils.bInEdit = false;
        // The outer scroll view's position is stored as x at index 0 and y at index 1 in a shared
        // array, read back in onActivityCreated.
        Utils.playlistScrollPosition[0] = scrollView.getScrollX();
        Utils.playlistScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.playlistScrollPosition[0] = scrollView.getScrollX();
        Utils.playlistScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted so the scroll runs after the view has been laid out; scrolling earlier would be
        // clamped to an empty content height.
        scrollView.post(() -> scrollView.scrollTo(Utils.playlistScrollPosition[0], Utils.playlistScrollPosition[1]));
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper is only set in onCreateView, so this must not be called before the view
        // exists.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Safe to call at any time: before onCreate the adapter is null and nothing happens.
     */
    public void updatePlaylists() {
        if (playlistAdapter != null) {
            playlistAdapter.updateData();
        }
    }

    public void update() {

        // The inherited activity field may not be set yet, so the host activity is looked up
        // directly before it is used.
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }

        if (activity != null) {
            FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
            trans.detach(PlaylistFragment.this).commitNow();
            trans.attach(PlaylistFragment.this).commitNow();
        }
    }
}
