/*
 * Holds the state of one chest-shop transaction screen: the shop it is for, the chosen quantity,
 * whether it is in buy or sell mode, and the inventory it backs. Both adjustQuantity and
 * setQuantity keep the quantity between 1 and 2304 (36 stacks of 64), and getTotal prices that
 * quantity with the shop's sell or buy price depending on the mode.
 */
package com.solneren.gui.chestshop;

import com.solneren.model.ChestShop;

import java.math.BigDecimal;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ShopTransactionHolder implements InventoryHolder {

    private Inventory inventory;
    private final ChestShop shop;
    private int quantity = 1;
    private boolean sellMode = false;

    public ShopTransactionHolder(ChestShop shop) {
        this.shop = shop;
    }

    public void adjustQuantity(int delta) {
        // A step larger than one, taken from quantity 1, starts from 0: from 1, +10 gives 10
        // rather than 11, and +1 gives 2; from 1, -10 gives max(1, -10) = 1.
        int base = (this.quantity == 1 && Math.abs(delta) > 1) ? 0 : this.quantity;
        this.quantity = Math.max(1, Math.min(base + delta, 36 * 64));
    }

    public BigDecimal getTotal() {
        BigDecimal unitPrice = sellMode ? shop.getSellPrice() : shop.getBuyPrice();
        // A shop with no price for the current mode totals zero instead of failing on the
        // multiply.
        if (unitPrice == null) return BigDecimal.ZERO;
        return com.solneren.util.MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(quantity)));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public ChestShop getShop() {
        return shop;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = Math.max(1, Math.min(quantity, 36 * 64));
    }

    public boolean isSellMode() {
        return sellMode;
    }

    public void setSellMode(boolean sellMode) {
        this.sellMode = sellMode;
    }
}
