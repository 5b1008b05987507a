/*
 * Defines the storage contract as one JUnit suite that each backend subclass runs through open().
 * Before each test a fresh, initialized backend is opened; after each test it is shut down, so
 * tests share no rows. Tests save model objects, reload them and compare them through getter
 * lists. A raw insert over the storage's own connection supplies price rows with chosen
 * timestamps.
 */
package com.solneren.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.model.ChestShop;
import com.solneren.model.ChestShopTransaction;
import com.solneren.model.DynamicPriceState;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.ShopTransaction;
import com.solneren.model.StockMode;
import com.solneren.model.TransactionType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The storage rules every backend must keep, run once per backend by its subclass. No server is
 * needed: the storage only reads and writes rows.
 */
abstract class AbstractSQLStorageTest {

    /**
     * Milliseconds per day; dividing epoch milliseconds by it gives the UTC day number the daily
     * price rows use.
     */
    private static final long DAY_MS = 86_400_000L;
    protected static final Logger LOGGER = Logger.getLogger("SolneRen-storage-test");

    /**
     * A new backend for each test, set by openStorage and shut down by closeStorage.
     */
    protected AbstractSQLStorage storage;

    /** A new backend over tables nobody else uses, already initialized. */
    protected abstract AbstractSQLStorage open() throws Exception;

    @BeforeEach
    void openStorage() throws Exception {
        storage = open();
    }

    @AfterEach
    void closeStorage() {
        storage.shutdown();
    }

    @Test
    void savesAndLoadsCategoriesAndItems() throws Exception {
        ShopCategory category = ShopCategory.builder().name("ores").displayName("<gold>Ores")
                .icon(Material.DIAMOND).sortOrder(2).build();
        category.setPermission("shop.ores");
        category.setSlot(13);
        // saveCategory returns the generated id without setting it on the object, so the id is
        // copied back before the fields are compared.
        int categoryId = storage.saveCategory(category);
        category.setId(categoryId);
        assertEquals(categoryFields(category), categoryFields(storage.getCategory(categoryId)));

        ShopItem item = ShopItem.builder().categoryId(categoryId).material(Material.DIAMOND).itemData("data")
                .buyPrice(new BigDecimal("12.345")).sellPrice(new BigDecimal("0.1")).buyPriceExpr("%x_y%")
                .stockMode(StockMode.FINITE).currentStock(7).maxStock(64).restockAmount(8)
                .restockIntervalSeconds(600).dynamicPricing(true).dynamicBuyBase(new BigDecimal("99.99"))
                .permission("shop.diamond").slot(4).sortOrder(3).build();
        int itemId = storage.saveShopItem(item);
        item.setId(itemId);
        // Prices are kept to the cent, rounded half up.
        item.setBuyPrice(new BigDecimal("12.35"));
        // BigDecimal.equals also compares scale, so the expected sell price must be 0.10 rather
        // than 0.1.
        item.setSellPrice(new BigDecimal("0.10"));
        assertEquals(itemFields(item), itemFields(storage.getShopItem(itemId)));

        category.setDisplayName("Gems");
        category.setEnabled(false);
        storage.updateCategory(category);
        item.setSellPriceExpr("%a_b%");
        // A null buy price must survive the update as null, not as zero.
        item.setBuyPrice(null);
        storage.updateShopItem(item);
        // A second initialize, as every restart runs, leaves tables, indexes and rows as they are.
        storage.initialize();
        // get(0) is enough because this fresh backend holds just this one category and one item.
        assertEquals(categoryFields(category), categoryFields(storage.getAllCategories().get(0)));
        assertEquals(itemFields(item), itemFields(storage.getItemsByCategory(categoryId).get(0)));
    }

