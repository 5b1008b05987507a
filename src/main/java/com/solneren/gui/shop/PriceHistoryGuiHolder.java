/*
 * Holds the state of one price history screen as the Bukkit InventoryHolder of its inventory. The
 * screen can be recognised through the inventory's holder, and the stored item and range are
 * enough to rebuild it. The inventory is attached after construction because createInventory needs
 * the holder first.
 */
package com.solneren.gui.shop;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class PriceHistoryGuiHolder implements InventoryHolder {

    private Inventory inventory;
    private final Material material;
    private final String itemKey;
    private final String displayName;
    private final ItemStack originalItem;
    private int rangeMode; // 0=7d, 1=14d, 2=30d

    public PriceHistoryGuiHolder(Material material, String itemKey, String displayName, ItemStack originalItem) {
        this.material = material;
        this.itemKey = itemKey;
        this.displayName = displayName;
        this.originalItem = originalItem;
        // Starts in the 7-day mode until setRangeMode is called.
        this.rangeMode = 0;
    }

    public Material getMaterial() { return material; }
    public String getItemKey() { return itemKey; }
    public String getDisplayName() { return displayName; }
    public ItemStack getOriginalItem() { return originalItem; }
    public int getRangeMode() { return rangeMode; }
    public void setRangeMode(int rangeMode) { this.rangeMode = rangeMode; }

    /**
     * Mirrors the range switch in PriceHistoryGui.open; any value other than 1 or 2 means 7 days.
     */
    public int getRangeDays() {
        return switch (rangeMode) {
            case 1 -> 14;
            case 2 -> 30;
            default -> 7;
        };
    }

    public int getDaysPerColumn() {
        return switch (rangeMode) {
            case 1 -> 2;   // 14 days → 2 days per column
            case 2 -> 4;   // 30 days → 4 days per column
            default -> 1;   // 7 days → 1 day per column
        };
    }

    /**
     * Must be called after createInventory; until then getInventory returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
