// Stand-in for the Paper server API.
package org.bukkit.persistence;

/** Something that carries a {@link PersistentDataContainer}. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