    @Test
    void savesAndLoadsChestShopsAndTransactions() {
        UUID owner = UUID.randomUUID();
        // The chest is at (10, 64, 10) and the sign at (10, 64, 11); the lookups below use both.
        ChestShop shop = chestShop(owner, 10);
        int shopId = storage.saveChestShop(shop);
        ChestShop loaded = storage.getChestShopBySignLocation("world", 10, 64, 11);
        // The buy price of 12.5 comes back at scale two as 12.50. The alert threshold was never
        // set and reads 0. The creation time of 1234 is kept as given.
        assertEquals(List.of(shopId, owner, "Alice", new BigDecimal("12.50"), 0, 1234L),
                List.of(loaded.getId(), loaded.getOwnerUuid(), loaded.getOwnerName(), loaded.getBuyPrice(),
                        loaded.getStockAlertThreshold(), loaded.getCreatedAt()));
        // The item comes back from its bytes; a missing sell price stays missing.
        assertEquals(shop.getCachedItem(), loaded.getCachedItem());
        assertNull(loaded.getSellPrice());
        // The same shop is found by its chest coordinates.
        assertEquals(shopId, storage.getChestShopByChestLocation("world", 10, 64, 10).getId());
        assertEquals(1, storage.countChestShopsByOwner(owner));

        loaded.setSellPrice(new BigDecimal("8"));
        storage.updateChestShop(loaded);
        // A sell price of 8 is stored and reloaded at cent scale as 8.00.
        assertEquals(new BigDecimal("8.00"), storage.getChestShopById(shopId).getSellPrice());
        storage.disableChestShop(shopId);
        // A disabled shop drops out of the owner count and the active list, yet stays findable by
        // its sign.
        assertEquals(0, storage.countChestShopsByOwner(owner));
        assertTrue(storage.getAllActiveChestShops().isEmpty());
        assertFalse(storage.getChestShopBySignLocation("world", 10, 64, 11).isEnabled());

        UUID customer = UUID.randomUUID();
        // Saves two purchases with quantities 1 and 2 at timestamps 1000 and 2000, with totals
        // 12.50 and 25.00.
        for (int quantity = 1; quantity <= 2; quantity++) {
            ChestShopTransaction tx = new ChestShopTransaction();
            tx.setShopId(shopId);
            tx.setCustomerUuid(customer);
            tx.setQuantity(quantity);
            tx.setUnitPrice(new BigDecimal("12.50"));
            tx.setTotalPrice(new BigDecimal("12.50").multiply(BigDecimal.valueOf(quantity)));
            tx.setTax(new BigDecimal("0.63"));
            tx.setType(TransactionType.BUY);
            tx.setTimestamp(1000L * quantity);
            storage.saveChestShopTransaction(tx);
        }
        // Newest first.
        ChestShopTransaction newest = storage.getChestShopTransactionsByShop(shopId, 10).get(0);
        // The newest row is quantity 2 at timestamp 2000: 12.50 × 2 = 25.00.
        assertEquals(List.of(2, new BigDecimal("25.00"), new BigDecimal("0.63"), TransactionType.BUY),
                List.of(newest.getQuantity(), newest.getTotalPrice(), newest.getTax(), newest.getType()));
        // The limit of 1 returns one row though the customer has two.
        assertEquals(1, storage.getChestShopTransactionsByPlayer(customer, 1).size());

        // The total of 225 reloads as 225.00, at cent scale like the other prices.
        storage.saveTransaction(new ShopTransaction.Builder().type(TransactionType.SELL).playerUuid(customer)
                .playerName("Bob").material("DIAMOND").quantity(3).unitPrice(new BigDecimal("75"))
                .totalPrice(new BigDecimal("225")).tax(BigDecimal.ZERO).timestamp(5000).build());
        ShopTransaction sale = storage.getPlayerTransactions(customer, 10, 0).get(0);
        assertEquals(List.of(TransactionType.SELL, "DIAMOND", 3, new BigDecimal("225.00"), 5000L),
                List.of(sale.getType(), sale.getMaterial(), sale.getQuantity(), sale.getTotalPrice(), sale.getTimestamp()));

        storage.saveDynamicPriceState(new DynamicPriceState("DIAMOND", 4, 2, 1.25, 77L, 300, 500));
        // The increment adds to the saved total: 4 + 3 = 7 bought, while the sold count,
        // multiplier and stock stay as saved.
        storage.incrementBought("DIAMOND", 3);
        // EMERALD has no state row yet; the increment still leaves a total sold of 5, as asserted
        // below.
        storage.incrementSold("EMERALD", 5);
        DynamicPriceState state = storage.getDynamicPriceState("DIAMOND");
        assertEquals(List.of(7, 2, 1.25, 300), List.of(state.getTotalBought(), state.getTotalSold(),
                state.getCurrentMultiplier(), state.getCurrentStock()));
        assertEquals(5, storage.getAllDynamicPriceStates().get("EMERALD").getTotalSold());
    }

