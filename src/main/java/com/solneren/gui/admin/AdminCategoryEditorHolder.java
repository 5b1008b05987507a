/*
 * Inventory holder for the category editor, carrying what a click handler needs: the page shown,
 * the category id, the sorted item list captured when the inventory was built, a
 * slot-to-page-index map and a pending swap selection. The GUI builder fills the map and sets the
 * inventory. The swap index can change after creation and is -1 when nothing is selected.
 */
package com.solneren.gui.admin;

import com.solneren.model.ShopItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AdminCategoryEditorHolder implements InventoryHolder {
    private final int page;
    private final int categoryId;
    /**
     * The full sorted list for the category, not just the current page.
     */
    private final List<ShopItem> cachedItems;
    private Inventory inventory;
    /**
     * Keys are inventory slots; values are positions within the current page.
     */
    private final Map<Integer, Integer> slotToIndex = new HashMap<>();
    /**
     * hasSelectedSwap treats any negative value as no selection.
     */
    private int selectedSwapIndex = -1;

    public AdminCategoryEditorHolder(int page, int categoryId, List<ShopItem> cachedItems) {
        this.page = page;
        this.categoryId = categoryId;
        this.cachedItems = cachedItems;
    }

    public void mapSlot(int slot, int pageIndex) {
        slotToIndex.put(slot, pageIndex);
    }

    /**
     * Returns -1 for slots with no mapped item, such as buttons or filler.
     */
    public int getItemIndex(int slot) {
        return slotToIndex.getOrDefault(slot, -1);
    }

    public int getPage() { return page; }
    public int getCategoryId() { return categoryId; }
    public List<ShopItem> getCachedItems() { return cachedItems; }
    public int getSelectedSwapIndex() { return selectedSwapIndex; }
    public void setSelectedSwapIndex(int index) { this.selectedSwapIndex = index; }
    public boolean hasSelectedSwap() { return selectedSwapIndex >= 0; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }
}
