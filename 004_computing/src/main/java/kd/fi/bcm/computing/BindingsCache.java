package kd.fi.bcm.computing;

import java.util.LinkedHashMap;
import java.util.Map;

public class BindingsCache<K, V> extends LinkedHashMap<K, V> {

    private final int cacheSize;

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Returns true if this map should remove its eldest entry.
        return size() > cacheSize;
    }
    public BindingsCache(int cacheSize) {
        // Access-order mode (third argument true) makes each get move an entry to the tail, so the
        // eldest entry is the least recently used one.
        super(cacheSize / 4, 0.75f, true);
        this.cacheSize = cacheSize;
    }
}
