package frontier.sonoswebs.ItemTouchHelper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Utils;

/**
 * Drag (up and down, started from a row's handle) and swipe of the rows of an edited list. Both
 * work only in edit mode (Utils.bInEdit), and only on ItemHolder rows, not on a load-more footer.
 * When a drag has moved rows, the list is bound again, so the rows' listeners get their new
 * positions.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;
    private boolean moved = false;

    /** The activity is the lists' host; the edit-mode flags this reads are kept in Utils. */
    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter, MainActivity activity) {
        this.adapter = adapter;
    }

    /** Whether this row may be dragged or swiped now. */
    protected boolean canEdit(RecyclerView.ViewHolder viewHolder) {
        return Utils.bInEdit && viewHolder instanceof ItemHolder;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (!canEdit(viewHolder))
            return 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current,
                               @NonNull RecyclerView.ViewHolder target) {
        return canEdit(target);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        moved = true;
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (moved) {
            moved = false;
            // Posted: clearView may run inside a layout pass.
            recyclerView.post(() -> {
                if (recyclerView.getAdapter() != null)
                    recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }
}
