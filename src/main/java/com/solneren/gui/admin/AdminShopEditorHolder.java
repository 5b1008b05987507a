/*
 * Marks an inventory as the admin shop editor and carries what its clicks need: the page number,
 * the sorted category list the page was built from, and a map from slot to position within that
 * page.
 */
package com.solneren.gui.admin;

import com.solneren.model.ShopCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AdminShopEditorHolder implements InventoryHolder {

    private final int page;
    private final List<ShopCategory> cachedCategories;
    private Inventory inventory;
    /**
     * Filled only through mapSlot while the page is drawn. The values are page-relative positions.
     */
    private final Map<Integer, Integer> slotToIndex = new HashMap<>();

    public AdminShopEditorHolder(int page, List<ShopCategory> cachedCategories) {
        this.page = page;
        this.cachedCategories = cachedCategories;
    }

    public void mapSlot(int slot, int pageIndex) {
        slotToIndex.put(slot, pageIndex);
    }

    /**
     * Returns -1 for any slot that was never passed to mapSlot.
     */
    public int getItemIndex(int slot) {
        return slotToIndex.getOrDefault(slot, -1);
    }

    public int getPage() { return page; }
    public List<ShopCategory> getCachedCategories() { return cachedCategories; }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
