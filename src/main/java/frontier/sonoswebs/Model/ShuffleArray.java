package frontier.sonoswebs.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A shuffled play order over the indices 0..size-1. The order is kept while the size stays the
 * same, so previous and next stay stable; a new size shuffles a new order. Neighbours wrap around
 * the order, and -1 means there is none (a single item, or an index outside the order).
 */
public class ShuffleArray {
    private static final List<Integer> order = new ArrayList<>();

    public static synchronized void updateArray(int size) {
        if (order.size() == size)
            return;
        order.clear();
        for (int i = 0; i < size; i++)
            order.add(i);
        Collections.shuffle(order);
    }

    public static synchronized int getPrev(int index) {
        int pos = order.indexOf(index);
        if (pos < 0 || order.size() < 2)
            return -1;
        return order.get((pos + order.size() - 1) % order.size());
    }

    public static synchronized int getNext(int index) {
        int pos = order.indexOf(index);
        if (pos < 0 || order.size() < 2)
            return -1;
        return order.get((pos + 1) % order.size());
    }
}
