/*
 * Holds the state of one sell-confirmation screen: which shop item is being sold, its cached
 * ShopItem, how many the player holds, and a chosen quantity that can be set directly or stepped.
 * It also keeps the inventory it backs, so inventory events can recognise the screen through its
 * holder and read the pending sale.
 */
package com.solneren.gui.shop;

import com.solneren.model.ShopItem;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class SellConfirmationHolder implements InventoryHolder {

    private final int itemId;
    private int quantity;
    private final int playerHas;
    private final ShopItem cachedItem;
    private Inventory inventory;

    public SellConfirmationHolder(int itemId, int quantity, int playerHas, ShopItem cachedItem) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.playerHas = playerHas;
        this.cachedItem = cachedItem;
    }

    public int getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public int getPlayerHas() { return playerHas; }
    public ShopItem getCachedItem() { return cachedItem; }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void adjustQuantity(int delta) {
        // From 1, larger steps count from zero so +8 gives 8 rather than 9
        int current = (quantity == 1 && Math.abs(delta) > 1) ? 0 : quantity;
        // Result is clamped to 1..playerHas. With playerHas 10: quantity 1 and +64 gives 0+64,
        // capped to 10; quantity 5 and -8 gives -3, raised to 1. If playerHas is below 1, max
        // still forces 1.
        this.quantity = Math.max(1, Math.min(current + delta, playerHas));
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
