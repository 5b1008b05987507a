/*
 * Holds the categories visible to the player when the hub was built, and a map from category id to
 * slot for the categories that were auto-placed.
 */
package com.solneren.gui.shop;

import com.solneren.model.ShopCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class MainShopHolder implements InventoryHolder {

    private final List<ShopCategory> cachedCategories;
    private final Map<Integer, Integer> categorySlotMap = new HashMap<>();
    private Inventory inventory;

    public MainShopHolder(List<ShopCategory> cachedCategories) {
        this.cachedCategories = cachedCategories;
    }

    public List<ShopCategory> getCachedCategories() {
        return cachedCategories;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public void mapCategorySlot(int categoryId, int slot) {
        categorySlotMap.put(categoryId, slot);
    }

    public int getMappedSlot(int categoryId) {
        // The result is -1 for an id that was not mapped, which includes every category placed at
        // its own fixed slot.
        return categorySlotMap.getOrDefault(categoryId, -1);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
