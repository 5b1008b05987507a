/*
 * Inventory holder for the item editor. It keeps the item id and the ShopItem loaded when the
 * inventory was built, so a click handler can read them back. The inventory is set after creation
 * and returned by getInventory.
 */
package com.solneren.gui.admin;

import com.solneren.model.ShopItem;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AdminItemEditorHolder implements InventoryHolder {
    private final int itemId;
    private final ShopItem cachedItem;
    private Inventory inventory;

    public AdminItemEditorHolder(int itemId, ShopItem cachedItem) {
        this.itemId = itemId;
        this.cachedItem = cachedItem;
    }

    public int getItemId() { return itemId; }
    public ShopItem getCachedItem() { return cachedItem; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }
}
