/*
 * Marks an inventory as a category config view, holding the fixed category id and a replaceable
 * cached copy of the category that refresh draws from.
 */
package com.solneren.gui.admin;

import com.solneren.model.ShopCategory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class CategoryConfigHolder implements InventoryHolder {

    private Inventory inventory;
    private final int categoryId;
    /**
     * Not final, because setCachedCategory swaps in updated values for the next refresh while the
     * category id stays the same.
     */
    private ShopCategory cachedCategory;

    public CategoryConfigHolder(int categoryId, ShopCategory category) {
        this.categoryId = categoryId;
        this.cachedCategory = category;
    }

    @Override
    public Inventory getInventory() { return inventory; }
    public void setInventory(Inventory inv) { this.inventory = inv; }
    public int getCategoryId() { return categoryId; }
    public ShopCategory getCachedCategory() { return cachedCategory; }
    public void setCachedCategory(ShopCategory cat) { this.cachedCategory = cat; }
}
