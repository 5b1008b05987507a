/*
 * Keeps the state of one category page: the clamped page number, the category id, the
 * permission-filtered and sorted item list across all pages, and a map from each filled inventory
 * slot to that item's index within the page. The map is filled while items are placed, so it is
 * complete once the page is built.
 */
package com.solneren.gui.shop;

import com.solneren.model.ShopItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class CategoryBrowseHolder implements InventoryHolder {

    private final int page;
    private final int categoryId;
    private final List<ShopItem> cachedItems;
    private Inventory inventory;
    private final Map<Integer, Integer> slotToIndex = new HashMap<>();

    public CategoryBrowseHolder(int page, int categoryId, List<ShopItem> cachedItems) {
        this.page = page;
        this.categoryId = categoryId;
        this.cachedItems = cachedItems;
    }

    public void mapSlot(int slot, int pageIndex) {
        slotToIndex.put(slot, pageIndex);
    }

    public int getItemIndex(int slot) {
        // A slot with no listed item, such as a filler or navigation slot, gives -1.
        return slotToIndex.getOrDefault(slot, -1);
    }

    public int getPage() {
        return page;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public List<ShopItem> getCachedItems() {
        return cachedItems;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
