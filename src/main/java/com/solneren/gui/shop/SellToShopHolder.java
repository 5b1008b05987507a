/*
 * Backs the sell-to-shop screen with the snapshot of sellable materials taken at opening and a set
 * of materials the player has excluded. Callers read prices and counts from the snapshot rather
 * than recomputing them, and toggle or bulk-fill exclusions through the shared set.
 */
package com.solneren.gui.shop;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class SellToShopHolder implements InventoryHolder {

    /**
     * Immutable snapshot of a sellable item taken when the GUI was opened.
     */
    public static class SellInfo {
        private final int itemId;
        private final Material material;
        private final int quantity;
        private final BigDecimal unitSellPrice;

        public SellInfo(int itemId, Material material, int quantity, BigDecimal unitSellPrice) {
            this.itemId = itemId;
            this.material = material;
            this.quantity = quantity;
            this.unitSellPrice = unitSellPrice;
        }

        public int getItemId() { return itemId; }
        /**
         * Returns the same field as getMaterial.
         */
        public Material material() { return material; }
        public Material getMaterial() { return material; }
        public int getQuantity() { return quantity; }
        public BigDecimal getUnitSellPrice() { return unitSellPrice; }
    }

    /**
     * This is the same map instance passed to the constructor; no copy is made.
     */
    private final Map<Material, SellInfo> cachedSellableItems;
    /**
     * Returned directly by getExcluded, so callers change this set in place, as the opening code
     * does when it restores saved exclusions.
     */
    private final Set<Material> excluded = new HashSet<>();
    private Inventory inventory;

    public SellToShopHolder(Map<Material, SellInfo> cachedSellableItems) {
        this.cachedSellableItems = cachedSellableItems;
    }

    public Map<Material, SellInfo> getCachedSellableItems() { return cachedSellableItems; }

    public boolean isExcluded(Material mat) { return excluded.contains(mat); }

    public void toggleExcluded(Material mat) {
        // If remove finds nothing to remove it returns false, and then the material is added. One
        // call therefore flips its state.
        if (!excluded.remove(mat)) excluded.add(mat);
    }

    public Set<Material> getExcluded() { return excluded; }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
