package com.solneren.gui.chestshop;

import com.solneren.model.ChestShop;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks a chest shop's edit screen and carries the shop, so click handling recovers which shop is
 * being edited from the open inventory.
 */
public class ShopEditHolder implements InventoryHolder {

    private Inventory inventory;
    private final ChestShop shop;

    public ShopEditHolder(ChestShop shop) {
        this.shop = shop;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Must be set before ShopEditGui.rebuild, which reads the inventory back from here.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public ChestShop getShop() {
        return shop;
    }
}
