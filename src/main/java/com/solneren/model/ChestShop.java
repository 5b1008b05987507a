package com.solneren.model;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A player's chest shop: a sign and the chest it sells from. The item is kept twice: as the bytes
 * from ItemStack.serializeAsBytes() that storage persists, and as the deserialized stack that trades
 * use. A null cached item means the bytes could not be read, and callers disable the shop.
 */
public class ChestShop {

    private int id;
    private UUID ownerUuid;
    private String ownerName;
    private String world;
    private int signX;
    private int signY;
    private int signZ;
    private int chestX;
    private int chestY;
    private int chestZ;
    private byte[] itemData;
    /** Rebuilt from itemData on load, never persisted itself. */
    private transient ItemStack cachedItem;
    private BigDecimal buyPrice;
    /** Null means the shop does not buy from customers; they can only buy from it. */
    private BigDecimal sellPrice;
    private boolean enabled;
    /** 0 or less means no stock alert. */
    private int stockAlertThreshold;
    /** Epoch milliseconds. */
    private long createdAt;

    public ChestShop() {}

    public int getId() { return id; }
    public UUID getOwnerUuid() { return ownerUuid; }
    public String getOwnerName() { return ownerName; }
    public String getWorld() { return world; }
    public int getSignX() { return signX; }
    public int getSignY() { return signY; }
    public int getSignZ() { return signZ; }
    public int getChestX() { return chestX; }
    public int getChestY() { return chestY; }
    public int getChestZ() { return chestZ; }
    public byte[] getItemData() { return itemData; }
    public ItemStack getCachedItem() { return cachedItem; }
    public BigDecimal getBuyPrice() { return buyPrice; }
    public BigDecimal getSellPrice() { return sellPrice; }
    public boolean isEnabled() { return enabled; }
    public int getStockAlertThreshold() { return stockAlertThreshold; }
    public long getCreatedAt() { return createdAt; }

    /**
     * Prices are rejected below 0.01 when entered, so zero counts as "no price" like null.
     * Callers use the getter unguarded after a true result.
     */
    public boolean hasBuyPrice() { return buyPrice != null && buyPrice.signum() > 0; }
    public boolean hasSellPrice() { return sellPrice != null && sellPrice.signum() > 0; }

    /** For messages and logs, e.g. "world (10, 64, -3)". */
    public String getSignLocationString() {
        return world + " (" + signX + ", " + signY + ", " + signZ + ")";
    }

    public void setId(int id) { this.id = id; }
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public void setWorld(String world) { this.world = world; }
    public void setSignX(int signX) { this.signX = signX; }
    public void setSignY(int signY) { this.signY = signY; }
    public void setSignZ(int signZ) { this.signZ = signZ; }
    public void setChestX(int chestX) { this.chestX = chestX; }
    public void setChestY(int chestY) { this.chestY = chestY; }
    public void setChestZ(int chestZ) { this.chestZ = chestZ; }
    public void setItemData(byte[] itemData) { this.itemData = itemData; }
    public void setCachedItem(ItemStack cachedItem) { this.cachedItem = cachedItem; }
    public void setBuyPrice(BigDecimal buyPrice) { this.buyPrice = buyPrice; }
    public void setSellPrice(BigDecimal sellPrice) { this.sellPrice = sellPrice; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setStockAlertThreshold(int stockAlertThreshold) { this.stockAlertThreshold = stockAlertThreshold; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
