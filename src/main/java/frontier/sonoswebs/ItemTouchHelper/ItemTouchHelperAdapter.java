package frontier.sonoswebs.ItemTouchHelper;

/**
 * An adapter whose rows can be moved by drag and removed by swipe (adapter positions).
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
