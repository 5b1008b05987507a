/*
 * Starts the plugin on the backend config.yml names, builds a category, a /sell sale, a sell-menu
 * exclusion and a chest shop, restarts, and checks that each came back from that backend. The
 * MariaDB case writes its own config with a fresh table prefix, and the after-each hook stops the
 * server before dropping those tables over a separate connection. A second test covers an unknown
 * type falling back to sqlite and an unreachable port disabling the plugin. Clicks clear the GUI
 * cooldown first, so scripted clicks in quick succession are all handled.
 */
package com.solneren.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.gui.shop.SellToShopHolder;
import com.solneren.model.ChestShop;
import com.solneren.util.GuiSecurity;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.SQLException;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The backend config.yml chooses, as the plugin runs on it across a restart. */
class StorageFactoryTest extends PluginTestBase {

    /** Set when a test stores in MariaDB, whose tables outlive the test folder. */
    private String prefix;

    @AfterEach
    void dropTables() throws SQLException {
        // Runs before the base class stops the server, so the plugin is stopped here first.
        if (server != null) server.stop();
        // The prefix is set only by writeMySQLConfig, so SQLite runs skip this. DROP TABLE IF
        // EXISTS also lets the unreachable-port test pass through, where the tables may never have
        // been made.
        if (prefix != null) MySQLStorageTest.dropTables(prefix);
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void keepsShopChestShopsHistoryAndPlayerDataAcrossARestart(String type) throws IOException {
        // The sqlite run writes no config.yml and takes the default backend; the log check after
        // the restart confirms which backend initialized.
        if (type.equals("mysql")) writeMySQLConfig(MySQLStorageTest.PORT);
        start();
        Player admin = join("Admin", true);
        // Slot 49 of the admin menu opens a chat prompt. The answer "Gems" is expected back after
        // the restart as a category named "gems", in lower case.
        server.command(admin, "/shop admin");
        click(admin, 49, ClickType.LEFT);
        server.chat(admin, "Gems");
        server.give(admin, new ItemStack(Material.IRON_INGOT, 4));
        // Selling four iron ingots gives both the transaction of quantity 4 and the single day of
        // average price checked after the restart.
        server.command(admin, "/sell");
        server.give(admin, new ItemStack(Material.DIAMOND, 2));
        server.command(admin, "/shop sell");
        // A right click on slot 0 of the sell menu marks diamond as excluded, which the restarted
        // plugin must still report.
        click(admin, 0, ClickType.RIGHT);
        Block chest = server.setBlock(server.world(), 3, 64, 3, Material.CHEST);
        // The wall sign faces south at z 4, one block in front of the chest at z 3; the shop is
        // later looked up by this sign position.
        Block sign = server.setBlock(server.world(), 3, 64, 4, Material.OAK_WALL_SIGN, BlockFace.SOUTH);
        server.run(() -> plugin.getChestShopManager().createShop(admin, sign, chest,
                new ItemStack(Material.EMERALD), new BigDecimal("9.50"), null));
        server.settle();

        restart();
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Storage initialized: " + type)));
        assertTrue(plugin.getCategoryManager().getAllCategories().stream().anyMatch(c -> c.getName().equals("gems")));
        assertEquals(1, plugin.getStorage().getDailyAveragePrices("IRON_INGOT", 1).size());
        ChestShop shop = plugin.getChestShopCache().getBySignLocation("world", 3, 64, 4);
        assertEquals(Material.EMERALD, shop.getCachedItem().getType());
        assertEquals(new BigDecimal("9.50"), shop.getBuyPrice());
        assertNull(shop.getSellPrice());
        Player again = join("Admin", true);
        // The newest transaction of the rejoined player is the /sell of four ingots.
        assertEquals(4, plugin.getStorage().getPlayerTransactions(again.getUniqueId(), 10, 0).get(0).getQuantity());
        server.command(again, "/shop sell");
        assertTrue(assertInstanceOf(SellToShopHolder.class, top(again).getHolder()).isExcluded(Material.DIAMOND));
        // Only the sqlite run may leave data.db, so a MariaDB run must not create the file.
        assertEquals(type.equals("sqlite"), Files.exists(dataFile("data.db")));
    }

    @Test
    void anUnknownTypeFallsBackToSqliteAndAnUnreachableDatabaseDisablesThePlugin() throws IOException {
        Files.createDirectories(dataFile(""));
        Files.writeString(dataFile("config.yml"), "storage:\n  type: postgres\n");
        start();
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Unknown storage type 'postgres', using sqlite.")));
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Storage initialized: sqlite")));
        assertTrue(Files.exists(dataFile("data.db")));

        server.stop();
        // Port 1 serves as an unreachable address, so initialization fails and the plugin disables
        // itself; the config's 3000 ms connection timeout bounds the wait.
        writeMySQLConfig(1);
        start();
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Failed to initialize storage!")));
        assertFalse(plugin.isEnabled());
    }

    /** MariaDB at the test settings, on the given port, under a table prefix of this test's own. */
    private void writeMySQLConfig(int port) throws IOException {
        // A new prefix per written config keeps these tables apart from other runs on the same
        // database and tells the after-each hook what to drop.
        prefix = MySQLStorageTest.newPrefix();
        Files.createDirectories(dataFile(""));
        // The string values are single-quoted so YAML reads them as strings; an empty password
        // becomes '' rather than a null value.
        Files.writeString(dataFile("config.yml"), String.join("\n", "storage:", "  type: mysql",
                "  table-prefix: " + prefix, "  mysql:", "    host: '" + MySQLStorageTest.HOST + "'",
                "    port: " + port, "    database: '" + MySQLStorageTest.DATABASE + "'",
                "    username: '" + MySQLStorageTest.USER + "'", "    password: '" + MySQLStorageTest.PASSWORD + "'",
                "    pool:", "      connection-timeout: 3000", ""));
    }

    /** A click after the player's pause: the GUI ignores clicks closer than 200 ms apart. */
    @Override
    protected void click(Player player, int rawSlot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        super.click(player, rawSlot, type);
    }
}
