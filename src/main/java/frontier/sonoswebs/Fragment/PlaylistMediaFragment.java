/*
 * Shows one playlist's medias in a dialog, loading them page by page on a background thread and
 * letting the user play all of them, reorder them by dragging, rename the playlist or refresh the
 * list with a swipe. Paging is driven by the global Utils.playlistMediasLoadPoint (0 for the first
 * page, a positive value for a further page, -1 for nothing more). A fetch is started from
 * onViewCreated, from a swipe refresh, from scrolling past 80% of the list, from the load-more
 * wrapper and from loadAgain once the bottom is reached. The fetching flag lets only one fetch run
 * at a time, and fetchedAllMedias makes the "no more medias" toast appear once until paging
 * restarts. When the dialog's view is destroyed, the activity switches to the info or playlist tab
 * and refreshes its playlists.
 */
package frontier.sonoswebs.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonoswebs.Media.PlaylistMediaAdapter;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Playlist.PlaylistAdapter;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistMediaFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, OnStartDragListener {

    /**
     * Static, like the scroll fields in PlaylistFragment, so the restored position is shared by
     * every instance of this dialog; -1 means nothing has been recorded yet.
     */
    private static int index = -1;
    private static int top = -1;
    private TextView tvTitle;
    private PlaylistMediaAdapter playlistMediaAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvMedias = null;
    private LoadMoreWrapper mWrapper = null;
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Set and cleared on the UI thread; the fetch thread clears it through a post once its page
     * is in the list.
     */
    private volatile boolean fetching = false;
    /**
     * Set once the end of the playlist has been reported, and cleared whenever paging restarts at
     * the first page.
     */
    private volatile boolean fetchedAllMedias = false;
    private String playlistName;
    private PlaylistAdapter playlistAdapter;

    public PlaylistMediaFragment() {
    }

    /**
     * Only newInstance uses this; an instance the system recreates goes through the public empty
     * constructor, so playlistAdapter stays null in that case.
     */
    private PlaylistMediaFragment(final String name, PlaylistAdapter pa) {
        playlistName = name;
        playlistAdapter = pa;
    }

    public static PlaylistMediaFragment newInstance(final String name, PlaylistAdapter pa) {
        return new PlaylistMediaFragment(name, pa);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates (empty constructor) takes the name back from its saved state.
        if (savedInstanceState != null) playlistName = savedInstanceState.getString("Playlist_Name");
        // Created here and shared with the scroll listener, which reads positions from it
        // directly.
        itemListLayoutManager = new LinearLayoutManager(getContext());
        // Built here with the name passed to newInstance (or restored above).
        playlistMediaAdapter = new PlaylistMediaAdapter(activity, this, playlistName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_medias, container, false);
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                // The dialog's window gets its own navigation bar colour, matching the current
                // theme.
                if (Utils.darkMode) {
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }
            }
        }

        ImageButton playButton = view.findViewById(R.id.sonoswebs_playlist_medias_play_button);
        ImageButton editButton = view.findViewById(R.id.sonoswebs_playlist_medias_edit_button);
        ImageButton renameButton = view.findViewById(R.id.sonoswebs_playlist_medias_rename_button);
        ImageButton closeButton = view.findViewById(R.id.sonoswebs_playlist_medias_close_button);
        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        // tvTitle is only looked up when a name is known.
        if (playlistName != null) {
            tvTitle = view.findViewById(R.id.sonoswebs_playlist_medias_title);
            tvTitle.setTypeface(Utils.boldPanton);
            tvTitle.setText(playlistName);
        }

        playButton.setOnClickListener((v) -> playlistMediaAdapter.playAll());

        editButton.setOnClickListener((v) -> {

            // The same global edit flag that PlaylistFragment toggles; the adapter is refreshed
            // after each change.
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                editButton.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                editButton.setImageResource(R.mipmap.apply);
            }

            playlistMediaAdapter.updateData();
        });

        renameButton.setOnClickListener((v) -> {
            // Request code 52 is matched in onActivityResult, which reads the new name back from
            // the "Playlist_Name" extra.
            RenameFragment rename = RenameFragment.newInstance(playlistAdapter, playlistName);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            rename.setTargetFragment(PlaylistMediaFragment.this, 52);
            rename.show(fragmentManager, "Rename_Fragment");
        });

        closeButton.setOnClickListener((v) ->
          dismiss());

        loadingIndicator = view.findViewById(R.id.sonoswebs_playlist_videos_load);
        rvMedias = view.findViewById(R.id.sonoswebs_playlist_videos_list);
        rvMedias.setHasFixedSize(true);
        rvMedias.setLayoutManager(itemListLayoutManager);
        rvMedias.setAdapter(playlistMediaAdapter);
        // Clearing first leaves the listener added below as the only scroll listener on this list.
        rvMedias.clearOnScrollListeners();
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvMedias.getItemAnimator();

        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(playlistMediaAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvMedias);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        rvMedias.setOnTouchListener((v, event) -> {
            if (null != imm) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            return false;
        });

        rvMedias.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The same first-row and offset bookkeeping as in PlaylistFragment, stored for
                // onResume.
                index = itemListLayoutManager.findFirstVisibleItemPosition();

                View vw = recyclerView.getChildAt(0);
                top = (vw == null) ? 0 : (vw.getTop() - recyclerView.getPaddingTop());

                // Paging is checked only while scrolling down; upward scrolls just record the
                // position.
                if (dy > 0) {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    // With 10 rows on screen starting at position 30 of 50 loaded, 10 + 30 = 40
                    // reaches 50 × 0.8 = 40, so the next page is requested.
                    int pastVisibleItems = itemListLayoutManager.findFirstVisibleItemPosition();

                    // Load the next page once 80% of the list has been scrolled through
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount * 0.8D) {
                        // In this class playlistMediasLoadPoint of -1 means nothing more to load, 0
                        // the first page, and a positive value a further page.
                        if (Utils.playlistMediasLoadPoint != -1) {
                            // The load-more footer is switched on only while more pages remain.
                            activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
                        }

                        // While a fetch is running, further scrolling starts nothing; the end
                        // toast is likewise shown only once, because the flag is set before it.
                        if (!fetching) {
                            if (Utils.playlistMediasLoadPoint > 0) {
                                fetchPlaylistMedias();
                            } else if (Utils.playlistMediasLoadPoint == -1 && !fetchedAllMedias) {
                                fetchedAllMedias = true;
                                activity.showToast(R.string.sonoswebs_no_more_medias);
                                activity.runOnUiThread(() -> swipe.setRefreshing(false));
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every change of scroll state checks again whether the bottom has been reached,
                // which covers a fling that stops at the end without a downward onScrolled past
                // the threshold.
                loadAgain();
            }
        });

        mWrapper = LoadMoreWrapper.with(playlistMediaAdapter);
        // The wrapper starts disabled and is enabled by the scroll listener; its listener fetches
        // only while it is enabled.
        mWrapper.setLoadMoreEnabled(false);
        mWrapper.setListener(loadMoreWrapper -> {
            if (loadMoreWrapper.getLoadMoreEnabled()) {
                fetchPlaylistMedias();
            }
        }).into(rvMedias);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For an empty stored playlist only a toast is shown: the load point is not reset and
        // nothing is fetched. A null entry falls through to the fetch.
        if (playlistName != null && Storage.playlists.containsKey(playlistName)) {
            List<WebMedia> videos = Storage.playlists.get(playlistName);

            if (videos != null && videos.isEmpty()) {
                activity.showToast(R.string.sonoswebs_no_medias);
                return;
            }

            // Paging restarts at the first page each time the view is created.
            Utils.playlistMediasLoadPoint = 0;
            fetchedAllMedias = false;
            fetchPlaylistMedias();
        } else {
            activity.showToast(R.string.sonoswebs_playlist_not_exist);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.bInEdit = false;

        // Utils.toInfo is consumed here, so a request to switch to the info tab applies to a
        // single close.
        if (Utils.toInfo) {
            Utils.toInfo = false;
            activity.selectInfo();
        } else {
            activity.selectPlaylist();
        }

        // The activity refreshes its playlists after the dialog closes, so renames and reorders
        // show up in the list behind it.
        activity.updatePlaylists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 52 is the request code given to RenameFragment above; the new name replaces both the
        // field and the visible title.
        if (requestCode == 52) {
            playlistName = data.getStringExtra("Playlist_Name");
            tvTitle.setText(playlistName);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the system recreates this dialog.
        outState.putString("Playlist_Name", playlistName);
    }

    @Override
    public void onRefresh() {
        if (fetching) {
            // A page still loading would land after the refetch below, so the swipe waits for it.
            swipe.setRefreshing(false);
        } else if (playlistName != null && Storage.playlists.containsKey(playlistName)) {
            // Old items and recycled views are dropped before refetching.
            Utils.playlistMediasLoadPoint = 0;
            playlistMediaAdapter.clear();
            rvMedias.getRecycledViewPool().clear();
            playlistMediaAdapter.updateData();
            // Reset so the end-of-list toast can appear again for this fresh pass.
            fetchedAllMedias = false;
            fetchPlaylistMedias();
        } else {
            activity.showToast(R.string.sonoswebs_playlist_not_exist);
            swipe.setRefreshing(false);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    private void fetchPlaylistMedias() {

        // A second call while a page is loading only stops the refresh spinner and returns.
        if (fetching) {
            activity.runOnUiThread(() -> swipe.setRefreshing(false));
            return;
        }

        // Set before the end check; the -1 branch below clears it again, since no thread is
        // started there.
        fetching = true;

        // At -1 no request is made, and the toast is shown only the first time the end is reached.
        if (Utils.playlistMediasLoadPoint == -1) {
            if (!fetchedAllMedias) {
                fetchedAllMedias = true;
                activity.showToast(R.string.sonoswebs_no_more_medias);
                activity.runOnUiThread(() -> swipe.setRefreshing(false));
            }

            fetching = false;
            return;
        } else if (Utils.playlistMediasLoadPoint == 0) {
            // The centred loading indicator is shown only for the first page.
            activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));
        }

        (new Thread(() -> {
            // Runs on a background thread. playlistMediasLoadPoint is read again after this call.
            List<WebMedia> mediasResult = Program.getPlaylistMedias(playlistName, Utils.playlistMediasLoadPoint, false);

            // Load-more is turned off when the call fails or when the load point reads -1 once the
            // call has returned.
            if (null == mediasResult || Utils.playlistMediasLoadPoint == -1) {
                activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
            }

            // An empty page adds nothing, but the spinner, indicator and flag are still cleared
            // below.
            if (null != mediasResult && mediasResult.size() > 0) {
                // A copy, since the result is a view of the stored playlist and the post runs later.
                List<WebMedia> page = new ArrayList<>(mediasResult);
                // The recycled view pool is cleared before the refresh so no stale row views are
                // reused.
                activity.runOnUiThread(() -> {
                    playlistMediaAdapter.addItemList(page);
                    rvMedias.getRecycledViewPool().clear();
                    playlistMediaAdapter.updateData();
                });
            }

            activity.runOnUiThread(() -> {
                loadingIndicator.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                // Cleared on the UI thread once the page above is in the list, and before
                // loadAgain's check, which skips fetching while the flag is set.
                fetching = false;
            });
            // Called from the background thread, loadAgain posts its check to the UI thread behind
            // the posts above, so it sees the new page and fetching already cleared.
            loadAgain();
        })).start();
    }

    /**
     * Chains fetches while the list sits at its bottom. When the list can no longer scroll down
     * but can scroll up, it fetches the next page or reports the end. A list too short to scroll
     * at all fails the upward test, so it never triggers this.
     */
    private void loadAgain() {
        activity.runOnUiThread(() -> {
            if (!rvMedias.canScrollVertically(1) && rvMedias.canScrollVertically(-1)) {
                if (!fetching) {
                    if (Utils.playlistMediasLoadPoint > 0) {
                        fetchPlaylistMedias();
                    } else if (Utils.playlistMediasLoadPoint == -1 && !fetchedAllMedias) {
                        fetchedAllMedias = true;
                        // Already on the UI thread here, so runOnUiThread runs this at once
                        // instead of queuing it.
                        activity.runOnUiThread(() -> swipe.setRefreshing(false));
                        activity.showToast(R.string.sonoswebs_no_more_medias);
                    }
                }
            }
        });
    }
}
