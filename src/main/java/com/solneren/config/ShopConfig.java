/*
 * Reads the plugin's config.yml settings through typed getters, each falling back to a built-in
 * default when its key is missing and many clamping the value into a range. The FileConfiguration
 * reference is taken at construction and replaced on reload, and every getter reads that current
 * reference, so nothing is cached except the storage-type override. Some upper bounds are computed
 * from their paired lower-bound getters (max price, max stock, max multipliers), so a
 * misconfigured maximum is raised to the minimum rather than falling below it.
 */
package com.solneren.config;

import java.math.BigDecimal;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wrapper around Bukkit's FileConfiguration providing typed, validated accessors
 * for config.yml settings.
 */
public class ShopConfig {

    /**
     * Kept so reload() can ask the plugin to re-read its file and hand back the new configuration.
     */
    private final JavaPlugin plugin;
    /**
     * Not final because reload() swaps it, and getters called after a reload see the new values.
     */
    private FileConfiguration config;

    /**
     * Uses whatever configuration the plugin currently holds; no validation happens here, only
     * lazily in each getter.
     */
    public ShopConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /**
     * Reload the configuration from disk.
     */
    public void reload() {
        // reloadConfig() builds a fresh configuration object on the plugin, so the field must be
        // fetched again below or every getter would keep reading the old values.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    // ── Storage Settings ──────────────────────────────────────────────────

    private String storageTypeOverride = null;

    /**
     * A non-null override wins over config.yml and survives reload(), since reload() never clears
     * it.
     */
    public String getStorageType() {
        return storageTypeOverride != null ? storageTypeOverride : config.getString("storage.type", "sqlite");
    }

    /**
     * Override the storage type returned by getStorageType(), ignoring the configured value.
     */
    public void forceStorageType(String type) {
        // Passing null makes getStorageType() read the configured value again.
        this.storageTypeOverride = type;
    }

    public String getTablePrefix() {
        return config.getString("storage.table-prefix", "es_");
    }

    public String getMySQLHost() {
        return config.getString("storage.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("storage.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("storage.mysql.database", "solneren");
    }

    public String getMySQLUsername() {
        return config.getString("storage.mysql.username", "root");
    }

    /**
     * An absent key yields an empty string rather than null.
     */
    public String getMySQLPassword() {
        return config.getString("storage.mysql.password", "");
    }

    // ── Connection Pool Settings ──────────────────────────────────────────

    public int getPoolMaxSize() {
        // The pool getters return config values or defaults as they are, without any range checks.
        return config.getInt("storage.mysql.pool.maximum-pool-size", 10);
    }

    public int getPoolMinIdle() {
        return config.getInt("storage.mysql.pool.minimum-idle", 2);
    }

    public long getPoolConnectionTimeout() {
        return config.getLong("storage.mysql.pool.connection-timeout", 30000L);
    }

    public long getPoolMaxLifetime() {
        return config.getLong("storage.mysql.pool.max-lifetime", 1800000L);
    }

    public long getPoolIdleTimeout() {
        return config.getLong("storage.mysql.pool.idle-timeout", 600000L);
    }

    // ── Economy Settings ──────────────────────────────────────────────────

    public String getEconomyProvider() {
        return config.getString("economy.provider", "vault");
    }

    public String getCurrencyFormat() {
        // The placeholder inside the default string is returned literally; nothing here
        // substitutes an amount into it.
        return config.getString("economy.currency-format", "${amount}");
    }

    // ── Module Toggles ────────────────────────────────────────────────────

    public boolean isModuleEnabled(String name) {
        // The name is appended to "modules.", so "auction" reads modules.auction; any module not
        // listed counts as enabled.
        return config.getBoolean("modules." + name, true);
    }

    // ── Shop Settings ─────────────────────────────────────────────────────

    /**
     * Get the sales tax percentage (0.0 to 100.0).
     */
    public double getSalesTax() {
        // Clamped on each read, e.g. 150 becomes 100.0 and -5 becomes 0.0.
        return Math.max(0.0, Math.min(100.0, config.getDouble("shop.sales-tax", 0.0)));
    }

    public double getSellPriceMultiplier() {
        // Clamped to 0.01..1.0, e.g. 0 becomes 0.01 and 1.5 becomes 1.0.
        return Math.max(0.01, Math.min(1.0, config.getDouble("shop.sell-price-multiplier", 0.5)));
    }

    public BigDecimal getMinPrice() {
        // Floored at 0.01; BigDecimal.valueOf uses the double's shortest string form, so 0.01
        // becomes exactly 0.01 rather than a long binary expansion.
        return BigDecimal.valueOf(Math.max(0.01, config.getDouble("shop.min-price", 0.01)));
    }

    public BigDecimal getMaxPrice() {
        // Bounded below by getMinPrice(), e.g. min-price 50 with max-price 20 returns 50.
        return BigDecimal.valueOf(Math.max(getMinPrice().doubleValue(), config.getDouble("shop.max-price", 10000000)));
    }

    public List<String> getBlacklistedMaterials() {
        // Bukkit returns an empty list when the key is absent, so callers need no null check.
        return config.getStringList("shop.blacklisted-materials");
    }

    public boolean isBlacklisted(Material material) {
        // Compares exact enum names, so entries must be upper-case such as DIAMOND; "diamond"
        // would not match, and the list is re-read on every call.
        return getBlacklistedMaterials().contains(material.name());
    }

    public boolean isSeedDefaultShop() {
        return config.getBoolean("shop.seed-default-shop", true);
    }

    // ── Dynamic Pricing ───────────────────────────────────────────────────

    /**
     * Get the dynamic pricing model name (default "stock-based").
     */
    public String getDynamicModel() {
        return config.getString("dynamic-pricing.model", "stock-based");
    }

    /**
     * Check if the stock-based dynamic model is active.
     */
    public boolean isStockBasedPricing() {
        // Case-insensitive; with the key absent the default makes this true, and any other model
        // string makes it false.
        return "stock-based".equalsIgnoreCase(getDynamicModel());
    }

    /**
     * Default medianStock when a new dynamic item is registered.
     */
    public int getDefaultMedianStock() {
        // Floored at 1, so zero or negative config values become 1.
        return Math.max(1, config.getInt("dynamic-pricing.default-median-stock", 500));
    }

    /**
     * Default minimum stock floor for new dynamic items.
     */
    public int getDefaultMinStock() {
        return Math.max(1, config.getInt("dynamic-pricing.default-min-stock", 10));
    }

    /**
     * Default maximum stock for new dynamic items.
     */
    public int getDefaultMaxStock() {
        // Always at least one above the default min stock, e.g. min-stock 10 with max-stock 5
        // returns 11.
        return Math.max(getDefaultMinStock() + 1, config.getInt("dynamic-pricing.default-max-stock", 5000));
    }

    /**
     * The buy-sell spread multiplier, clamped to 0.01..1.0.
     */
    public double getBuySellSpread() {
        return Math.max(0.01, Math.min(1.0, config.getDouble("dynamic-pricing.buy-sell-spread", 0.85)));
    }

    /**
     * Minimum price multiplier for finite items.
     */
    public double getFiniteMinMultiplier() {
        // Only a lower bound of 0.01; there is no upper limit.
        return Math.max(0.01, config.getDouble("dynamic-pricing.finite-min-multiplier", 0.5));
    }

    /**
     * Maximum price multiplier for finite items, never below the minimum multiplier.
     */
    public double getFiniteMaxMultiplier() {
        // Raised to the min multiplier if configured lower, e.g. min 0.5 and max 0.2 returns 0.5.
        return Math.max(getFiniteMinMultiplier(), config.getDouble("dynamic-pricing.finite-max-multiplier", 3.0));
    }

    /**
     * Whether to protect the last item in a restricted stock shop.
     */
    public boolean isProtectLastItem() {
        return config.getBoolean("dynamic-pricing.protect-last-item", true);
    }

    /**
     * Interval in seconds between restock checks (at least 10).
     */
    public int getRestockCheckIntervalSeconds() {
        // Read from the stock section, not dynamic-pricing, despite being grouped here.
        return Math.max(10, config.getInt("stock.restock-check-interval-seconds", 60));
    }

    /**
     * Rebalance interval in minutes.
     */
    public int getRebalanceIntervalMinutes() {
        return Math.max(1, config.getInt("dynamic-pricing.rebalance-interval-minutes", 30));
    }

    /**
     * Rebalance rate, clamped to 0.001..1.0.
     */
    public double getRebalanceRate() {
        return Math.max(0.001, Math.min(1.0, config.getDouble("dynamic-pricing.rebalance-rate", 0.05)));
    }

    /**
     * Dynamic pricing sensitivity. Default = 0.3
     */
    public double getDynamicSensitivity() {
        // Floored at 0.01 with no upper limit.
        return Math.max(0.01, config.getDouble("dynamic-pricing.sensitivity", 0.3));
    }

    /**
     * Decay window in hours.
     */
    public int getDynamicDecayWindowHours() {
        return Math.max(1, config.getInt("dynamic-pricing.decay-window-hours", 24));
    }

    /**
     * Global min multiplier for dynamic pricing.
     * Default 0.5
     */
    public double getDynamicMinMultiplier() {
        return Math.max(0.01, config.getDouble("dynamic-pricing.min-multiplier", 0.5));
    }

    /**
     * Global max multiplier for dynamic pricing, never below the min multiplier.
     * Default 2.0
     */
    public double getDynamicMaxMultiplier() {
        // Raised to getDynamicMinMultiplier() when configured lower, e.g. min 0.8 and max 0.6
        // returns 0.8.
        return Math.max(getDynamicMinMultiplier(), config.getDouble("dynamic-pricing.max-multiplier", 2.0));
    }

    /**
     * Update interval in minutes.
     */
    public int getDynamicUpdateIntervalMinutes() {
        return Math.max(1, config.getInt("dynamic-pricing.update-interval-minutes", 5));
    }

    // ── ChestShop Settings ────────────────────────────────────────────────

    public boolean isChestShopEnabled() {
        return config.getBoolean("chest-shops.enabled", true);
    }

    public double getChestShopCreationCost() {
        // Returned unclamped, so a negative config value passes through unchanged.
        return config.getDouble("chest-shops.creation-cost", 100.0);
    }

    public int getChestShopMaxPerPlayer() {
        return config.getInt("chest-shops.max-shops-per-player", 10);
    }

    public double getChestShopTaxPercent() {
        // Unlike getSalesTax(), this percentage is not clamped to 0..100.
        return config.getDouble("chest-shops.transaction-tax-percent", 5.0);
    }

    public BigDecimal getChestShopMinPrice() {
        // Floored at 0.01 like the main shop minimum.
        return BigDecimal.valueOf(Math.max(0.01, config.getDouble("chest-shops.min-price", 0.01)));
    }

    public BigDecimal getChestShopMaxPrice() {
        // Bounded below by getChestShopMinPrice(), e.g. min 5 and max 1 returns 5.
        return BigDecimal.valueOf(Math.max(getChestShopMinPrice().doubleValue(), config.getDouble("chest-shops.max-price", 1000000)));
    }

    public boolean isChestShopAllowFreeItems() {
        return config.getBoolean("chest-shops.allow-free-items", false);
    }

    public int getChestShopStockAlertDefault() {
        return config.getInt("chest-shops.stock-alert-default-threshold", 5);
    }

    public boolean isChestShopAllowDoubleChests() {
        return config.getBoolean("chest-shops.allow-double-chests", true);
    }

    public boolean isChestShopDisplayEnabled() {
        return config.getBoolean("chest-shops.display-entity.enabled", true);
    }

    public int getChestShopDisplayRotationSpeed() {
        // Value is in ticks and unclamped; zero or negative values pass through.
        return config.getInt("chest-shops.display-entity.rotation-speed-ticks", 40);
    }

    public double getChestShopDisplayHeightOffset() {
        return config.getDouble("chest-shops.display-entity.height-offset", 1.2);
    }

    // ── Stock Settings ────────────────────────────────────────────────────

    public String getDefaultStockMode() {
        // Returned as written; the mode name is not checked against any known set here.
        return config.getString("stock.default-mode", "infinite");
    }

    public int getDefaultRestockAmount() {
        return config.getInt("stock.default-restock-amount", 64);
    }

    public int getDefaultRestockInterval() {
        return config.getInt("stock.default-restock-interval", 3600);
    }

    public int getDefaultItemMaxStock() {
        return config.getInt("stock.default-max-stock", 640);
    }

    // ── Auction House Settings ────────────────────────────────────────────

    public boolean isAuctionHouseEnabled() {
        return config.getBoolean("auctionhouse.enabled", true);
    }

    public boolean isSharedHistory() {
        return config.getBoolean("auctionhouse.shared-history", true);
    }

    // ── Security Settings ─────────────────────────────────────────────────

    public boolean isBlockCreative() {
        return config.getBoolean("security.block-creative", true);
    }

    public long getClickCooldownMs() {
        // Both cooldown getters return raw longs with no lower bound, so 0 disables nothing here.
        return config.getLong("security.click-cooldown-ms", 200);
    }

    public long getCommandCooldownMs() {
        return config.getLong("security.command-cooldown-ms", 500);
    }

    public int getMaxLockHoldTime() {
        return config.getInt("security.max-lock-hold-time", 10);
    }

    // ── Hook Settings ─────────────────────────────────────────────────────

    public boolean isHookEnabled(String name) {
        // Hooks not listed under "hooks." count as enabled.
        return config.getBoolean("hooks." + name, true);
    }

    // ── GUI Filler Settings ───────────────────────────────────────────────

    /**
     * Default material string for GUI filler glass panes.
     */
    public String getDefaultFillerMaterial() {
        return config.getString("gui.default-filler.material", "BLACK_STAINED_GLASS_PANE");
    }

    /**
     * Build a default GUI filler ItemStack based on config.
     */
    public ItemStack getDefaultFillerItem() {
        Material mat;
        try {
            // Upper-casing lets "black_stained_glass_pane" match; a name with no matching constant
            // makes valueOf throw, and the catch falls back to black glass.
            mat = Material.valueOf(getDefaultFillerMaterial().toUpperCase());
        } catch (IllegalArgumentException e) {
            mat = Material.BLACK_STAINED_GLASS_PANE;
        }
        ItemStack filler = new ItemStack(mat);
        // An empty display name replaces the material's default name, so hovering the pane shows
        // no name.
        filler.editMeta(meta -> meta.displayName(Component.empty()));
        return filler;
    }

    // ── Dashboard Sounds ──────────────────────────────────────────────────

    public boolean isDashboardSoundsEnabled() {
        return config.getBoolean("dashboard-sounds.enabled", true);
    }

    public String getDashboardSound(String key) {
        // An unlisted key yields an empty string, which callers must treat as no sound.
        return config.getString("dashboard-sounds." + key, "");
    }

    public float getDashboardSoundVolume() {
        // Clamped to 0.0..1.0 before narrowing to float.
        return (float) Math.max(0.0, Math.min(1.0, config.getDouble("dashboard-sounds.volume", 0.5)));
    }

    public float getDashboardSoundPitch() {
        // Clamped to 0.5..2.0, e.g. 3.0 becomes 2.0 and 0.1 becomes 0.5.
        return (float) Math.max(0.5, Math.min(2.0, config.getDouble("dashboard-sounds.pitch", 1.0)));
    }

    // ── Price History ─────────────────────────────────────────────────────

    public int getPriceHistoryDays() {
        // Both history day counts are returned unclamped.
        return config.getInt("price-history.days", 7);
    }

    public int getPriceHistoryAutoPurgeDays() {
        return config.getInt("price-history.auto-purge-days", 90);
    }

    // ── Webhook Settings ──────────────────────────────────────────────────

    public boolean isDiscordWebhookEnabled() {
        return config.getBoolean("webhooks.discord.enabled", false);
    }

    public String getDiscordWebhookUrl() {
        return config.getString("webhooks.discord.url", "");
    }

    public boolean isRepeatedTransactionAlertEnabled() {
        return config.getBoolean("webhooks.repeated-transactions.enabled", false);
    }

    public int getRepeatedTransactionThreshold() {
        // At least 2, so a configured 1 or 0 becomes 2.
        return Math.max(2, config.getInt("webhooks.repeated-transactions.threshold", 10));
    }

    public int getRepeatedTransactionWindowSeconds() {
        // At least 10 seconds, e.g. 5 becomes 10.
        return Math.max(10, config.getInt("webhooks.repeated-transactions.time-window-seconds", 300));
    }

    // ── Debug ─────────────────────────────────────────────────────────────

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    // ── Language ──────────────────────────────────────────────────────────

    public String getLanguage() {
        return config.getString("language", "en_US");
    }
}
