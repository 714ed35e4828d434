package frontier.sonoswebs.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A map that keeps its keys in order in {@link #list}: insertion order, changed only by swap and
 * rename. It is stored with Java serialization, so its fields hold java.util types only.
 */
public class OrderedHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public List<K> list = new ArrayList<>();

    @Override
    public V put(K key, V value) {
        if (!containsKey(key))
            list.add(key);
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        list.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        list.clear();
        super.clear();
    }

    public K getKey(int index) {
        return list.get(index);
    }

    public void swap(int from, int to) {
        Collections.swap(list, from, to);
    }

    /** Gives the entry of oldKey the key newKey, at the same place; an entry under newKey goes. */
    public void rename(K oldKey, K newKey) {
        if (!containsKey(oldKey) || oldKey.equals(newKey))
            return;
        remove(newKey);
        list.set(list.indexOf(oldKey), newKey);
        super.put(newKey, super.remove(oldKey));
    }
}
