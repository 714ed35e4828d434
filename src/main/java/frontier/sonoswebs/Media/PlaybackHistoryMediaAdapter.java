/*
 * Shows the playback history held in Utils.playbackHistory as a list of media rows and lets the
 * user delete entries. Each row is bound by a MediaBuilder with the Related list mode, so tapping
 * an entry selects that mode before playing. Edit mode swaps the add button for a delete button,
 * and dismissing a row through the touch helper asks the same delete question. A confirmed delete
 * removes the entry and any entries equal to it. It then saves the joined list to shared
 * preferences and refreshes the whole list.
 */
package frontier.sonoswebs.Media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.PlaybackHistoryFragment;
import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

public class PlaybackHistoryMediaAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
    private final @NonNull MainActivity activity;
    private final @NonNull MediaBuilder mediaBuilder;
    /**
     * When set, row taps that lead to the info screen dismiss this fragment instead of calling the
     * activity.
     */
    private final @Nullable PlaybackHistoryFragment fragment;

    public PlaybackHistoryMediaAdapter(final @NonNull MainActivity activity, final @Nullable PlaybackHistoryFragment fragment) {
        this.activity = activity;
        this.mediaBuilder = new MediaBuilder(activity);
        this.fragment = fragment;
    }

    /**
     * Posts a full refresh to the UI thread, so it can be called from any thread, dialog callbacks
     * included.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public int getItemCount() {
        // Reads the shared list each time, so changes to it show only after a notify call such as
        // updateData.
        return Utils.playbackHistory.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // All rows share one layout, so a single constant view type is returned.
        return -1;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
        return new MediaHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder itemHolder, final int pos) {
        // A position beyond the list leaves the holder unbound.
        if(pos >= Utils.playbackHistory.size()) return;
        // No playlist data is passed because the Related mode does not use it.
        mediaBuilder.buildMedia((MediaHolder) itemHolder, Utils.playbackHistory.get(pos), pos, Utils.ListMode.Related, null, null, fragment);

        RelativeLayout rlSelect = ((MediaHolder) itemHolder).rlSelect;
        ImageButton ibDelete = ((MediaHolder) itemHolder).ibDelete;
        ImageButton ibAddToList = ((MediaHolder) itemHolder).ibAddToList;
        ImageView ivMove = ((MediaHolder) itemHolder).ivMove;

        // Edit mode disables row taps and shows delete instead of add-to-playlist.
        if(Utils.bInEdit) {
            rlSelect.setEnabled(false);
            ibAddToList.setVisibility(View.GONE);
            ibDelete.setVisibility(View.VISIBLE);
        }else {
            rlSelect.setEnabled(true);
            ibAddToList.setVisibility(View.VISIBLE);
            ibDelete.setVisibility(View.GONE);
        }
        // The drag handle is always hidden because this list cannot be reordered.
        ivMove.setVisibility(View.GONE);

        // Delete
        ibDelete.setOnClickListener(view -> {
            // Dialog colours follow dark mode. Both button handlers dismiss it themselves because
            // autoDismiss is off.
            int titleColor = Utils.darkMode? Color.WHITE: Color.BLACK;
            int backgroundColor = Utils.darkMode? Color.BLACK: Color.WHITE;
            int value = Utils.darkMode? 155: 100;
            int contentColor = Color.rgb(value, value, value);
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(Utils.playbackHistory.get(pos).title)
                    .content(activity.getString(R.string.sonoswebs_delete) + "?")
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonoswebs_OK)
                    .onPositive((dialog, which) -> {
                        // pos is the position captured at bind time. The entry there is removed,
                        // then every other entry equal to it. For example, a history of A, B, A
                        // deleted at pos 0 becomes just B.
                        WebMedia targetWebMedia = Utils.playbackHistory.remove(pos);
                        Utils.playbackHistory.removeIf(webMedia -> webMedia.equals(targetWebMedia));
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        // The remaining list is joined by Program.joinMedias and stored under the
                        // playback-history key; apply writes it asynchronously.
                        editor.putString(activity.getString(R.string.key_playback_history), Program.joinMedias(Utils.playbackHistory));
                        editor.apply();
                        updateData();
                        activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_deleted));
                        dialog.dismiss();
                    })
                    .negativeText(R.string.sonoswebs_cancel)
                    .onNegative((dialog, which) -> {
                        // Cancel also refreshes the list before closing.
                        updateData();
                        dialog.dismiss();
                    })
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        });
    }

    /**
     * Reordering is not supported, so moves are ignored.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onItemDismiss(int pos) {
        // A position beyond the list is ignored.
        if(  Utils.playbackHistory.size() <= pos) return;
        // Same confirmation as the delete button, started from the touch helper.
        int titleColor = Utils.darkMode? Color.WHITE: Color.BLACK;
        int backgroundColor = Utils.darkMode? Color.BLACK: Color.WHITE;
        int value = Utils.darkMode? 155: 100;
        int contentColor = Color.rgb(value, value, value);
        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(Utils.playbackHistory.get(pos).title)
                .content(activity.getString(R.string.sonoswebs_delete) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((dialog, which) -> {
                    WebMedia targetWebMedia = Utils.playbackHistory.remove(pos);
                    Utils.playbackHistory.removeIf(webMedia -> webMedia.equals(targetWebMedia));
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_playback_history), Program.joinMedias(Utils.playbackHistory));
                    editor.apply();
                    updateData();
                    activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_deleted));
                    dialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> {
                    // Refreshing on cancel rebinds every row, including the one the touch helper
                    // dismissed, so it shows again.
                    updateData();
                    dialog.dismiss();
                })
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }
}
