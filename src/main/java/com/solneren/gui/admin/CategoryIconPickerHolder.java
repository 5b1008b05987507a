/*
 * Marks an icon picker inventory with the id of the category whose icon is being chosen. The
 * inventory is attached after creation through setInventory.
 */
package com.solneren.gui.admin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class CategoryIconPickerHolder implements InventoryHolder {

    private final int categoryId;
    private Inventory inventory;

    public CategoryIconPickerHolder(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() { return categoryId; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
