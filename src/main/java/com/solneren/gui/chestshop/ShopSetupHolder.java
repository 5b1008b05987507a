package com.solneren.gui.chestshop;

import java.math.BigDecimal;

import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * {@link InventoryHolder} for the shop setup GUI ({@link ShopSetupGui}).
 *
 * <p>Tracks the state the player is accumulating during setup: which item
 * they picked, the buy price they entered, and the optional sell price.</p>
 */
public class ShopSetupHolder implements InventoryHolder {

    /**
     * Null until setInventory is called.
     */
    private Inventory inventory;
    private final Block signBlock;
    private final Block chestBlock;
    private ItemStack selectedItem;
    private BigDecimal buyPrice;
    private BigDecimal sellPrice;
    /**
     * Only the setters write these flags, so each always matches whether its field is non-null.
     * Both start false.
     */
    private boolean itemSelected;
    private boolean buyPriceSet;

    /**
     * Creates a new ShopSetupHolder.
     *
     * @param signBlock  the shop sign block
     * @param chestBlock the linked chest block
     */
    public ShopSetupHolder(Block signBlock, Block chestBlock) {
        this.signBlock  = signBlock;
        this.chestBlock = chestBlock;
    }

    @Override
    public Inventory getInventory() { return inventory; }

    /** Sets the backing inventory (call immediately after creating it). */
    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    /** Returns the sign block. */
    public Block getSignBlock()  { return signBlock; }

    /** Returns the chest block. */
    public Block getChestBlock() { return chestBlock; }

    /** Returns the item the player selected to sell, or {@code null}. */
    public ItemStack getSelectedItem() { return selectedItem; }

    /** Records the selected item and marks it as selected. */
    public void setSelectedItem(ItemStack item) {
        this.selectedItem = item;
        // Passing null clears the selection as well as the item.
        this.itemSelected = item != null;
    }

    /** Returns the buy price, or {@code null} if not yet set. */
    public BigDecimal getBuyPrice() { return buyPrice; }

    /** Records the buy price. */
    public void setBuyPrice(BigDecimal price) {
        this.buyPrice = price;
        // Any non-null value, zero included, counts as set; no range is checked here. Null clears
        // it.
        this.buyPriceSet = price != null;
    }

    /** Returns the sell price, or {@code null} if not configured. */
    public BigDecimal getSellPrice() { return sellPrice; }

    /** Records the sell price. */
    public void setSellPrice(BigDecimal price) { this.sellPrice = price; }

    /** Returns whether the player has placed an item. */
    public boolean isItemSelected() { return itemSelected; }

    /** Returns whether the player has set a buy price. */
    public boolean isBuyPriceSet() { return buyPriceSet; }

    /** Returns whether the shop is ready to be created (item + buy price both set). */
    public boolean isReady() { return itemSelected && buyPriceSet; }
}