    @Test
    void softDeletedItemsCanBeRestoredWithTheirStats() {
        int categoryId = storage.saveCategory(category("ores"));
        int diamond = storage.saveShopItem(item(categoryId, Material.DIAMOND, 7, 64));
        // The delete is soft: the row stays, disabled, and findSoftDeletedItem finds it by
        // category and material name.
        storage.deleteShopItem(diamond);
        assertTrue(storage.getAllEnabledItems().isEmpty());
        ShopItem deleted = storage.findSoftDeletedItem(categoryId, "DIAMOND");
        assertEquals(diamond, deleted.getId());
        assertFalse(deleted.isEnabled());

        // The restore enables the same row, so its stock of 7 comes back unchanged.
        storage.restoreSoftDeletedItem(diamond);
        assertNull(storage.findSoftDeletedItem(categoryId, "DIAMOND"));
        ShopItem restored = storage.getShopItem(diamond);
        assertTrue(restored.isEnabled());
        assertEquals(7, restored.getCurrentStock());

        // The category now holds diamond and emerald enabled and gold disabled, so only the first
        // two are soft-deleted.
        storage.saveShopItem(item(categoryId, Material.EMERALD, 0, 0));
        ShopItem switchedOff = item(categoryId, Material.GOLD_INGOT, 0, 0);
        switchedOff.setEnabled(false);
        storage.saveShopItem(switchedOff);
        // Only enabled items count; a second pass finds none.
        assertEquals(2, storage.softDeleteItemsByCategory(categoryId));
        assertEquals(0, storage.softDeleteItemsByCategory(categoryId));
        // The purge takes deleted items older than the cutoff, never items merely switched off.
        assertEquals(0, storage.purgeOldSoftDeletedItems(System.currentTimeMillis() - 60_000));
        // The earlier cutoff lies before both deletions and removes nothing. The later one covers
        // diamond and emerald, and gold, which is only switched off, is the one row left.
        assertEquals(2, storage.purgeOldSoftDeletedItems(System.currentTimeMillis() + 60_000));
        assertEquals(1, storage.getItemsByCategory(categoryId).size());
    }

    @Test
    void orphanCleanupDisablesOnlyItemsOfMissingCategories() {
        int kept = storage.saveCategory(category("kept"));
        int gone = storage.saveCategory(category("gone"));
        storage.saveShopItem(item(kept, Material.DIAMOND, 0, 0));
        int orphan = storage.saveShopItem(item(gone, Material.EMERALD, 0, 0));
        storage.deleteCategory(gone);

        // Only the emerald row belongs to the deleted category, so one item is disabled.
        assertEquals(1, storage.softDeleteOrphanedItems());
        // Counts only what it newly disables, so the next start reports nothing.
        assertEquals(0, storage.softDeleteOrphanedItems());
        assertFalse(storage.getShopItem(orphan).isEnabled());
        assertEquals(List.of(Material.DIAMOND),
                storage.getAllEnabledItems().stream().map(ShopItem::getMaterial).toList());
    }

