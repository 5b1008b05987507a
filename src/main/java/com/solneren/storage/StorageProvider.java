package com.solneren.storage;

import com.solneren.model.ChestShop;
import com.solneren.model.ChestShopTransaction;
import com.solneren.model.DynamicPriceState;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.ShopTransaction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract storage provider interface.
 */
public interface StorageProvider {

    /**
     * The SQL backends check connectivity here before running their shared setup.
     */
    void initialize() throws Exception;
    /**
     * The MySQL backend closes its pool. The SQLite backend only refuses new connections, so later
     * calls cannot open one there.
     */
    void shutdown();

    // === Categories ===
    int saveCategory(ShopCategory category);
    void updateCategory(ShopCategory category);
    void deleteCategory(int id);
    ShopCategory getCategory(int id);
    List<ShopCategory> getAllCategories();

    // === Shop Items ===
    int saveShopItem(ShopItem item);
    void updateShopItem(ShopItem item);
    void bulkUpdateShopItems(List<ShopItem> items);
    void deleteShopItem(int id);
    ShopItem getShopItem(int id);
    List<ShopItem> getItemsByCategory(int categoryId);
    List<ShopItem> getAllEnabledItems();

    /**
     * Find a soft-deleted item by category and identity key.
     * Returns the item if found and disabled, or null.
     */
    ShopItem findSoftDeletedItem(int categoryId, String itemKey);

    /**
     * Re-enable a soft-deleted item, preserving its stats.
     */
    void restoreSoftDeletedItem(int id);

    /**
     * Permanently delete soft-deleted items, using the given cutoff.
     */
    int purgeOldSoftDeletedItems(long cutoffTime);

    /**
     * Soft-delete (disable) all items in a category, preserving stats.
     */
    int softDeleteItemsByCategory(int categoryId);

    /**
     * Soft-delete (disable) all items belonging to orphaned categories.
     */
    int softDeleteOrphanedItems();

    // === Stock ===
    boolean atomicDeductStock(int itemId, int amount);
    boolean atomicAddStock(int itemId, int amount);
    void updateStock(int itemId, int stock);

    // === Chest Shops ===
    int saveChestShop(ChestShop shop);
    void updateChestShop(ChestShop shop);
    void deleteChestShop(int id);
    ChestShop getChestShopById(int id);
    ChestShop getChestShopBySignLocation(String world, int x, int y, int z);
    ChestShop getChestShopByChestLocation(String world, int x, int y, int z);
    List<ChestShop> getChestShopsByOwner(UUID ownerUUID);
    List<ChestShop> getAllActiveChestShops();
    int countChestShopsByOwner(UUID ownerUUID);

    /**
     * Disables a chest shop instead of deleting it, so its transaction history is preserved.
     */
    void disableChestShop(int id);

    // === Chest Shop Transactions ===
    void saveChestShopTransaction(ChestShopTransaction tx);
    List<ChestShopTransaction> getChestShopTransactionsByShop(int chestShopId, int limit);
    List<ChestShopTransaction> getChestShopTransactionsByPlayer(UUID playerUUID, int limit);

    // === Transactions ===
    void saveTransaction(ShopTransaction transaction);
    List<ShopTransaction> getPlayerTransactions(UUID playerUUID, int limit, int offset);
    List<ShopTransaction> getRecentTransactions(int limit, int offset);
    int purgeOldTransactions(long cutoffTime);

    // === Dynamic Pricing ===
    DynamicPriceState getDynamicPriceState(String itemKey);
    void saveDynamicPriceState(DynamicPriceState state);
    /**
     * Bought and sold counters are keyed by the item key string, not by a shop item id.
     */
    void incrementBought(String itemKey, int amount);
    void incrementSold(String itemKey, int amount);
    Map<String, DynamicPriceState> getAllDynamicPriceStates();
    void decayAllPriceStates(double decayFactor);

    // === Player Data ===
    void savePlayerData(UUID playerUUID, String dataKey, String dataValue);
    String getPlayerData(UUID playerUUID, String dataKey);

    // === Price History ===
    void savePriceHistory(String itemKey, double price);

    // === Price History (Bookkeeping) ===
    /** Returns daily rows {UTC epoch day, average price in hundredths, number of sales}, oldest first */
    List<long[]> getDailyAveragePrices(String itemKey, int days);
    double getAllTimeHigh(String itemKey);
    double getAllTimeLow(String itemKey);
    double getAveragePrice(String itemKey, long startTime);
    /**
     * This takes a retention period in days, unlike the other purge methods, which take a cutoff
     * time.
     */
    void purgeOldPriceHistory(int retentionDays);

    // === Stats (Admin Dashboard) ===
    int countActiveChestShops();
    int countTodayTransactions();
    double sumTodayRevenue();
    Map<String, Integer> getTopSellersToday(int limit);
}
