/*
 * Shows the playback history in a dialog where the list can be refreshed by a swipe, cleared after
 * a confirmation, switched into an edit mode and reordered by dragging. Each action that changes
 * the list ends in a call to the adapter's updateData. Edit mode lives in the shared flag
 * Utils.bInEdit, not in the fragment. The static index and top keep the scroll position across
 * fragment instances: the scroll listener records them and onResume restores them. Tearing down
 * the view leaves edit mode and returns the activity to either its info or its settings screen,
 * chosen by Utils.toInfo.
 */
package frontier.sonoswebs.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.Media.PlaybackHistoryMediaAdapter;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

public class PlaybackHistoryFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, OnStartDragListener
{
    private PlaybackHistoryMediaAdapter playbackHistoryMediaAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvMedias = null;
    private ItemTouchHelper itemTouchHelper = null;

    /**
     * Static, so the last scroll position outlives this instance; -1 means nothing has been
     * recorded yet.
     */
    private static int index = -1;
    private static  int top = -1;

    public static PlaybackHistoryFragment newInstance() {
        return new PlaybackHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The fragment is passed in as the drag listener, so the adapter can start drags through
        // onStartDrag.
        playbackHistoryMediaAdapter = new PlaybackHistoryMediaAdapter(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View view = inflater.inflate(R.layout.fragment_playback_history, container, false);
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                if (Utils.darkMode)
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                else
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
            }
        }

        ImageButton clearButton = view.findViewById(R.id.play_history_medias_clear_button);
        ImageButton closeButton = view.findViewById(R.id.play_history_medias_close_button);
        ImageButton editButton = view.findViewById(R.id.play_history_medias_edit_button);
        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView titleTV = view.findViewById(R.id.play_history_medias_title);
        titleTV.setTypeface(Utils.boldPanton);

        clearButton.setOnClickListener(v -> {
            // An empty history gets a toast instead of a confirmation dialog.
            if (Utils.playbackHistory.isEmpty()) {
                activity.showToast(R.string.sonoswebs_no_playback_history);
            } else {
                int iTitleTextColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int iTextBackgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                // The content text is gray, 155 on a black background or 100 on a white one.
                int iContentTextColor = Utils.darkMode ? 155 : 100;
                int iContentTextHex = Color.rgb(iContentTextColor, iContentTextColor, iContentTextColor);
                // autoDismiss(false) and cancelable(false) mean the dialog closes only through its
                // two buttons, and each handler calls dismiss itself.
                new MaterialDialog.Builder(activity)
                        .titleColor(iTitleTextColor)
                        .backgroundColor(iTextBackgroundColor)
                        .contentColor(iContentTextHex)
                        .title(R.string.app_name)
                        .content(getString(R.string.sonoswebs_clear_playback_history) + "?")
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.sonoswebs_OK)
                        .onPositive((dialog1, which) -> {
                            try {
                                Utils.playbackHistory.clear();
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                            // Clears pooled row views so none from the old list are reused after
                            // the clear.
                            rvMedias.getRecycledViewPool().clear();
                            playbackHistoryMediaAdapter.updateData();
                            // Overwrites the stored history as well, so storage matches the
                            // emptied list; apply writes it in the background.
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_playback_history), "");
                            editor.apply();
                            activity.showToast(R.string.sonoswebs_playback_history_cleared);
                            dialog1.dismiss();
                        })
                        .negativeText(R.string.sonoswebs_cancel)
                        .onNegative((dialog12, which) -> dialog12.dismiss())
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        editButton.setOnClickListener(v -> {
            // Toggles the shared edit flag and swaps the icon between edit and apply, then redraws
            // the list in the new mode.
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                editButton.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                editButton.setImageResource(R.mipmap.apply);
            }
            playbackHistoryMediaAdapter.updateData();
        });
        closeButton.setOnClickListener(v -> dismiss());
        loadingIndicator = view.findViewById(R.id.play_history_medias_load);
        rvMedias = view.findViewById(R.id.play_history_medias_list);
        rvMedias.setHasFixedSize(true);
        rvMedias.setLayoutManager(itemListLayoutManager);
        rvMedias.setAdapter(playbackHistoryMediaAdapter);
        rvMedias.clearOnScrollListeners();
        SimpleItemAnimator animator = (SimpleItemAnimator)rvMedias.getItemAnimator();
        if (animator != null)
            animator.setSupportsChangeAnimations(false);

        // The touch callback wraps the adapter, so swipe and drag gestures on rows are handled
        // through it.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(playbackHistoryMediaAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvMedias);

        InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the keyboard; returning false lets scrolling and the touch
        // helper still get the event.
        rvMedias.setOnTouchListener((v, event) -> {
            if (im != null)
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        });
        rvMedias.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the first visible position and its top offset inside the padding; for
                // item 12 drawn 40 px above the top, index is 12 and top is -40.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first load of the list happens once the view exists.
        playbackHistoryMediaAdapter.updateData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the saved position with its pixel offset, so a half-scrolled row comes back
        // half-scrolled.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // Leaves edit mode so the next opening starts in normal mode.
        Utils.bInEdit = false;
        // toInfo is consumed here, so it sends the activity to info only once; otherwise it goes
        // to settings.
        if (Utils.toInfo) {
            Utils.toInfo = false;
            activity.selectInfo();
        } else
            activity.selectSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        loadingIndicator.setVisibility(View.VISIBLE);
        playbackHistoryMediaAdapter.updateData();
        final Handler handler = new Handler(Looper.getMainLooper());
        // The loading indicator and refresh spinner are hidden a fixed 1000 ms after the reload
        // call returns, posted on the main thread.
        handler.postDelayed(() -> {
            loadingIndicator.setVisibility(View.GONE);
            swipe.setRefreshing(false);
        }, 1000);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag for a row the adapter reports, through the helper attached to the list.
        itemTouchHelper.startDrag(viewHolder);
    }

    public void update() {
        // Lets other code refresh the list without reaching into the adapter.
        playbackHistoryMediaAdapter.updateData();
    }
}
