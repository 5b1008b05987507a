/*
 * Carries the state of one buy-confirmation inventory: the item id, the item as it was fetched
 * when the screen opened, the current quantity, and the inventory. setQuantity stores any value as
 * given, while adjustQuantity clamps the result to between 1 and 2304.
 */
package com.solneren.gui.shop;

import com.solneren.model.ShopItem;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class BuyConfirmationHolder implements InventoryHolder {

    private final int itemId;
    private int quantity;
    private final ShopItem cachedItem;
    private Inventory inventory;

    public BuyConfirmationHolder(int itemId, int quantity, ShopItem cachedItem) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.cachedItem = cachedItem;
    }

    public int getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void adjustQuantity(int delta) {
        // Stepping by more than one from quantity 1 starts from 0, so +64 from 1 gives 64 rather
        // than 65.
        int base = (this.quantity == 1 && Math.abs(delta) > 1) ? 0 : this.quantity;
        this.quantity = Math.max(1, Math.min(base + delta, 2304));
    }

    public ShopItem getCachedItem() {
        return cachedItem;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
