package com.inet.html.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A hash map that holds its values by {@link SoftReference}, so the garbage collector can drop values that are not
 * used elsewhere when memory runs low. A dropped value is missing from the map. The map is not synchronized.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class SoftHashMap<K, V> {

    /**
     * The map holds the references, not the values. An entry stays until removeDropped sees its
     * reference in the queue, so the entry count can exceed the number of live values.
     */
    private final HashMap<K, SoftValue<K, V>> map   = new HashMap<>();

    /**
     * Receives the references whose values were dropped, so their entries can be removed.
     */
    private final ReferenceQueue<V>           queue = new ReferenceQueue<>();

    /**
     * Get the value for the key.
     *
     * @param key the key
     * @return the value, or null if there is none or it was dropped
     */
    public V get( Object key ) {
        // Purging on every call keeps dropped entries from piling up between calls.
        removeDropped();
        return valueOf( map.get( key ) );
    }

    /**
     * Put a value for the key.
     *
     * @param key the key
     * @param value the value
     * @return the previous value of the key, or null if there was none or it was dropped
     */
    public V put( K key, V value ) {
        removeDropped();
        // The old reference is replaced, not cleared. If it is enqueued later, removeDropped finds
        // another reference under the key and keeps the new entry.
        return valueOf( map.put( key, new SoftValue<>( key, value, queue ) ) );
    }

    /**
     * Remove the value for the key.
     *
     * @param key the key
     * @return the removed value, or null if there was none or it was dropped
     */
    public V remove( Object key ) {
        removeDropped();
        return valueOf( map.remove( key ) );
    }

    private V valueOf( SoftValue<K, V> ref ) {
        return ref == null ? null : ref.get();
    }

    /**
     * Remove the entries whose values the garbage collector has dropped.
     */
    private void removeDropped() {
        Reference<? extends V> ref;
        while( (ref = queue.poll()) != null ) {
            // Only SoftValue objects are registered with this queue, so the cast holds.
            Object key = ((SoftValue<?, ?>)ref).key;
            // the key may hold a newer value by now
            if( map.get( key ) == ref ) {
                map.remove( key );
            }
        }
    }

    /**
     * A soft reference to a value that knows its key.
     */
    private static class SoftValue<K, V> extends SoftReference<V> {

        private final K key;

        SoftValue( K key, V value, ReferenceQueue<V> queue ) {
            super( value, queue );
            this.key = key;
        }
    }
}
