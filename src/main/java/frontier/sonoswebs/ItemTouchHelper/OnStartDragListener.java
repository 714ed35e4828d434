package frontier.sonoswebs.ItemTouchHelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag when a row's move handle is pressed.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
