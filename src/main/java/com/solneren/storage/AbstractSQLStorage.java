/*
 * Persists every shop model in eight tables whose names all start with the configured prefix. Each
 * public method hands a lambda to attempt, which runs it and turns any SQLException or
 * RuntimeException into a log line and a fallback value. The lambdas go through query, queryOne,
 * scalar, update and insert, each of which opens its own connection, binds parameters by position
 * and closes everything before returning. Values are converted on the way in by cents, flag, name
 * and string, and on the way out by money, uuid, type and material. initialize has to run first,
 * because it creates the tables every other method uses.
 */
package com.solneren.storage;

import com.solneren.model.ChestShop;
import com.solneren.model.ChestShopTransaction;
import com.solneren.model.DynamicPriceState;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.ShopTransaction;
import com.solneren.model.StockMode;
import com.solneren.model.TransactionType;
import com.solneren.util.MoneyUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The JDBC side shared by the SQLite and MySQL backends; they supply connections and the column
 * types that differ between the dialects.
 *
 * Money is stored as whole cents in integer columns: SQLite has no exact decimal type, and cents
 * read back exactly on both backends. Every connection is closed right after use, because SQLite
 * opens a new, unpooled one on each call.
 *
 * Only saveChestShop throws: its caller reports the failure to the player. Every other method logs
 * and returns a safe default (null, an empty list, 0 or false), since most callers have no try.
 *
 * Soft-deleted shop items are disabled rows. deleted_at records when they were deleted, for the
 * purge; restoring clears it and keeps every other column.
 */
public abstract class AbstractSQLStorage implements StorageProvider {

    /**
     * Milliseconds in one day; integer division of an epoch time by it gives the UTC day number,
     * e.g. 129_600_000 / 86_400_000 = 1.
     */
    private static final long DAY_MS = 86_400_000L;

    /**
     * Holds 19 columns in the exact order itemValues fills them; placeholders and assignments
     * split the list on ", ", so the separator must stay comma-space. Leaving out id and
     * deleted_at means updateShopItem never changes either.
     */
    private static final String ITEM_COLUMNS = "category_id, material, item_data, buy_price, sell_price, "
            + "buy_price_expr, sell_price_expr, stock_mode, current_stock, max_stock, restock_amount, "
            + "restock_interval_seconds, dynamic_pricing, dynamic_buy_base, dynamic_sell_base, permission, "
            + "slot, sort_order, enabled";
    /**
     * Holds 15 columns in the same order as shopValues; id stays out, so it is generated on insert
     * and only used in WHERE.
     */
    private static final String SHOP_COLUMNS = "owner_uuid, owner_name, world, sign_x, sign_y, sign_z, "
            + "chest_x, chest_y, chest_z, item_data, buy_price, sell_price, enabled, stock_alert_threshold, "
            + "created_at";

    protected final Logger logger;
    /**
     * Kept for subclasses; the table names below are already derived from it.
     */
    protected final String tablePrefix;

    /**
     * Full table names, built once here and pasted straight into every SQL string.
     */
    private final String categories;
    private final String items;
    private final String chestShops;
    private final String chestShopTransactions;
    private final String transactions;
    private final String dynamicPrices;
    private final String playerData;
    private final String priceHistory;

    protected AbstractSQLStorage(Logger logger, String tablePrefix) {
        this.logger = logger;
        this.tablePrefix = tablePrefix;
        this.categories = tablePrefix + "categories";
        this.items = tablePrefix + "shop_items";
        this.chestShops = tablePrefix + "chest_shops";
        this.chestShopTransactions = tablePrefix + "chest_shop_transactions";
        this.transactions = tablePrefix + "transactions";
        this.dynamicPrices = tablePrefix + "dynamic_prices";
        this.playerData = tablePrefix + "player_data";
        this.priceHistory = tablePrefix + "price_history";
    }

    // === Dialect hooks ===

    protected abstract Connection getConnection() throws SQLException;
    /**
     * Appended after INTEGER PRIMARY KEY in each id column, so every table with an id generates
     * the keys that insert reads back.
     */
    protected abstract String getAutoIncrementKeyword();
    /**
     * initialize passes 0 for each free-length text column and a real length for short ones such
     * as icon and stock_mode.
     */
    protected abstract String varcharOrText(int size);
    /**
     * Used for every column that sits in an index or primary key: UUIDs, worlds, materials and
     * item keys.
     */
    protected abstract String indexableText(int size);
    /**
     * Backs both the cents and the epoch-millisecond columns, whose values can exceed an int.
     */
    protected abstract String bigintType();
    protected abstract String concatStrings(String a, String b);
    /**
     * Wraps an arithmetic SQL expression; used to truncate decay products and to turn created_at
     * into an epoch day.
     */
    protected abstract String castToInt(String numericExpr);

    // === Schema ===

