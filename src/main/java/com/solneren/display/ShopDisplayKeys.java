/*
 * Defines the persistent-data key that tags item display entities with a chest-shop id, and reads
 * that id back.
 */
package com.solneren.display;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;

public final class ShopDisplayKeys {

    public static final NamespacedKey SHOP_ID_KEY = 
        new NamespacedKey("solneren", "chest_shop_id");

    private ShopDisplayKeys() {}

    public static NamespacedKey getShopIdKey() {
        return SHOP_ID_KEY;
    }

    /**
     * Returns null when the entity is not an ItemDisplay, or when it has no integer stored under
     * the key.
     */
    public static Integer getShopIdFromDisplay(Entity entity) {
        if (entity instanceof ItemDisplay display) {
            return display.getPersistentDataContainer()
                    .get(SHOP_ID_KEY, PersistentDataType.INTEGER);
        }
        return null;
    }
}