    @Test
    void stockNeverGoesBelowZeroNorAboveItsMax() {
        int categoryId = storage.saveCategory(category("ores"));
        int id = storage.saveShopItem(item(categoryId, Material.DIAMOND, 5, 10));
        // Deducting 6 from 5 fails and leaves the stock at 5; deducting exactly 5 succeeds, and
        // any deduction from 0 fails.
        assertFalse(storage.atomicDeductStock(id, 6));
        assertEquals(5, storage.getShopItem(id).getCurrentStock());
        assertTrue(storage.atomicDeductStock(id, 5));
        assertFalse(storage.atomicDeductStock(id, 1));
        assertEquals(0, storage.getShopItem(id).getCurrentStock());

        // Adding 25 to 0 with a max of 10 is clamped to 10 and still reports success.
        assertTrue(storage.atomicAddStock(id, 25));
        assertEquals(10, storage.getShopItem(id).getCurrentStock());
        // A stored max of 0 stands for the configured default, so nothing caps it here.
        int uncapped = storage.saveShopItem(item(categoryId, Material.EMERALD, 0, 0));
        storage.atomicAddStock(uncapped, 1000);
        assertEquals(1000, storage.getShopItem(uncapped).getCurrentStock());
        // updateStock sets an absolute value rather than adding: 10 becomes 3.
        storage.updateStock(id, 3);
        assertEquals(3, storage.getShopItem(id).getCurrentStock());
    }

    @Test
    void playerDataIsOverwrittenPerPlayerAndKey() {
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        // A player and key with no row read as null.
        assertNull(storage.getPlayerData(alice, "sell_exclusions"));
        storage.savePlayerData(alice, "sell_exclusions", "DIAMOND");
        storage.savePlayerData(bob, "sell_exclusions", "STONE");
        storage.savePlayerData(alice, "other", "1");
        // The second save replaces Alice's first value for this key; Bob's row and Alice's other
        // key are untouched.
        storage.savePlayerData(alice, "sell_exclusions", "DIAMOND,EMERALD");
        assertEquals("DIAMOND,EMERALD", storage.getPlayerData(alice, "sell_exclusions"));
        assertEquals("STONE", storage.getPlayerData(bob, "sell_exclusions"));
        assertEquals("1", storage.getPlayerData(alice, "other"));
    }

    @Test
    void dailyPriceRowsAverageEachUtcDayInCents() throws Exception {
        // With no rows, the daily list is empty and the high and low both read 0.
        assertTrue(storage.getDailyAveragePrices("DIAMOND", 7).isEmpty());
        assertEquals(0, storage.getAllTimeHigh("DIAMOND"));
        assertEquals(0, storage.getAllTimeLow("DIAMOND"));

        // Prices are stored as whole cents, 1000 and 2001, which is why priceRow below writes
        // cents directly.
        storage.savePriceHistory("DIAMOND", 10.00);
        storage.savePriceHistory("DIAMOND", 20.01);
        storage.savePriceHistory("EMERALD", 5);
        long now = System.currentTimeMillis();
        long today = now / DAY_MS;
        priceRow("DIAMOND", 400, now - 3 * DAY_MS);
        // The row from ten days ago falls outside the seven-day window but still counts for the
        // all-time low of 1.00.
        priceRow("DIAMOND", 100, now - 10 * DAY_MS);

        // Each row is {UTC day, average in cents, row count}, oldest first.
        List<long[]> rows = storage.getDailyAveragePrices("DIAMOND", 7);
        assertEquals(2, rows.size());
        assertArrayEquals(new long[] {today - 3, 400, 1}, rows.get(0));
        // (10.00 + 20.01) / 2 = 15.005, rounded half up to 15.01.
        assertArrayEquals(new long[] {today, 1501, 2}, rows.get(1));
        assertEquals(20.01, storage.getAllTimeHigh("DIAMOND"));
        assertEquals(1.00, storage.getAllTimeLow("DIAMOND"));
        // Only today's two rows fall after the start of the UTC day, and this average is not
        // rounded: (10.00 + 20.01) / 2 = 15.005.
        assertEquals(15.005, storage.getAveragePrice("DIAMOND", today * DAY_MS), 1e-9);
    }