    /**
     * Creates the tables and indexes that are missing. There are no foreign keys: item rows outlive
     * their deleted category until the orphan cleanup, and chest-shop transactions outlive their
     * shop, which SQLite's enforced foreign keys would refuse.
     */
    @Override
    public void initialize() throws Exception {
        // Shared by every table that has a surrogate id; dynamic_prices and player_data are keyed
        // by their own columns instead.
        String id = "id INTEGER PRIMARY KEY " + getAutoIncrementKeyword();
        // Shared by every free-length text column.
        String text = varcharOrText(0);
        // Cents and epoch milliseconds both need 64-bit columns.
        String cents = bigintType();
        String millis = bigintType();
        // MEDIUM* is accepted by SQLite as well (its affinity follows the BLOB/TEXT in the name);
        // MySQL's plain BLOB and TEXT stop at 64 KB, too small for some serialized items.
        String[] tables = {
            "CREATE TABLE IF NOT EXISTS " + categories + " (" + id
                    + ", name " + text + " NOT NULL, display_name " + text + ", icon " + varcharOrText(64)
                    + ", permission " + text + ", sort_order INTEGER NOT NULL DEFAULT 0"
                    + ", slot INTEGER NOT NULL DEFAULT -1, enabled INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE IF NOT EXISTS " + items + " (" + id
                    + ", category_id INTEGER NOT NULL, material " + indexableText(64) + ", item_data MEDIUMTEXT"
                    + ", buy_price " + cents + ", sell_price " + cents
                    + ", buy_price_expr " + text + ", sell_price_expr " + text + ", stock_mode " + varcharOrText(16)
                    + ", current_stock INTEGER NOT NULL DEFAULT 0, max_stock INTEGER NOT NULL DEFAULT 0"
                    + ", restock_amount INTEGER NOT NULL DEFAULT 0"
                    + ", restock_interval_seconds INTEGER NOT NULL DEFAULT 0"
                    + ", dynamic_pricing INTEGER NOT NULL DEFAULT 0"
                    + ", dynamic_buy_base " + cents + ", dynamic_sell_base " + cents
                    + ", permission " + text + ", slot INTEGER NOT NULL DEFAULT 0"
                    + ", sort_order INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1"
                    + ", deleted_at " + millis + ")",
            "CREATE TABLE IF NOT EXISTS " + chestShops + " (" + id
                    + ", owner_uuid " + indexableText(36) + " NOT NULL, owner_name " + text
                    + ", world " + indexableText(64) + " NOT NULL"
                    + ", sign_x INTEGER NOT NULL, sign_y INTEGER NOT NULL, sign_z INTEGER NOT NULL"
                    + ", chest_x INTEGER NOT NULL, chest_y INTEGER NOT NULL, chest_z INTEGER NOT NULL"
                    + ", item_data MEDIUMBLOB, buy_price " + cents + ", sell_price " + cents
                    + ", enabled INTEGER NOT NULL DEFAULT 1, stock_alert_threshold INTEGER NOT NULL DEFAULT 0"
                    + ", created_at " + millis + " NOT NULL)",
            "CREATE TABLE IF NOT EXISTS " + chestShopTransactions + " (" + id
                    + ", shop_id INTEGER NOT NULL, customer_uuid " + indexableText(36) + ", customer_name " + text
                    + ", quantity INTEGER NOT NULL, unit_price " + cents + ", total_price " + cents
                    + ", tax " + cents + ", type " + varcharOrText(16) + ", created_at " + millis + " NOT NULL)",
            "CREATE TABLE IF NOT EXISTS " + transactions + " (" + id
                    + ", type " + varcharOrText(16) + ", player_uuid " + indexableText(36)
                    + ", player_name " + text + ", material " + varcharOrText(64) + ", item_name " + text
                    + ", quantity INTEGER NOT NULL, unit_price " + cents + ", total_price " + cents
                    + ", tax " + cents + ", created_at " + millis + " NOT NULL)",
            "CREATE TABLE IF NOT EXISTS " + dynamicPrices + " (material " + indexableText(255) + " PRIMARY KEY"
                    + ", total_bought INTEGER NOT NULL DEFAULT 0, total_sold INTEGER NOT NULL DEFAULT 0"
                    + ", current_multiplier DOUBLE NOT NULL DEFAULT 1, last_decay_at " + millis
                    + ", current_stock INTEGER NOT NULL DEFAULT 500, median_stock INTEGER NOT NULL DEFAULT 500)",
            "CREATE TABLE IF NOT EXISTS " + playerData + " (player_uuid " + indexableText(36) + " NOT NULL"
                    + ", data_key " + indexableText(64) + " NOT NULL, data_value " + text
                    + ", PRIMARY KEY (player_uuid, data_key))",
            "CREATE TABLE IF NOT EXISTS " + priceHistory + " (" + id
                    + ", item_key " + indexableText(255) + " NOT NULL, price " + cents + " NOT NULL"
                    + ", created_at " + millis + " NOT NULL)"
        };
        // All DDL and index checks share this one connection.
        try (Connection conn = getConnection()) {
            try (Statement st = conn.createStatement()) {
                // IF NOT EXISTS leaves an existing table as it is, so a column added to these
                // strings does not appear in tables already created.
                for (String sql : tables) st.executeUpdate(sql);
            }
            // Serves getItemsByCategory and findSoftDeletedItem, which filter on category_id and
            // material.
            createIndex(conn, items, "category", "category_id, material");
            createIndex(conn, items, "enabled", "enabled");
            // The sign and chest indexes serve the two location lookups, which match world and
            // three coordinates.
            createIndex(conn, chestShops, "sign", "world, sign_x, sign_y, sign_z");
            createIndex(conn, chestShops, "chest", "world, chest_x, chest_y, chest_z");
            createIndex(conn, chestShops, "owner", "owner_uuid");
            // Including created_at lets the newest-first transaction lists for a shop or customer
            // read straight from the index.
            createIndex(conn, chestShopTransactions, "shop", "shop_id, created_at");
            createIndex(conn, chestShopTransactions, "customer", "customer_uuid, created_at");
            createIndex(conn, transactions, "player", "player_uuid, created_at");
            // Serves purgeOldTransactions and the today-only stats, which filter on created_at
            // alone.
            createIndex(conn, transactions, "time", "created_at");
            // Serves the per-item range scans of the price-history queries.
            createIndex(conn, priceHistory, "item", "item_key, created_at");
        }
    }

