/*
 * Feeds the shared Utils.detailList into a RecyclerView. Adapter position 0 is a header row
 * (ContentHolder) and each later position shows one media item (MediaHolder), so list index =
 * adapter position - 1. Binding colours the rows for Utils.darkMode, marks the playing item, and
 * shows or hides the queue edit controls. Drag moves and swipes arrive through
 * ItemTouchHelperAdapter and change the list. After a move, the previous and next media are worked
 * out again for the play order. Removing the playing item first starts a neighbour. All list
 * changes go through swapDetailVideo and removeDetailVideo, which clear the recycled view pool and
 * notify the view.
 */
package frontier.sonoswebs.Media;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.CreateFragment;
import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.Model.ShuffleArray;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class DetailAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {

    private final MainActivity activity;
    private final RecyclerView rvDetail;
    private final MediaBuilder mediaBuilder;

    public DetailAdapter(MainActivity activity) {
        this.activity = activity;
        this.rvDetail = activity.rvDetail;
        this.mediaBuilder = new MediaBuilder(activity);
    }

    /**
     * The notify is posted to the UI thread so callers on any thread can use it. It rebinds every
     * row, the header included.
     */
    public void updateData() {
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header, so an empty list still shows one row.
        return Utils.detailList.size() + 1;
    }

    @Override
    public @NonNull ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Only view type 0 gives a media row. Type 3 from getItemViewType, and any other value,
        // gives the header.
        if (viewType == 0) { //Media Item
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
            return new MediaHolder(itemView);
        } else { //Content Item
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_item, parent, false);
            return new ContentHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(final @NonNull ItemHolder holder, final int position) {

        // The instanceof checks make a holder that does not match its position simply go unbound.
        if (position == 0 && holder instanceof ContentHolder) {

            ContentHolder contentHolder = (ContentHolder) holder;

            // The light-mode colours are the defaults, and dark mode replaces both of them.
            int textColor = Color.parseColor("#646464");
            int lineColor = Color.parseColor("#DEDEDE");
            if (Utils.darkMode) {
                textColor = Color.parseColor("#9b9b9b");
                lineColor = Color.parseColor("#343434");
            }
            contentHolder.tvContentTitle.setTextColor(textColor);
            contentHolder.tvContentViewsTime.setTextColor(textColor);
            contentHolder.tvContentDescription.setTextColor(textColor);
            contentHolder.tvSourceUploader.setTextColor(textColor);
            contentHolder.vDivider.setBackgroundColor(lineColor);

            // The edit button flips the global Utils.bInEditDetail and swaps its own icon and
            // label. updateData then rebinds every media row so their delete and move controls
            // follow the new flag.
            contentHolder.rlEdit.setOnClickListener(view -> { //Edit Listener

                if (Utils.bInEditDetail) {
                    Utils.bInEditDetail = false;
                    contentHolder.ivEdit.setImageResource(R.mipmap.edit_red);
                    contentHolder.tvEdit.setText(R.string.sonoswebs_edit_queue);
                } else {
                    Utils.bInEditDetail = true;
                    contentHolder.ivEdit.setImageResource(R.mipmap.apply_red);
                    contentHolder.tvEdit.setText(R.string.sonoswebs_apply);
                }
                DetailAdapter.this.updateData();

            });

            // Saving hands CreateFragment a new ArrayList holding the same items. Later adds,
            // removes or reorders in detailList therefore do not change the list the fragment
            // received. If Storage.checkDropboxSync returns false, no fragment is shown.
            contentHolder.rlSave.setOnClickListener(view -> { //Save Listener
                activity.bookmarkOption = MainActivity.BookmarkOption.None;
                if (!Storage.checkDropboxSync(activity)) return;
                CreateFragment.newInstance(new ArrayList<>(Utils.detailList), null).show(activity.getSupportFragmentManager(), "Create_Fragment");
            });

            // Fills the header's own content after the colours and listeners are set.
            mediaBuilder.buildContent(contentHolder);

        } else if (position > 0 && holder instanceof MediaHolder) {

            MediaHolder mediaHolder = (MediaHolder) holder;

            //Media Content Color Update
            int textColor = Color.parseColor("#646464");
            int lineColor = Color.parseColor("#DEDEDE");
            if (Utils.darkMode) {
                textColor = Color.parseColor("#9b9b9b");
                lineColor = Color.parseColor("#343434");
            }

            // curWebMedia.position is a list index, so its row is one lower in the view. For
            // example, position 2 highlights adapter row 3. No row is highlighted in Related mode
            // or when the position is negative.
            if (Utils.selListMode != Utils.ListMode.Related && Utils.curWebMedia != null && Utils.curWebMedia.position >= 0 && position == Utils.curWebMedia.position + 1) {
                mediaHolder.llVideo.setBackgroundResource(R.color.red_22);
            } else {
                mediaHolder.llVideo.setBackgroundResource(R.color.transparent);
            }

            mediaHolder.tvTitle.setTextColor(textColor);
            mediaHolder.tvSourceUploader.setTextColor(textColor);
            mediaHolder.tvViewsTime.setTextColor(textColor);
            mediaHolder.vDivider.setBackgroundColor(lineColor);

            //Each Media build
            final int pos = position - 1;
            // The bound is checked because the row count includes the header. Rows past the list
            // end keep their colours but get no content or listeners.
            if (pos < Utils.detailList.size()) {

                mediaBuilder.buildMedia(mediaHolder, Utils.detailList.get(pos), pos, null, null, null, null);

                RelativeLayout rlSelect = mediaHolder.rlSelect;
                ImageButton ibDelete = mediaHolder.ibDelete;
                ImageButton ibAddToList = mediaHolder.ibAddToList;
                ImageView ivMove = mediaHolder.ivMove;

                // Edit mode applies only to the Queue list. It disables row selection, hides
                // add-to-list, and shows the drag handle and delete button.
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.bInEditDetail) {
                    rlSelect.setEnabled(false);
                    ibAddToList.setVisibility(View.GONE);
                    ivMove.setVisibility(View.VISIBLE);
                    ibDelete.setVisibility(View.VISIBLE);
                } else {
                    rlSelect.setEnabled(true);
                    ibAddToList.setVisibility(View.VISIBLE);
                    ivMove.setVisibility(View.GONE);
                    ibDelete.setVisibility(View.GONE);
                }

                // The list index is read at the tap, since a move shifts rows without binding them
                // again. The check below skips a row that is no longer in the list.
                ibDelete.setOnClickListener(view -> { //Delete Media

                    final int index = holder.getAdapterPosition() - 1;
                    // Nothing is deleted when no media is current, or when the row has left the
                    // list.
                    if (index < 0 || index >= Utils.detailList.size() || Utils.curWebMedia == null) return;

                    // When the playing item is deleted and others remain, the neighbour starts
                    // first. The last item wraps to index 0. Otherwise the next item is given
                    // the deleted one's index, which it holds after removal: deleting index 2 of 5
                    // plays the old index 3 as 2.
                    if (index == Program.getIndexOfDetailList(Utils.curWebMedia) && Utils.detailList.size() > 1) {
                        if (index == Utils.detailList.size() - 1) {
                            WebMedia newItem = Utils.detailList.get(0);
                            newItem.position = 0;
                            activity.playerUtility.playMedia(newItem);
                        } else {
                            WebMedia newItem = Utils.detailList.get(index + 1);
                            newItem.position = index;
                            activity.playerUtility.playMedia(newItem);
                        }
                    }

                    // This listener runs on the UI thread, so runOnUiThread removes the item at
                    // once. That lets the isEmpty check below see the shortened list and close the
                    // player after the last item goes.
                    DetailAdapter.this.removeDetailVideo(index);

                    if (Utils.detailList.isEmpty()) activity.helperUtility.closePlayer();

                    activity.showToast(R.string.sonoswebs_deleted);

                });
            }

        }

    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Dropping an item on its own position changes nothing, and play neighbours stay as they
        // were.
        if (fromPosition == toPosition) return;

        // Adapter positions become list indices by removing the header offset.
        final int start = fromPosition - 1, end = toPosition - 1;

        // Both indices must be inside the list. Otherwise nothing is swapped and previous and next
        // stay unchanged.
        if (Utils.detailList.size() > start && Utils.detailList.size() > end) { //Swap Current Detail List
            DetailAdapter.this.swapDetailVideo(start, end);
        } else {
            return;
        }

        //Update prev and next WebMedia
        final int itemCount = Utils.detailList.size();
        if (itemCount <= 0 || Utils.curWebMedia == null) return;

        // The playing item may have moved in the swap, so its index is looked up again and written
        // back to its position.
        final int curWMIndex = Program.getIndexOfDetailList(Utils.curWebMedia);
        Utils.curWebMedia.position = curWMIndex;

        switch (Utils.selPlayOrder) {
            // Repeat-all wraps at both ends. With 4 items, current 0 gives previous 3 and next 1,
            // and current 3 gives next 0.
            case RepeatAll: //repeat all
                if (curWMIndex > 0) {
                    Utils.preWebMedia = Utils.detailList.get(curWMIndex - 1);
                    Utils.preWebMedia.position = curWMIndex - 1;
                } else {
                    Utils.preWebMedia = Utils.detailList.get(itemCount - 1);
                    Utils.preWebMedia.position = itemCount - 1;
                }
                if (curWMIndex < itemCount - 1) {
                    Utils.nextWebMedia = Utils.detailList.get(curWMIndex + 1);
                    Utils.nextWebMedia.position = curWMIndex + 1;
                } else {
                    Utils.nextWebMedia = Utils.detailList.get(0);
                    Utils.nextWebMedia.position = 0;
                }
                break;
            case Shuffle: //shuffle
                // The shuffle order is rebuilt for the current item count before asking for
                // neighbours. A result of -1 falls back to the current item itself, so previous or
                // next is never left null here.
                ShuffleArray.updateArray(itemCount);
                int preIndex = ShuffleArray.getPrev(curWMIndex);
                int nextIndex = ShuffleArray.getNext(curWMIndex);
                if (preIndex == -1) preIndex = curWMIndex;
                if (nextIndex == -1) nextIndex = curWMIndex;

                Utils.preWebMedia = Utils.detailList.get(preIndex);
                Utils.preWebMedia.position = preIndex;
                Utils.nextWebMedia = Utils.detailList.get(nextIndex);
                Utils.nextWebMedia.position = nextIndex;

                break;
            // Keep-order and repeat-one share the same rule with no wrapping. The first item has
            // no previous (null), and the last has no next.
            case KeepOrder: //keep order
            case RepeatOne: //repeat one
                if (curWMIndex > 0) {
                    Utils.preWebMedia = Utils.detailList.get(curWMIndex - 1);
                    Utils.preWebMedia.position = curWMIndex - 1;
                } else {
                    Utils.preWebMedia = null;
                }
                if (curWMIndex < itemCount - 1) {
                    Utils.nextWebMedia = Utils.detailList.get(curWMIndex + 1);
                    Utils.nextWebMedia.position = curWMIndex + 1;
                } else {
                    Utils.nextWebMedia = null;
                }
                break;
        }

        // A button shows only when its media was set. The null results from the keep-order case
        // therefore hide the matching button.
        activity.showPreButton(Utils.preWebMedia != null);
        activity.showNextButton(Utils.nextWebMedia != null);
    }

    @Override
    public void onItemDismiss(int position) {
        position--;

        // Only the upper bound is checked here. A negative index is then ignored by the bounds
        // check in removeDetailVideo.
        if (position >= Utils.detailList.size() || Utils.curWebMedia == null) return;

        if (position == Program.getIndexOfDetailList(Utils.curWebMedia) && Utils.detailList.size() > 1) {
            if (position == Utils.detailList.size() - 1) {
                WebMedia newItem = Utils.detailList.get(0);
                newItem.position = 0;
                activity.playerUtility.playMedia(newItem);
            } else {
                WebMedia newItem = Utils.detailList.get(position + 1);
                newItem.position = position;
                activity.playerUtility.playMedia(newItem);
            }
        }

        DetailAdapter.this.removeDetailVideo(position);

        if (Utils.detailList.isEmpty()) activity.helperUtility.closePlayer();

        activity.showToast(R.string.sonoswebs_deleted);
    }

    /**
     * The list is swapped but the view is told the item moved. For neighbouring indices, such as
     * one drag step, both give the same order. Clearing the pool stops recycled holders from
     * keeping stale edit-mode controls or listeners.
     */
    private void swapDetailVideo(int start, int end) {

        Collections.swap(Utils.detailList, start, end);
        rvDetail.getRecycledViewPool().clear();
        notifyItemMoved(start + 1, end + 1);

    }

    private void removeDetailVideo(final int position) {

        // The change runs on the UI thread: at once if the caller is already on it, otherwise
        // later. The bounds check is repeated inside because the list may change before a posted
        // removal runs.
        activity.runOnUiThread(() -> {

            if (position >= 0 && position < Utils.detailList.size()) {
                Utils.detailList.remove(position);
                rvDetail.getRecycledViewPool().clear();
                // A full refresh is used instead of an item-removed notify so every later row is
                // rebound with its new list index.
                DetailAdapter.this.updateData();
            }

        });

    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 3;
        } else if (position > 0) {
            return 0;
        } else {
            return -1;
        }
    }

}
