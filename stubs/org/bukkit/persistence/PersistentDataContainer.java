// Stand-in for the Paper server API.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Custom values stored on an item, entity or block. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value is stored under the key and it has the given type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    /**
     * Null when nothing is stored under the key; IllegalArgumentException when the stored value
     * has another type, as on a real server.
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

    boolean isEmpty();
}
