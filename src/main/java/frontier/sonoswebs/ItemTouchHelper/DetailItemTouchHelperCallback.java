package frontier.sonoswebs.ItemTouchHelper;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.DetailAdapter;
import frontier.sonoswebs.Utils;

/**
 * The player list's drag and swipe: only the queue, only while it is edited
 * (Utils.bInEditDetail), and never the header row at position 0, which also stays in place.
 */
public class DetailItemTouchHelperCallback extends ItemTouchHelperCallback {

    public DetailItemTouchHelperCallback(DetailAdapter adapter, MainActivity activity) {
        super(adapter, activity);
    }

    @Override
    protected boolean canEdit(RecyclerView.ViewHolder viewHolder) {
        return Utils.selListMode == Utils.ListMode.Queue && Utils.bInEditDetail
                && viewHolder instanceof ItemHolder && viewHolder.getAdapterPosition() > 0;
    }
}
