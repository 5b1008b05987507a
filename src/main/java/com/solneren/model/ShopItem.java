/*
 * Holds one mutable shop entry: the item it shows, its fixed and dynamic prices, optional
 * per-player price expressions, stock settings and placement. Player-aware price lookups try
 * resolveExpr first, which expands an expression through PlaceholderAPI and parses the result as a
 * number. Any null result falls through to the multiplier overloads, which scale the dynamic base
 * when dynamic pricing is on and that base is set, and otherwise return the fixed price. The
 * static block checks once, at class load, whether PlaceholderAPI classes exist. Builder supplies
 * defaults and sets the two expression fields after construction, because the constructor has no
 * parameters for them.
 */
package com.solneren.model;

import com.solneren.util.ItemSerializer;
import com.solneren.util.MoneyUtil;

import java.math.BigDecimal;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public class ShopItem {

    /** True when PlaceholderAPI is on the server; otherwise resolveExpr is a no-op. */
    private static final boolean PAPI_AVAILABLE;

    static {
        // A local is needed because a static final field cannot be assigned in both a try and its
        // catch, so the field is assigned once after the block.
        boolean ok;
        // Looking the class up by name detects the optional plugin without calling into it; if it
        // is absent, ClassNotFoundException is thrown and caught below.
        try { Class.forName("me.clip.placeholderapi.PlaceholderAPI"); ok = true; }
        catch (ClassNotFoundException e) { ok = false; }
        PAPI_AVAILABLE = ok;
    }

    private int id;
    private int categoryId;
    private Material material;
    /**
     * When non-null, getDisplayItem deserializes this and ignores material.
     */
    private String itemData;
    /**
     * May be null, and getEffectiveBuyPrice then returns null; the sell side maps a null sellPrice
     * to zero instead.
     */
    private BigDecimal buyPrice;
    private BigDecimal sellPrice;
    /** Optional buy-price expression (may contain PAPI placeholders). Null = none. */
    private String buyPriceExpr;
    /** Optional sell-price expression (may contain PAPI placeholders). Null = none. */
    private String sellPriceExpr;
    /**
     * INFINITE makes isInStock true whatever currentStock holds.
     */
    private StockMode stockMode;
    private int currentStock;
    private int maxStock;
    private int restockAmount;
    private int restockIntervalSeconds;
    /**
     * Takes effect only for a side whose dynamic base is non-null; otherwise that side uses its
     * fixed price.
     */
    private boolean dynamicPricing;
    private BigDecimal dynamicBuyBase;
    private BigDecimal dynamicSellBase;
    private String permission;
    private int slot;
    private int sortOrder;
    private boolean enabled;

    /**
     * Leaves references null, ints zero and enabled false, unlike Builder, which defaults enabled
     * to true, prices to zero and stock to INFINITE.
     */
    public ShopItem() {}

    /**
     * The expression fields are not parameters here, so they stay null unless their setters run
     * afterwards, as Builder.build does.
     */
    public ShopItem(int id, int categoryId, Material material, String itemData,
                    BigDecimal buyPrice, BigDecimal sellPrice, StockMode stockMode,
                    int currentStock, int maxStock, int restockAmount,
                    int restockIntervalSeconds, boolean dynamicPricing,
                    BigDecimal dynamicBuyBase, BigDecimal dynamicSellBase,
                    String permission, int slot, int sortOrder, boolean enabled) {
        this.id = id;
        this.categoryId = categoryId;
        this.material = material;
        this.itemData = itemData;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.stockMode = stockMode;
        this.currentStock = currentStock;
        this.maxStock = maxStock;
        this.restockAmount = restockAmount;
        this.restockIntervalSeconds = restockIntervalSeconds;
        this.dynamicPricing = dynamicPricing;
        this.dynamicBuyBase = dynamicBuyBase;
        this.dynamicSellBase = dynamicSellBase;
        this.permission = permission;
        this.slot = slot;
        this.sortOrder = sortOrder;
        this.enabled = enabled;
    }

    public int getId() { return id; }
    public int getCategoryId() { return categoryId; }
    public Material getMaterial() { return material; }
    public String getItemData() { return itemData; }
    public BigDecimal getBuyPrice() { return buyPrice; }
    public BigDecimal getSellPrice() { return sellPrice; }
    public String getBuyPriceExpr() { return buyPriceExpr; }
    public String getSellPriceExpr() { return sellPriceExpr; }
    /**
     * Blank counts as no expression, the same test resolveExpr uses before trying PlaceholderAPI.
     */
    public boolean hasBuyPriceExpr() { return buyPriceExpr != null && !buyPriceExpr.isBlank(); }
    public boolean hasSellPriceExpr() { return sellPriceExpr != null && !sellPriceExpr.isBlank(); }
    public StockMode getStockMode() { return stockMode; }
    public int getCurrentStock() { return currentStock; }
    public int getMaxStock() { return maxStock; }
    public int getRestockAmount() { return restockAmount; }
    public int getRestockIntervalSeconds() { return restockIntervalSeconds; }
    public boolean isDynamicPricing() { return dynamicPricing; }
    public BigDecimal getDynamicBuyBase() { return dynamicBuyBase; }
    public BigDecimal getDynamicSellBase() { return dynamicSellBase; }
    public String getPermission() { return permission; }
    public int getSlot() { return slot; }
    public int getSortOrder() { return sortOrder; }
    public boolean isEnabled() { return enabled; }

    public void setId(int id) { this.id = id; }
    public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
    public void setMaterial(Material material) { this.material = material; }
    public void setItemData(String itemData) { this.itemData = itemData; }
    public void setBuyPrice(BigDecimal buyPrice) { this.buyPrice = buyPrice; }
    public void setSellPrice(BigDecimal sellPrice) { this.sellPrice = sellPrice; }
    public void setBuyPriceExpr(String buyPriceExpr) { this.buyPriceExpr = buyPriceExpr; }
    public void setSellPriceExpr(String sellPriceExpr) { this.sellPriceExpr = sellPriceExpr; }
    public void setStockMode(StockMode stockMode) { this.stockMode = stockMode; }
    public void setCurrentStock(int currentStock) { this.currentStock = currentStock; }
    public void setMaxStock(int maxStock) { this.maxStock = maxStock; }
    public void setRestockAmount(int restockAmount) { this.restockAmount = restockAmount; }
    public void setRestockIntervalSeconds(int restockIntervalSeconds) { this.restockIntervalSeconds = restockIntervalSeconds; }
    public void setDynamicPricing(boolean dynamicPricing) { this.dynamicPricing = dynamicPricing; }
    public void setDynamicBuyBase(BigDecimal dynamicBuyBase) { this.dynamicBuyBase = dynamicBuyBase; }
    public void setDynamicSellBase(BigDecimal dynamicSellBase) { this.dynamicSellBase = dynamicSellBase; }
    public void setPermission(String permission) { this.permission = permission; }
    public void setSlot(int slot) { this.slot = slot; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public BigDecimal getEffectiveBuyPrice(double multiplier) {
        // Example: base 10.00 with multiplier 1.5 gives 15.000, which is then passed through
        // MoneyUtil.round.
        if (dynamicPricing && dynamicBuyBase != null) {
            // Guard against NaN/Infinity multipliers
            if (Double.isNaN(multiplier) || Double.isInfinite(multiplier)) multiplier = 1.0;
            // BigDecimal.valueOf throws NumberFormatException for NaN or infinite doubles, which
            // is why the guard above swaps in 1.0, leaving the base unchanged.
            return MoneyUtil.round(dynamicBuyBase.multiply(BigDecimal.valueOf(multiplier)));
        }
        return buyPrice;
    }

    /** PAPI-aware buy price. Falls back to the multiplier-based price on failure. */
    public BigDecimal getEffectiveBuyPrice(OfflinePlayer player, double multiplier) {
        // A successfully resolved expression overrides both dynamic and fixed pricing, so the
        // multiplier is then ignored.
        BigDecimal resolved = resolveExpr(buyPriceExpr, player);
        if (resolved != null) return resolved;
        return getEffectiveBuyPrice(multiplier);
    }

    public BigDecimal getEffectiveSellPrice(double multiplier) {
        if (dynamicPricing && dynamicSellBase != null) {
            // Resets a NaN or infinite multiplier to 1.0 so BigDecimal.valueOf does not throw.
            if (Double.isNaN(multiplier) || Double.isInfinite(multiplier)) multiplier = 1.0;
            return MoneyUtil.round(dynamicSellBase.multiply(BigDecimal.valueOf(multiplier)));
        }
        // A null fixed sell price becomes zero here, so this overload never returns null.
        return sellPrice != null ? sellPrice : BigDecimal.ZERO;
    }

    /** PAPI-aware sell price. Falls back to the multiplier-based price on failure. */
    public BigDecimal getEffectiveSellPrice(OfflinePlayer player, double multiplier) {
        BigDecimal resolved = resolveExpr(sellPriceExpr, player);
        if (resolved != null) return resolved;
        return getEffectiveSellPrice(multiplier);
    }

    /**
     * Resolves a price expression for {@code player} via PlaceholderAPI. Returns
     * {@code null} (caller falls back) when the expression is blank, PAPI is absent or
     * disabled, there is no player, or the result does not parse as a number.
     */
    private static BigDecimal resolveExpr(String expr, OfflinePlayer player) {
        // The cheap checks run first, so PlaceholderAPI is only called when its classes are
        // present, a player is given and the expression is non-blank.
        if (expr == null || expr.isBlank() || !PAPI_AVAILABLE || player == null) return null;
        // The classes can be on the classpath while the plugin itself is disabled, and expansion
        // is skipped in that case.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return null;
        try {
            String out = PlaceholderAPI.setPlaceholders(player, expr);
            if (out == null || out.isBlank()) return null;
            // Example: " $1,234.50 " becomes "1234.50". Only dollar signs, commas and spaces are
            // removed, so any other leftover text makes the BigDecimal constructor throw and the
            // caller falls back.
            out = out.trim().replace("$", "").replace(",", "").replace(" ", "");
            return MoneyUtil.round(new BigDecimal(out));
        } catch (NumberFormatException | LinkageError e) {
            return null;
        }
    }

    public boolean isInStock() {
        // A FINITE item with zero or negative currentStock counts as out of stock.
        return stockMode == StockMode.INFINITE || currentStock > 0;
    }

    public ItemStack getDisplayItem() {
        // Serialized item data takes precedence; otherwise a plain stack of the material is built.
        if (itemData != null) {
            return ItemSerializer.deserialize(itemData);
        }
        return new ItemStack(material);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects fields with fluent setters, each returning this so calls can be chained, and build
     * creates a new ShopItem each time it is called.
     */
    public static class Builder {
        private int id;
        private int categoryId;
        private Material material;
        private String itemData;
        private BigDecimal buyPrice = BigDecimal.ZERO;
        private BigDecimal sellPrice = BigDecimal.ZERO;
        private String buyPriceExpr;
        private String sellPriceExpr;
        private StockMode stockMode = StockMode.INFINITE;
        private int currentStock;
        private int maxStock;
        private int restockAmount;
        private int restockIntervalSeconds;
        private boolean dynamicPricing;
        private BigDecimal dynamicBuyBase;
        private BigDecimal dynamicSellBase;
        private String permission;
        private int slot;
        private int sortOrder;
        /**
         * Defaults to true, unlike the no-arg ShopItem constructor, which leaves enabled false.
         */
        private boolean enabled = true;

        public Builder id(int id) { this.id = id; return this; }
        public Builder categoryId(int categoryId) { this.categoryId = categoryId; return this; }
        public Builder material(Material material) { this.material = material; return this; }
        public Builder itemData(String itemData) { this.itemData = itemData; return this; }
        public Builder buyPrice(BigDecimal buyPrice) { this.buyPrice = buyPrice; return this; }
        public Builder sellPrice(BigDecimal sellPrice) { this.sellPrice = sellPrice; return this; }
        public Builder buyPriceExpr(String buyPriceExpr) { this.buyPriceExpr = buyPriceExpr; return this; }
        public Builder sellPriceExpr(String sellPriceExpr) { this.sellPriceExpr = sellPriceExpr; return this; }
        public Builder stockMode(StockMode stockMode) { this.stockMode = stockMode; return this; }
        public Builder currentStock(int currentStock) { this.currentStock = currentStock; return this; }
        public Builder maxStock(int maxStock) { this.maxStock = maxStock; return this; }
        public Builder restockAmount(int restockAmount) { this.restockAmount = restockAmount; return this; }
        public Builder restockIntervalSeconds(int restockIntervalSeconds) { this.restockIntervalSeconds = restockIntervalSeconds; return this; }
        public Builder dynamicPricing(boolean dynamicPricing) { this.dynamicPricing = dynamicPricing; return this; }
        public Builder dynamicBuyBase(BigDecimal dynamicBuyBase) { this.dynamicBuyBase = dynamicBuyBase; return this; }
        public Builder dynamicSellBase(BigDecimal dynamicSellBase) { this.dynamicSellBase = dynamicSellBase; return this; }
        public Builder permission(String permission) { this.permission = permission; return this; }
        public Builder slot(int slot) { this.slot = slot; return this; }
        public Builder sortOrder(int sortOrder) { this.sortOrder = sortOrder; return this; }
        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }

        public ShopItem build() {
            ShopItem item = new ShopItem(id, categoryId, material, itemData, buyPrice, sellPrice,
                    stockMode, currentStock, maxStock, restockAmount, restockIntervalSeconds,
                    dynamicPricing, dynamicBuyBase, dynamicSellBase, permission, slot, sortOrder, enabled);
            // The expressions are applied through setters because the all-fields constructor does
            // not accept them.
            item.setBuyPriceExpr(buyPriceExpr);
            item.setSellPriceExpr(sellPriceExpr);
            return item;
        }
    }
}