    @Test
    void onlyAFailedChestShopSaveThrows() {
        storage.shutdown();
        // Its caller tells the player; every other call answers a safe default.
        assertThrows(IllegalStateException.class, () -> storage.saveChestShop(chestShop(UUID.randomUUID(), 1)));
        // After shutdown, each call below returns its failure value instead of throwing: -1, null,
        // an empty list, false or 0.
        assertEquals(-1, storage.saveCategory(category("ores")));
        assertNull(storage.getShopItem(1));
        assertTrue(storage.getAllCategories().isEmpty());
        assertFalse(storage.atomicDeductStock(1, 1));
        assertEquals(0, storage.softDeleteOrphanedItems());
    }

    /** A price row stamped at the given time, which savePriceHistory (always "now") cannot write. */
    private void priceRow(String itemKey, long cents, long createdAt) throws Exception {
        // Using the storage's own connection and table prefix puts the row in the tables under
        // test; try-with-resources closes both statement and connection.
        try (Connection conn = storage.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO " + storage.tablePrefix + "price_history (item_key, price, created_at) VALUES (?, ?, ?)")) {
            ps.setString(1, itemKey);
            // The price is in cents, like the rows savePriceHistory writes.
            ps.setLong(2, cents);
            ps.setLong(3, createdAt);
            ps.executeUpdate();
        }
    }

    private static ShopCategory category(String name) {
        return ShopCategory.builder().name(name).displayName(name).icon(Material.CHEST).build();
    }

    /**
     * An enabled finite item with a buy price of 10 and no other settings; a maxStock of 0 leaves
     * the stock uncapped.
     */
    private static ShopItem item(int categoryId, Material material, int stock, int maxStock) {
        return ShopItem.builder().categoryId(categoryId).material(material).buyPrice(BigDecimal.TEN)
                .stockMode(StockMode.FINITE).currentStock(stock).maxStock(maxStock).build();
    }

    /** A shop with its chest at (x, 64, x) and its sign south of it, buying only. */
    private static ChestShop chestShop(UUID owner, int x) {
        // The display name gives the item meta, so the byte round trip covers more than the
        // material.
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        item.editMeta(meta -> meta.setDisplayName("Blade"));
        ChestShop shop = new ChestShop();
        shop.setOwnerUuid(owner);
        shop.setOwnerName("Alice");
        shop.setWorld("world");
        shop.setSignX(x);
        shop.setSignY(64);
        shop.setSignZ(x + 1);
        shop.setChestX(x);
        shop.setChestY(64);
        shop.setChestZ(x);
        // The storage writes the bytes, while the cached copy is what the reload is compared
        // against.
        shop.setItemData(item.serializeAsBytes());
        shop.setCachedItem(item);
        shop.setBuyPrice(new BigDecimal("12.5"));
        shop.setEnabled(true);
        shop.setCreatedAt(1234L);
        return shop;
    }

    /**
     * Arrays.asList accepts null fields such as a missing permission, where List.of would throw.
     */
    private static List<Object> categoryFields(ShopCategory c) {
        return java.util.Arrays.asList(c.getId(), c.getName(), c.getDisplayName(), c.getIcon(), c.getPermission(),
                c.getSortOrder(), c.getSlot(), c.isEnabled());
    }

    private static List<Object> itemFields(ShopItem i) {
        return java.util.Arrays.asList(i.getId(), i.getCategoryId(), i.getMaterial(), i.getItemData(),
                i.getBuyPrice(), i.getSellPrice(), i.getBuyPriceExpr(), i.getSellPriceExpr(), i.getStockMode(),
                i.getCurrentStock(), i.getMaxStock(), i.getRestockAmount(), i.getRestockIntervalSeconds(),
                i.isDynamicPricing(), i.getDynamicBuyBase(), i.getDynamicSellBase(), i.getPermission(),
                i.getSlot(), i.getSortOrder(), i.isEnabled());
    }
}