    /**
     * Looks the index up instead of using CREATE INDEX IF NOT EXISTS, which MySQL (unlike MariaDB
     * and SQLite) rejects. Index names carry the table name because SQLite's are database-wide.
     */
    private void createIndex(Connection conn, String table, String suffix, String columns) throws SQLException {
        // With prefix "ss_" this gives e.g. idx_ss_shop_items_category.
        String index = "idx_" + table + "_" + suffix;
        // unique=false lists every index, not just unique ones; the name is compared ignoring case
        // because the driver may report it in another case.
        try (ResultSet rs = conn.getMetaData().getIndexInfo(conn.getCatalog(), null, table, false, false)) {
            while (rs.next()) {
                if (index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) return;
            }
        }
        // Reached only when no index of that name was found above.
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE INDEX " + index + " ON " + table + " (" + columns + ")");
        }
    }

    // === Categories ===

    @Override
    public int saveCategory(ShopCategory c) {
        // Answers the generated id, or -1 when the insert fails; a null icon is stored as NULL.
        return attempt("save category " + c.getName(), -1, () -> insert(
                "INSERT INTO " + categories + " (name, display_name, icon, permission, sort_order, slot, enabled)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                c.getName(), c.getDisplayName(), name(c.getIcon()), c.getPermission(), c.getSortOrder(),
                c.getSlot(), flag(c.isEnabled())));
    }

    @Override
    public void updateCategory(ShopCategory c) {
        // A failure is only logged; the caller gets no signal.
        attempt("update category " + c.getId(), 0, () -> update(
                "UPDATE " + categories + " SET name = ?, display_name = ?, icon = ?, permission = ?,"
                        + " sort_order = ?, slot = ?, enabled = ? WHERE id = ?",
                c.getName(), c.getDisplayName(), name(c.getIcon()), c.getPermission(), c.getSortOrder(),
                c.getSlot(), flag(c.isEnabled()), c.getId()));
    }

    @Override
    public void deleteCategory(int id) {
        // A hard delete: items keep their category_id until softDeleteOrphanedItems disables them.
        attempt("delete category " + id, 0, () -> update("DELETE FROM " + categories + " WHERE id = ?", id));
    }

    @Override
    public ShopCategory getCategory(int id) {
        // Null both when no row matches and when the query fails.
        return attempt("load category " + id, null, () -> queryOne(
                "SELECT * FROM " + categories + " WHERE id = ?", this::category, id));
    }

    /** Disabled categories included: the category manager and the admin editor filter themselves. */
    @Override
    public List<ShopCategory> getAllCategories() {
        // id breaks ties between equal sort orders so the order stays stable.
        return attempt("load categories", new ArrayList<>(), () -> query(
                "SELECT * FROM " + categories + " ORDER BY sort_order, id", this::category));
    }

    /**
     * A stored icon name this server does not know becomes null; the 1/0 enabled column reads back
     * through getBoolean.
     */
    private ShopCategory category(ResultSet rs) throws SQLException {
        ShopCategory c = new ShopCategory();
        c.setId(rs.getInt("id"));
        c.setName(rs.getString("name"));
        c.setDisplayName(rs.getString("display_name"));
        c.setIcon(material(rs.getString("icon")));
        c.setPermission(rs.getString("permission"));
        c.setSortOrder(rs.getInt("sort_order"));
        c.setSlot(rs.getInt("slot"));
        c.setEnabled(rs.getBoolean("enabled"));
        return c;
    }

    // === Shop Items ===

    @Override
    public int saveShopItem(ShopItem item) {
        // Answers the generated id, or -1 on failure.
        return attempt("save shop item " + item.getMaterial(), -1, () -> insert(
                "INSERT INTO " + items + " (" + ITEM_COLUMNS + ") VALUES (" + placeholders(ITEM_COLUMNS) + ")",
                itemValues(item)));
    }

    @Override
    public void updateShopItem(ShopItem item) {
        // assignments gives "col = ?" for all 19 columns and append adds the id as the twentieth
        // parameter, for the WHERE.
        attempt("update shop item " + item.getId(), 0, () -> update(
                "UPDATE " + items + " SET " + assignments(ITEM_COLUMNS) + " WHERE id = ?",
                append(itemValues(item), item.getId())));
    }

    /** One transaction, so a price adjustment lands for every item or for none. */
    @Override
    public void bulkUpdateShopItems(List<ShopItem> list) {
        // An empty list runs an empty batch and commits nothing.
        attempt("update prices of " + list.size() + " shop items", 0, () -> {
            try (Connection conn = getConnection()) {
                // Auto-commit is off so every batched UPDATE commits together at the end.
                conn.setAutoCommit(false);
                try (PreparedStatement ps = conn.prepareStatement("UPDATE " + items + " SET buy_price = ?,"
                        + " sell_price = ?, dynamic_buy_base = ?, dynamic_sell_base = ? WHERE id = ?")) {
                    for (ShopItem item : list) {
                        // Only the four price columns change; stock, slot and the rest stay as
                        // stored.
                        bind(ps, cents(item.getBuyPrice()), cents(item.getSellPrice()),
                                cents(item.getDynamicBuyBase()), cents(item.getDynamicSellBase()), item.getId());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    conn.commit();
                } catch (SQLException | RuntimeException e) {
                    // Rolls back the partial batch and rethrows so attempt logs it.
                    conn.rollback();
                    throw e;
                } finally {
                    // Runs on success and failure alike, so the connection is back in auto-commit
                    // mode when it is closed.
                    conn.setAutoCommit(true);
                }
            }
            // Call needs a value; the result is ignored.
            return 0;
        });
    }

    /** A soft delete: createItem restores the row when the same material is added back. */
    @Override
    public void deleteShopItem(int id) {
        // Stamps the current time, which purgeOldSoftDeletedItems later compares with its cutoff.
        attempt("delete shop item " + id, 0, () -> update(
                "UPDATE " + items + " SET enabled = 0, deleted_at = ? WHERE id = ?", System.currentTimeMillis(), id));
    }

    @Override
    public ShopItem getShopItem(int id) {
        // Returns disabled and soft-deleted rows as well.
        return attempt("load shop item " + id, null, () -> queryOne(
                "SELECT * FROM " + items + " WHERE id = ?", this::item, id));
    }

    @Override
    public List<ShopItem> getItemsByCategory(int categoryId) {
        // No enabled filter: disabled and soft-deleted rows of the category are included.
        return attempt("load items of category " + categoryId, new ArrayList<>(), () -> query(
                "SELECT * FROM " + items + " WHERE category_id = ? ORDER BY sort_order, id", this::item, categoryId));
    }

    /** Rows whose material this server no longer knows are left out, since callers need one. */
    @Override
    public List<ShopItem> getAllEnabledItems() {
        // The fallback is a fresh ArrayList, so removeIf also works after a failed query.
        List<ShopItem> list = attempt("load shop items", new ArrayList<>(), () -> query(
                "SELECT * FROM " + items + " WHERE enabled = 1 ORDER BY category_id, sort_order, id", this::item));
        // item maps an unknown material name to null, which is what this filter keys on.
        list.removeIf(item -> {
            if (item.getMaterial() != null) return false;
            logger.warning("Skipping shop item " + item.getId() + ": unknown material.");
            return true;
        });
        return list;
    }

    @Override
    public ShopItem findSoftDeletedItem(int categoryId, String itemKey) {
        // The WHERE tests only enabled = 0, so a row merely switched off matches as well; the
        // highest id wins.
        return attempt("find deleted item " + itemKey, null, () -> queryOne(
                "SELECT * FROM " + items + " WHERE category_id = ? AND material = ? AND enabled = 0"
                        + " ORDER BY id DESC LIMIT 1", this::item, categoryId, itemKey));
    }

    @Override
    public void restoreSoftDeletedItem(int id) {
        // Every other column keeps what it had at deletion.
        attempt("restore shop item " + id, 0, () -> update(
                "UPDATE " + items + " SET enabled = 1, deleted_at = NULL WHERE id = ?", id));
    }

    /** Only rows a delete stamped are purged; items merely switched off have no deleted_at. */
    @Override
    public int purgeOldSoftDeletedItems(long cutoffTime) {
        // Answers the number of rows removed, 0 on failure.
        return attempt("purge deleted shop items", 0, () -> update(
                "DELETE FROM " + items + " WHERE enabled = 0 AND deleted_at IS NOT NULL AND deleted_at < ?",
                cutoffTime));
    }

    @Override
    public int softDeleteItemsByCategory(int categoryId) {
        // Only enabled rows are stamped, so items deleted earlier keep their own deleted_at;
        // answers the number disabled.
        return attempt("delete items of category " + categoryId, 0, () -> update(
                "UPDATE " + items + " SET enabled = 0, deleted_at = ? WHERE category_id = ? AND enabled = 1",
                System.currentTimeMillis(), categoryId));
    }

    /** Counts only rows disabled now, so a clean start reports 0. */
    @Override
    public int softDeleteOrphanedItems() {
        // categories.id is the primary key and never NULL, so NOT IN matches exactly the items
        // whose category row is gone.
        return attempt("disable orphaned shop items", 0, () -> update(
                "UPDATE " + items + " SET enabled = 0, deleted_at = ? WHERE enabled = 1"
                        + " AND category_id NOT IN (SELECT id FROM " + categories + ")",
                System.currentTimeMillis()));
    }

    /**
     * Order must match ITEM_COLUMNS one to one; prices become cents and booleans 1/0.
     */
    private Object[] itemValues(ShopItem i) {
        return new Object[] {i.getCategoryId(), name(i.getMaterial()), i.getItemData(), cents(i.getBuyPrice()),
                cents(i.getSellPrice()), i.getBuyPriceExpr(), i.getSellPriceExpr(), name(i.getStockMode()),
                i.getCurrentStock(), i.getMaxStock(), i.getRestockAmount(), i.getRestockIntervalSeconds(),
                flag(i.isDynamicPricing()), cents(i.getDynamicBuyBase()), cents(i.getDynamicSellBase()),
                i.getPermission(), i.getSlot(), i.getSortOrder(), flag(i.isEnabled())};
    }

    /**
     * Money columns that are SQL NULL come back as null, not zero.
     */
    private ShopItem item(ResultSet rs) throws SQLException {
        ShopItem item = new ShopItem();
        item.setId(rs.getInt("id"));
        item.setCategoryId(rs.getInt("category_id"));
        item.setMaterial(material(rs.getString("material")));
        item.setItemData(rs.getString("item_data"));
        item.setBuyPrice(money(rs, "buy_price"));
        item.setSellPrice(money(rs, "sell_price"));
        item.setBuyPriceExpr(rs.getString("buy_price_expr"));
        item.setSellPriceExpr(rs.getString("sell_price_expr"));
        item.setStockMode(StockMode.fromString(rs.getString("stock_mode")));
        item.setCurrentStock(rs.getInt("current_stock"));
        item.setMaxStock(rs.getInt("max_stock"));
        item.setRestockAmount(rs.getInt("restock_amount"));
        item.setRestockIntervalSeconds(rs.getInt("restock_interval_seconds"));
        item.setDynamicPricing(rs.getBoolean("dynamic_pricing"));
        item.setDynamicBuyBase(money(rs, "dynamic_buy_base"));
        item.setDynamicSellBase(money(rs, "dynamic_sell_base"));
        item.setPermission(rs.getString("permission"));
        item.setSlot(rs.getInt("slot"));
        item.setSortOrder(rs.getInt("sort_order"));
        item.setEnabled(rs.getBoolean("enabled"));
        return item;
    }

    // === Stock ===

    /** Changes nothing unless the whole amount is there, so stock never goes below zero. */
    @Override
    public boolean atomicDeductStock(int itemId, int amount) {
        // The stock test and the subtraction are one UPDATE, so two concurrent buyers cannot both
        // take the last units. E.g. stock 5, amount 8: no row matches and the answer is false;
        // missing items and failures also answer false.
        return attempt("deduct stock of item " + itemId, 0, () -> update(
                "UPDATE " + items + " SET current_stock = current_stock - ? WHERE id = ? AND current_stock >= ?",
                amount, itemId, amount)) > 0;
    }

    /** Capped at max_stock only when that is set: a stored 0 stands for the configured default. */
    @Override
    public boolean atomicAddStock(int itemId, int amount) {
        // E.g. max 64, stock 60, amount 10: 70 > 64, so stock becomes 64. Answers true whenever
        // the row exists, even if capped; amount is bound twice, once per CASE branch.
        return attempt("add stock to item " + itemId, 0, () -> update(
                "UPDATE " + items + " SET current_stock = CASE WHEN max_stock > 0 AND current_stock + ? > max_stock"
                        + " THEN max_stock ELSE current_stock + ? END WHERE id = ?",
                amount, amount, itemId)) > 0;
    }

    @Override
    public void updateStock(int itemId, int stock) {
        // Sets an absolute value with no max_stock cap.
        attempt("set stock of item " + itemId, 0, () -> update(
                "UPDATE " + items + " SET current_stock = ? WHERE id = ?", stock, itemId));
    }

    // === Chest Shops ===

    @Override
    public int saveChestShop(ChestShop shop) {
        // Unlike the rest of the class, failures reach the caller, wrapped with the sign location.
        try {
            return insert("INSERT INTO " + chestShops + " (" + SHOP_COLUMNS + ") VALUES ("
                    + placeholders(SHOP_COLUMNS) + ")", shopValues(shop));
        } catch (SQLException | RuntimeException e) {
            throw new IllegalStateException("Could not save chest shop at " + shop.getSignLocationString(), e);
        }
    }

    @Override
    public void updateChestShop(ChestShop shop) {
        attempt("update chest shop " + shop.getId(), 0, () -> update(
                "UPDATE " + chestShops + " SET " + assignments(SHOP_COLUMNS) + " WHERE id = ?",
                append(shopValues(shop), shop.getId())));
    }

    @Override
    public void deleteChestShop(int id) {
        // A hard delete; the shop's transaction rows stay.
        attempt("delete chest shop " + id, 0, () -> update("DELETE FROM " + chestShops + " WHERE id = ?", id));
    }

    @Override
    public ChestShop getChestShopById(int id) {
        return attempt("load chest shop " + id, null, () -> queryOne(
                "SELECT * FROM " + chestShops + " WHERE id = ?", this::chestShop, id));
    }

    @Override
    public ChestShop getChestShopBySignLocation(String world, int x, int y, int z) {
        // Disabled shops keep their rows, so several may share a sign; an enabled one is
        // preferred, then the newest.
        return attempt("load chest shop by sign", null, () -> queryOne(
                "SELECT * FROM " + chestShops + " WHERE world = ? AND sign_x = ? AND sign_y = ? AND sign_z = ?"
                        + " ORDER BY enabled DESC, id DESC LIMIT 1", this::chestShop, world, x, y, z));
    }

    @Override
    public ChestShop getChestShopByChestLocation(String world, int x, int y, int z) {
        // Same preference as the sign lookup: enabled first, then highest id.
        return attempt("load chest shop by chest", null, () -> queryOne(
                "SELECT * FROM " + chestShops + " WHERE world = ? AND chest_x = ? AND chest_y = ? AND chest_z = ?"
                        + " ORDER BY enabled DESC, id DESC LIMIT 1", this::chestShop, world, x, y, z));
    }

    /** Active shops only, the same set countChestShopsByOwner counts. */
    @Override
    public List<ChestShop> getChestShopsByOwner(UUID ownerUUID) {
        return attempt("load chest shops of " + ownerUUID, new ArrayList<>(), () -> query(
                "SELECT * FROM " + chestShops + " WHERE owner_uuid = ? AND enabled = 1 ORDER BY id",
                this::chestShop, ownerUUID.toString()));
    }

    @Override
    public List<ChestShop> getAllActiveChestShops() {
        return attempt("load chest shops", new ArrayList<>(), () -> query(
                "SELECT * FROM " + chestShops + " WHERE enabled = 1 ORDER BY id", this::chestShop));
    }

    @Override
    public int countChestShopsByOwner(UUID ownerUUID) {
        // scalar yields 0 when the count fails, so a failure reads as no shops.
        return attempt("count chest shops of " + ownerUUID, 0L, () -> scalar(
                "SELECT COUNT(*) FROM " + chestShops + " WHERE owner_uuid = ? AND enabled = 1",
                ownerUUID.toString())).intValue();
    }

    @Override
    public void disableChestShop(int id) {
        // The row stays, so location lookups can still return it, ranked after any enabled shop
        // there.
        attempt("disable chest shop " + id, 0, () -> update(
                "UPDATE " + chestShops + " SET enabled = 0 WHERE id = ?", id));
    }

    /**
     * Order must match SHOP_COLUMNS; item_data goes in as raw bytes.
     */
    private Object[] shopValues(ChestShop s) {
        return new Object[] {string(s.getOwnerUuid()), s.getOwnerName(), s.getWorld(), s.getSignX(), s.getSignY(),
                s.getSignZ(), s.getChestX(), s.getChestY(), s.getChestZ(), s.getItemData(), cents(s.getBuyPrice()),
                cents(s.getSellPrice()), flag(s.isEnabled()), s.getStockAlertThreshold(), s.getCreatedAt()};
    }

    /** An item that no longer deserializes leaves the cached item null; callers then disable the shop. */
    private ChestShop chestShop(ResultSet rs) throws SQLException {
        ChestShop s = new ChestShop();
        s.setId(rs.getInt("id"));
        s.setOwnerUuid(uuid(rs.getString("owner_uuid")));
        s.setOwnerName(rs.getString("owner_name"));
        s.setWorld(rs.getString("world"));
        s.setSignX(rs.getInt("sign_x"));
        s.setSignY(rs.getInt("sign_y"));
        s.setSignZ(rs.getInt("sign_z"));
        s.setChestX(rs.getInt("chest_x"));
        s.setChestY(rs.getInt("chest_y"));
        s.setChestZ(rs.getInt("chest_z"));
        s.setItemData(rs.getBytes("item_data"));
        s.setBuyPrice(money(rs, "buy_price"));
        s.setSellPrice(money(rs, "sell_price"));
        s.setEnabled(rs.getBoolean("enabled"));
        s.setStockAlertThreshold(rs.getInt("stock_alert_threshold"));
        s.setCreatedAt(rs.getLong("created_at"));
        // No stored bytes means no cached item and nothing to log.
        if (s.getItemData() != null) {
            try {
                s.setCachedItem(ItemStack.deserializeBytes(s.getItemData()));
            } catch (RuntimeException e) {
                // The failure is only logged; the shop is still returned with its other columns.
                logger.log(Level.WARNING, "Chest shop " + s.getId() + " has an unreadable item", e);
            }
        }
        return s;
    }

    // === Chest Shop Transactions ===

    @Override
    public void saveChestShopTransaction(ChestShopTransaction tx) {
        // The generated id is discarded; timestamp goes to created_at.
        attempt("save chest shop transaction", 0, () -> insert("INSERT INTO " + chestShopTransactions
                        + " (shop_id, customer_uuid, customer_name, quantity, unit_price, total_price, tax, type,"
                        + " created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                tx.getShopId(), string(tx.getCustomerUuid()), tx.getCustomerName(), tx.getQuantity(),
                cents(tx.getUnitPrice()), cents(tx.getTotalPrice()), cents(tx.getTax()), name(tx.getType()),
                tx.getTimestamp()));
    }

    /** Newest first. */
    @Override
    public List<ChestShopTransaction> getChestShopTransactionsByShop(int chestShopId, int limit) {
        // id DESC orders trades logged in the same millisecond newest first.
        return attempt("load transactions of chest shop " + chestShopId, new ArrayList<>(), () -> query(
                "SELECT * FROM " + chestShopTransactions + " WHERE shop_id = ? ORDER BY created_at DESC, id DESC"
                        + " LIMIT ?", this::chestShopTransaction, chestShopId, limit));
    }

    @Override
    public List<ChestShopTransaction> getChestShopTransactionsByPlayer(UUID playerUUID, int limit) {
        return attempt("load chest shop transactions of " + playerUUID, new ArrayList<>(), () -> query(
                "SELECT * FROM " + chestShopTransactions + " WHERE customer_uuid = ?"
                        + " ORDER BY created_at DESC, id DESC LIMIT ?",
                this::chestShopTransaction, playerUUID.toString(), limit));
    }

    /**
     * An unknown type name makes valueOf throw, and attempt then answers the fallback for the
     * whole query.
     */
    private ChestShopTransaction chestShopTransaction(ResultSet rs) throws SQLException {
        ChestShopTransaction tx = new ChestShopTransaction();
        tx.setId(rs.getInt("id"));
        tx.setShopId(rs.getInt("shop_id"));
        tx.setCustomerUuid(uuid(rs.getString("customer_uuid")));
        tx.setCustomerName(rs.getString("customer_name"));
        tx.setQuantity(rs.getInt("quantity"));
        tx.setUnitPrice(money(rs, "unit_price"));
        tx.setTotalPrice(money(rs, "total_price"));
        tx.setTax(money(rs, "tax"));
        tx.setType(type(rs.getString("type")));
        tx.setTimestamp(rs.getLong("created_at"));
        return tx;
    }

    // === Transactions ===

    @Override
    public void saveTransaction(ShopTransaction tx) {
        // material is stored exactly as given, not checked against Material.
        attempt("save transaction", 0, () -> insert("INSERT INTO " + transactions
                        + " (type, player_uuid, player_name, material, item_name, quantity, unit_price, total_price,"
                        + " tax, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                name(tx.getType()), string(tx.getPlayerUuid()), tx.getPlayerName(), tx.getMaterial(),
                tx.getItemName(), tx.getQuantity(), cents(tx.getUnitPrice()), cents(tx.getTotalPrice()),
                cents(tx.getTax()), tx.getTimestamp()));
    }

    @Override
    public List<ShopTransaction> getPlayerTransactions(UUID playerUUID, int limit, int offset) {
        // OFFSET skips that many of the newest rows, for paging.
        return attempt("load transactions of " + playerUUID, new ArrayList<>(), () -> query(
                "SELECT * FROM " + transactions + " WHERE player_uuid = ? ORDER BY created_at DESC, id DESC"
                        + " LIMIT ? OFFSET ?", this::transaction, playerUUID.toString(), limit, offset));
    }

    @Override
    public List<ShopTransaction> getRecentTransactions(int limit, int offset) {
        return attempt("load recent transactions", new ArrayList<>(), () -> query(
                "SELECT * FROM " + transactions + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?",
                this::transaction, limit, offset));
    }

    @Override
    public int purgeOldTransactions(long cutoffTime) {
        // Answers the number of rows removed.
        return attempt("purge transactions", 0, () -> update(
                "DELETE FROM " + transactions + " WHERE created_at < ?", cutoffTime));
    }

    private ShopTransaction transaction(ResultSet rs) throws SQLException {
        return new ShopTransaction.Builder()
                .id(rs.getInt("id"))
                .type(type(rs.getString("type")))
                .playerUuid(uuid(rs.getString("player_uuid")))
                .playerName(rs.getString("player_name"))
                .material(rs.getString("material"))
                .itemName(rs.getString("item_name"))
                .quantity(rs.getInt("quantity"))
                .unitPrice(money(rs, "unit_price"))
                .totalPrice(money(rs, "total_price"))
                .tax(money(rs, "tax"))
                .timestamp(rs.getLong("created_at"))
                .build();
    }

    // === Dynamic Pricing ===

    @Override
    public DynamicPriceState getDynamicPriceState(String itemKey) {
        // Null when the item has never been traded or the query fails.
        return attempt("load price state of " + itemKey, null, () -> queryOne(
                "SELECT * FROM " + dynamicPrices + " WHERE material = ?", this::priceState, itemKey));
    }

    /** Update, then insert when no row exists: the same SQL on both backends. */
    @Override
    public void saveDynamicPriceState(DynamicPriceState s) {
        attempt("save price state of " + s.getMaterial(), 0, () -> {
            int n = update("UPDATE " + dynamicPrices + " SET total_bought = ?, total_sold = ?,"
                            + " current_multiplier = ?, last_decay_at = ?, current_stock = ?, median_stock = ?"
                            + " WHERE material = ?",
                    s.getTotalBought(), s.getTotalSold(), s.getCurrentMultiplier(), s.getLastDecayAt(),
                    s.getCurrentStock(), s.getMedianStock(), s.getMaterial());
            // A matching row was updated, so the insert is skipped.
            if (n > 0) return n;
            return update("INSERT INTO " + dynamicPrices + " (material, total_bought, total_sold,"
                            + " current_multiplier, last_decay_at, current_stock, median_stock)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                    s.getMaterial(), s.getTotalBought(), s.getTotalSold(), s.getCurrentMultiplier(),
                    s.getLastDecayAt(), s.getCurrentStock(), s.getMedianStock());
        });
    }

    @Override
    public void incrementBought(String itemKey, int amount) {
        increment(itemKey, "total_bought", amount);
    }

    @Override
    public void incrementSold(String itemKey, int amount) {
        increment(itemKey, "total_sold", amount);
    }

    /** A missing row starts as a neutral state: multiplier 1, stock 500 of 500. */
    private void increment(String itemKey, String column, int amount) {
        // column is pasted into the SQL; only the two callers above supply it. E.g.
        // incrementSold("X", 3) with no row inserts bought 0, sold 3.
        attempt("count trade of " + itemKey, 0, () -> {
            int n = update("UPDATE " + dynamicPrices + " SET " + column + " = " + column + " + ? WHERE material = ?",
                    amount, itemKey);
            if (n > 0) return n;
            return update("INSERT INTO " + dynamicPrices + " (material, total_bought, total_sold,"
                            + " current_multiplier, last_decay_at, current_stock, median_stock)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                    itemKey, column.equals("total_bought") ? amount : 0, column.equals("total_sold") ? amount : 0,
                    1.0, System.currentTimeMillis(), 500, 500);
        });
    }

    @Override
    public Map<String, DynamicPriceState> getAllDynamicPriceStates() {
        // LinkedHashMap keeps the material order the query returned.
        Map<String, DynamicPriceState> map = new LinkedHashMap<>();
        for (DynamicPriceState s : attempt("load price states", new ArrayList<DynamicPriceState>(), () -> query(
                "SELECT * FROM " + dynamicPrices + " ORDER BY material", this::priceState))) {
            map.put(s.getMaterial(), s);
        }
        return map;
    }

    /** Scales both counters down (rounding toward zero) and stamps the decay time. */
    @Override
    public void decayAllPriceStates(double decayFactor) {
        // Touches every row. E.g. factor 0.9: 15 bought becomes 13.5, stored as 13;
        // current_multiplier is not changed.
        attempt("decay price states", 0, () -> update(
                "UPDATE " + dynamicPrices + " SET total_bought = " + castToInt("total_bought * ?")
                        + ", total_sold = " + castToInt("total_sold * ?") + ", last_decay_at = ?",
                decayFactor, decayFactor, System.currentTimeMillis()));
    }

    /**
     * A NULL last_decay_at reads as 0, since getLong answers 0 for NULL.
     */
    private DynamicPriceState priceState(ResultSet rs) throws SQLException {
        return new DynamicPriceState(rs.getString("material"), rs.getInt("total_bought"), rs.getInt("total_sold"),
                rs.getDouble("current_multiplier"), rs.getLong("last_decay_at"), rs.getInt("current_stock"),
                rs.getInt("median_stock"));
    }

    // === Player Data ===

    /** Overwrites: update, then insert when the player has no value for the key yet. */
    @Override
    public void savePlayerData(UUID playerUUID, String dataKey, String dataValue) {
        attempt("save " + dataKey + " of " + playerUUID, 0, () -> {
            int n = update("UPDATE " + playerData + " SET data_value = ? WHERE player_uuid = ? AND data_key = ?",
                    dataValue, playerUUID.toString(), dataKey);
            if (n > 0) return n;
            return update("INSERT INTO " + playerData + " (player_uuid, data_key, data_value) VALUES (?, ?, ?)",
                    playerUUID.toString(), dataKey, dataValue);
        });
    }

    @Override
    public String getPlayerData(UUID playerUUID, String dataKey) {
        // Null for no row, a stored NULL, or a failed query.
        return attempt("load " + dataKey + " of " + playerUUID, null, () -> queryOne(
                "SELECT data_value FROM " + playerData + " WHERE player_uuid = ? AND data_key = ?",
                rs -> rs.getString(1), playerUUID.toString(), dataKey));
    }

    // === Price History ===

    @Override
    public void savePriceHistory(String itemKey, double price) {
        // E.g. 12.5 is stored as 1250 cents.
        attempt("save price of " + itemKey, 0, () -> insert(
                "INSERT INTO " + priceHistory + " (item_key, price, created_at) VALUES (?, ?, ?)",
                itemKey, cents(MoneyUtil.of(price)), System.currentTimeMillis()));
    }

    /**
     * Rows are {UTC epoch day, average price in hundredths (rounded half up), number of sales},
     * oldest day first, covering today and the days - 1 days before it.
     */
    @Override
    public List<long[]> getDailyAveragePrices(String itemKey, int days) {
        // E.g. days 7 with today as epoch day 20000 starts at day 19994, covering 19994..20000;
        // days 1 covers today only.
        long since = (System.currentTimeMillis() / DAY_MS - days + 1) * DAY_MS;
        return attempt("load daily prices of " + itemKey, new ArrayList<>(), () -> query(
                "SELECT " + castToInt("created_at / " + DAY_MS) + " AS epoch_day, SUM(price) AS total,"
                        + " COUNT(*) AS sales FROM " + priceHistory + " WHERE item_key = ? AND created_at >= ?"
                        + " GROUP BY epoch_day ORDER BY epoch_day",
                rs -> {
                    long sales = rs.getLong("sales");
                    // Each group has at least one row, so sales is never 0. E.g. total 1001 over 2
                    // sales is 500.5, which rounds to 501.
                    long average = BigDecimal.valueOf(rs.getLong("total"))
                            .divide(BigDecimal.valueOf(sales), 0, MoneyUtil.ROUNDING).longValue();
                    return new long[] {rs.getLong("epoch_day"), average, sales};
                }, itemKey, since));
    }

    /** 0 when the item has no history. */
    @Override
    public double getAllTimeHigh(String itemKey) {
        // Division by 100.0 turns cents into currency units.
        return attempt("load highest price of " + itemKey, 0L, () -> scalar(
                "SELECT MAX(price) FROM " + priceHistory + " WHERE item_key = ?", itemKey)) / 100.0;
    }

    /** 0 when the item has no history. */
    @Override
    public double getAllTimeLow(String itemKey) {
        return attempt("load lowest price of " + itemKey, 0L, () -> scalar(
                "SELECT MIN(price) FROM " + priceHistory + " WHERE item_key = ?", itemKey)) / 100.0;
    }

    /** 0 when there is no sale since startTime (epoch ms). */
    @Override
    public double getAveragePrice(String itemKey, long startTime) {
        // An aggregate without GROUP BY always yields one row. E.g. sum 3000 over 4 sales gives
        // 7.5, not rounded to cents.
        return attempt("load average price of " + itemKey, 0.0, () -> queryOne(
                "SELECT SUM(price), COUNT(*) FROM " + priceHistory + " WHERE item_key = ? AND created_at >= ?",
                rs -> rs.getLong(2) == 0 ? 0.0 : (double) rs.getLong(1) / rs.getLong(2) / 100.0, itemKey, startTime));
    }

    @Override
    public void purgeOldPriceHistory(int retentionDays) {
        // The int is widened to long by DAY_MS, so large retention periods do not overflow.
        attempt("purge price history", 0, () -> update("DELETE FROM " + priceHistory + " WHERE created_at < ?",
                System.currentTimeMillis() - retentionDays * DAY_MS));
    }

    // === Stats ===
    // "Today" starts at midnight UTC, the day boundary the price history uses. The admin-shop
    // figures cover every logged trade, buys and sells alike.

    @Override
    public int countActiveChestShops() {
        return attempt("count chest shops", 0L, () -> scalar(
                "SELECT COUNT(*) FROM " + chestShops + " WHERE enabled = 1")).intValue();
    }

    @Override
    public int countTodayTransactions() {
        return attempt("count today's transactions", 0L, () -> scalar(
                "SELECT COUNT(*) FROM " + transactions + " WHERE created_at >= ?", startOfToday())).intValue();
    }

    @Override
    public double sumTodayRevenue() {
        // Cents from the summed totals turned into currency units; no trades gives 0.
        return attempt("sum today's revenue", 0L, () -> scalar(
                "SELECT SUM(total_price) FROM " + transactions + " WHERE created_at >= ?", startOfToday())) / 100.0;
    }

    /** Material name to units traded today, most first. */
    @Override
    public Map<String, Integer> getTopSellersToday(int limit) {
        Map<String, Integer> map = new LinkedHashMap<>();
        // Units tied on count are ordered by material name.
        for (Object[] row : attempt("load today's top sellers", new ArrayList<Object[]>(), () -> query(
                "SELECT material, SUM(quantity) AS units FROM " + transactions + " WHERE created_at >= ?"
                        + " GROUP BY material ORDER BY units DESC, material LIMIT ?",
                rs -> new Object[] {rs.getString("material"), rs.getInt("units")}, startOfToday(), limit))) {
            map.put((String) row[0], (Integer) row[1]);
        }
        return map;
    }

    private static long startOfToday() {
        // E.g. 129_600_000 (1.5 days) becomes 86_400_000, the midnight UTC that began day 1.
        return System.currentTimeMillis() / DAY_MS * DAY_MS;
    }

    // === JDBC helpers ===

    @FunctionalInterface
    private interface Row<T> {
        /**
         * Maps the current row only; the caller advances the cursor.
         */
        T map(ResultSet rs) throws SQLException;
    }

    @FunctionalInterface
    private interface Call<T> {
        /**
         * The unit of work attempt guards; may throw SQLException.
         */
        T run() throws SQLException;
    }

    /** Runs a call, logging a failure and answering the fallback instead. */
    private <T> T attempt(String what, T fallback, Call<T> call) {
        // RuntimeException is also caught, so mapping errors such as a malformed UUID answer the
        // fallback too.
        try {
            return call.run();
        } catch (SQLException | RuntimeException e) {
            logger.log(Level.SEVERE, "Storage: failed to " + what, e);
            return fallback;
        }
    }

    private <T> List<T> query(String sql, Row<T> row, Object... params) throws SQLException {
        // The whole result is copied into the list before the connection, statement and result set
        // close.
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<T> out = new ArrayList<>();
                while (rs.next()) out.add(row.map(rs));
                return out;
            }
        }
    }

    private <T> T queryOne(String sql, Row<T> row, Object... params) throws SQLException {
        // Reads every row and keeps the first; queries expecting several rows add LIMIT 1.
        List<T> list = query(sql, row, params);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first column of the first row; 0 for SQL NULL (e.g. MAX over no rows). */
    private Long scalar(String sql, Object... params) throws SQLException {
        // getLong already answers 0 for NULL, so value is null only when no row came back.
        Long value = queryOne(sql, rs -> rs.getLong(1), params);
        return value != null ? value : 0L;
    }

    private int update(String sql, Object... params) throws SQLException {
        // Answers the affected row count, which the upserts and atomic stock methods test.
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Returns the generated id. */
    private int insert(String sql, Object... params) throws SQLException {
        // RETURN_GENERATED_KEYS lets the new id be read back below.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Throwing makes a missing key count as a failure: -1 from attempt, or the
                // exception out of saveChestShop.
                if (!keys.next()) throw new SQLException("No id generated by: " + sql);
                return keys.getInt(1);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // JDBC parameters are numbered from 1, so params[0] binds to ?1.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
    }

    private static String placeholders(String columns) {
        // E.g. "a, b, c" becomes "?, ?, ?".
        return String.join(", ", Collections.nCopies(columns.split(", ").length, "?"));
    }

    private static String assignments(String columns) {
        // E.g. "a, b" becomes "a = ?, b = ?".
        return String.join(" = ?, ", columns.split(", ")) + " = ?";
    }

    private static Object[] append(Object[] values, Object last) {
        // Works on a copy; the array passed in is not changed.
        Object[] out = Arrays.copyOf(values, values.length + 1);
        out[values.length] = last;
        return out;
    }

    // === Value conversions ===

    /** Whole cents, rounded half up like every other money value; null stays null. */
    private static Long cents(BigDecimal value) {
        // The unscaled value of a number rounded to the money scale is its cent count, e.g. 12.35
        // gives 1235; an amount beyond a long throws ArithmeticException.
        return value == null ? null : MoneyUtil.round(value).unscaledValue().longValueExact();
    }

    private static BigDecimal money(ResultSet rs, String column) throws SQLException {
        // wasNull is checked after getLong to tell SQL NULL from a stored 0.
        long cents = rs.getLong(column);
        // Uses the same MoneyUtil.SCALE that cents relies on, so a value round-trips unchanged.
        return rs.wasNull() ? null : BigDecimal.valueOf(cents, MoneyUtil.SCALE);
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static String string(UUID value) {
        return value == null ? null : value.toString();
    }

    private static UUID uuid(String value) {
        // A malformed string throws IllegalArgumentException.
        return value == null ? null : UUID.fromString(value);
    }

    private static TransactionType type(String value) {
        // Needs the exact constant name written by name().
        return value == null ? null : TransactionType.valueOf(value);
    }

    /** Null for a name this server does not know. */
    private static Material material(String value) {
        if (value == null) return null;
        try {
            return Material.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
