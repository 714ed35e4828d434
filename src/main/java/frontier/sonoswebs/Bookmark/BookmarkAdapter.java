/*
 * Binds Storage.bookmarkList, an ordered collection from web address to title, to bookmark rows
 * and handles opening, reordering and deleting entries. Each row shows the site's stored icon or
 * the app icon, plus the address and title; tapping it sets Utils.webAddress, calls
 * activity.visitWeb and closes the "BookmarkList_Fragment" dialog. In edit mode (Utils.bInEdit)
 * tapping is disabled and a drag handle and delete button appear; drags go through the
 * OnStartDragListener and onItemMove, swipes through onItemDismiss. Each change is saved through
 * Storage at once, and both delete paths wait for confirmation in a dialog coloured for dark or
 * light mode.
 */
package frontier.sonoswebs.Bookmark;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

public final class BookmarkAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {

    private final MainActivity activity;
    /**
     * Called on ACTION_DOWN over a row's drag handle; starting the drag is left to it.
     */
    private final OnStartDragListener onStartDragListener;

    public BookmarkAdapter(MainActivity activity, OnStartDragListener onStartDragListener) {
        this.activity = activity;
        this.onStartDragListener = onStartDragListener;
    }

    /**
     * Posts a full refresh to the UI thread so it can be called from dialog callbacks; rebinding
     * every row also reapplies the edit-mode visibility.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public int getItemCount() {
        return Storage.bookmarkList.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
        return new BookmarkHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder rvHolder, int position) {
        // Three guards: position in range, a key at that position, and a title for that key; if
        // any fails, the row is left unbound.
        if (Storage.bookmarkList.size() <= position)
            return;

        String address = Storage.bookmarkList.getKey(position);
        if (address == null)
            return;

        String title = Storage.bookmarkList.get(address);
        if (title == null)
            return;

        BookmarkHolder holder = (BookmarkHolder) rvHolder;
        ImageView ivIcon = holder.ivIcon;
        TextView tvAddress = holder.tvAddress;
        TextView tvName = holder.tvName;

        // Icons are looked up by the address's hostname, with the app mipmap as fallback; both
        // branches set an image because recycled holders keep the last one.
        String hostname = Program.getHostname(address);
        Bitmap bitmap = Storage.loadIcon(activity, hostname);
        if (bitmap != null)
            ivIcon.setImageBitmap(bitmap);
        else
            ivIcon.setImageResource(R.mipmap.sonoswebs);

        tvAddress.setText(address);
        tvName.setText(title);

        RelativeLayout rlSelect = holder.rlSelect;
        ImageView ivMove = holder.ivMove;

        // Only ACTION_DOWN starts a drag; returning false leaves the event unconsumed.
        ivMove.setOnTouchListener((v, e) -> {
            if (MotionEventCompat.getActionMasked(e) == MotionEvent.ACTION_DOWN) {
                onStartDragListener.onStartDrag(rvHolder);
            }
            return false;
        });

        rlSelect.setOnClickListener((v) -> {
            Utils.webAddress = address;

            activity.visitWeb();
            try {
                // The tagged fragment is assumed to be a DialogFragment; an IllegalStateException
                // from dismissing it is ignored.
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("BookmarkList_Fragment");
                if (fragment != null) {
                    ((DialogFragment)fragment).dismissAllowingStateLoss();
                }
            } catch (IllegalStateException e) { /* Ignored */ }
        });

        ImageButton ibDelete = holder.ibDelete;

        // Edit mode disables the row tap and shows the handle and the delete button; both branches
        // run because recycled holders keep their previous state.
        if (Utils.bInEdit) {
            rlSelect.setEnabled(false);
            ivMove.setVisibility(View.VISIBLE);
            ibDelete.setVisibility(View.VISIBLE);
        }
        else {
            rlSelect.setEnabled(true);
            ivMove.setVisibility(View.GONE);
            ibDelete.setVisibility(View.GONE);
        }

        ibDelete.setOnClickListener((v) -> {
            // Set before the sync check, so it is recorded even when checkDropboxSync returns
            // false and no dialog appears.
            activity.bookmarkOption = MainActivity.BookmarkOption.Delete;

            if (!Storage.checkDropboxSync(activity))
                return;

            // Dark mode is the default: a white title on black with gray 155 text; light mode
            // switches to black on white with gray 100.
            int titleColor = Color.WHITE;
            int backgroundColor = Color.BLACK;
            int contentColor = Color.rgb(155, 155, 155);

            if (!Utils.darkMode) {
                titleColor = Color.BLACK;
                backgroundColor = Color.WHITE;
                contentColor = Color.rgb(100, 100, 100);
            }

            // With autoDismiss(false) and cancelable(false), only the two buttons close the
            // dialog, and each does so by calling dismiss itself.
            MaterialDialog deleteDialog = new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(title)
                    .content(activity.getString(R.string.sonoswebs_delete) + "?")
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonoswebs_OK)
                    .onPositive((materialDialog, dialogAction) -> {
                        Storage.bookmarkList.remove(address);
                        Storage.saveBookmarks(activity, false);
                        // The icon file is named by the MD5 of the lowercased address plus ".png"
                        // and is removed along with the entry.
                        Storage.removeFile(activity, Program.getMd5(address.toLowerCase()) + ".png");

                        updateData();
                        activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_deleted));
                        materialDialog.dismiss();
                    })
                    .negativeText(R.string.sonoswebs_cancel)
                    .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .build();
            deleteDialog.show();
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Equal or out-of-range positions change nothing and send no notification.
        if (fromPosition == toPosition)
            return;

        if (Storage.bookmarkList.size() <= fromPosition || Storage.bookmarkList.size() <= toPosition)
            return;

        // The entries at the two positions trade places, and the new order is saved before
        // notifyItemMoved animates the row.
        Storage.bookmarkList.swap(fromPosition, toPosition);
        Storage.saveBookmarks(activity, false);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

        // Same guards as binding; if any fails, no dialog appears.
        if (Storage.bookmarkList.size() <= position)
            return;

        String address = Storage.bookmarkList.getKey(position);
        if (address == null)
            return;

        String title = Storage.bookmarkList.get(address);
        if (title == null)
            return;

        // Unlike the delete button, a swipe skips checkDropboxSync and leaves bookmarkOption
        // unchanged; otherwise the dialog is the same.
        int titleColor = Color.WHITE;
        int backgroundColor = Color.BLACK;
        int contentColor = Color.rgb(155, 155, 155);

        if (!Utils.darkMode) {
            titleColor = Color.BLACK;
            backgroundColor = Color.WHITE;
            contentColor = Color.rgb(100, 100, 100);
        }

        MaterialDialog deleteDialog = new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(title)
                .content(activity.getString(R.string.sonoswebs_delete) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((materialDialog, dialogAction) -> {
                    Storage.bookmarkList.remove(address);
                    Storage.saveBookmarks(activity, false);
                    Storage.removeFile(activity, Program.getMd5(address.toLowerCase()) + ".png");

                    updateData();
                    activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_deleted));
                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((materialDialog, dialogAction) -> {
                    // Cancelling still refreshes, rebinding every row so the swiped-out row is
                    // drawn again.
                    updateData();
                    materialDialog.dismiss();
                })
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .build();
        deleteDialog.show();
    }
}
