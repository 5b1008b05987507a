/*
 * Starts the plugin on a test server and checks the whole plugin lifecycle: what the first enable
 * creates, how it refuses to run without Vault, how it upgrades an old config and messages file,
 * how it clears orphaned items on startup, what disabling stops, and that the update check runs
 * off the main thread. Each test starts with `start()` (or `start` with a plugin list), which sets
 * `plugin` and `server`. Tests that need a second startup call `restart()`, so they can check what
 * survived in storage. The two private helpers read the server's scheduler and log.
 */
package com.solneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.shop.MainShopHolder;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.util.UpdateChecker;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.Test;

class SolneRenPluginTest extends PluginTestBase {

    @Test
    void enablesAndOpensTheMainShop() {
        start();
        assertTrue(plugin.isEnabled());
        // The exact enable line with the version is checked, so a version bump must update this
        // string.
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("SolneRen v1.0.0 enabled!")));
        // A fresh data folder is seeded with 9 default categories.
        assertEquals(9, plugin.getCategoryManager().getAllCategories().size());
        // All of these files exist after the first enable; the message names the file that is
        // missing.
        for (String file : List.of("config.yml", "lang/en_US.yml", "guis/main-shop.yml", "guis/sell-to-shop.yml", "data.db")) {
            assertTrue(Files.exists(dataFile(file)), file);
        }
        // metrics: true (the default) starts bStats, which keeps its server id next to the plugins.
        assertTrue(Files.exists(serverDir.resolve("plugins/bStats/config.yml")));

        Player alice = join("Alice", false);
        server.command(alice, "/shop");
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());
    }

    @Test
    void withoutVaultItSaysSoAndDisablesItself() {
        // Only LuckPerms is present here, so the Vault dependency is absent.
        start("LuckPerms");
        assertFalse(plugin.isEnabled());
        assertTrue(logged("SolneRen requires Vault"));
        // It stops before storage.
        assertFalse(Files.exists(dataFile("data.db")));
    }

    @Test
    void configUpkeepAddsMissingKeysFallsBackToEnglishAndMigratesMessages() throws IOException {
        Files.createDirectories(dataFile(""));
        // A config that lacks most keys, has a language with no file, and has a custom max price,
        // so the test can check both what upkeep adds and what it keeps.
        Files.writeString(dataFile("config.yml"), "metrics: false\nlanguage: xx\nshop:\n  max-price: 500\n");
        // A legacy top-level messages.yml, which startup is expected to move into lang/en_US.yml.
        Files.writeString(dataFile("messages.yml"), "prefix: '[Old] '\n");
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml").toFile());
        // Existing values survive: the 500 and the unknown language stay as written, while 0.5 and
        // sqlite are defaults filled in.
        assertEquals(500, config.getInt("shop.max-price"));
        assertEquals("xx", config.getString("language"));
        assertEquals(0.5, config.getDouble("shop.sell-price-multiplier"));
        assertEquals("sqlite", config.getString("storage.type"));
        assertTrue(logged("Language file xx.yml not found, falling back to en_US"));
        // The old file became en_US.yml, completed with the keys it lacked.
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(dataFile("lang/en_US.yml").toFile());
        assertEquals("[Old] ", lang.getString("prefix"));
        assertTrue(lang.contains("no-permission"));
        Player alice = join("Alice", false);
        server.command(alice, "/shop history");
        // The old prefix reaches players, so the migrated file is the one in use.
        assertTrue(lastMessage(alice).startsWith("[Old] "), lastMessage(alice));
        // metrics: false keeps bStats from starting.
        assertFalse(Files.exists(serverDir.resolve("plugins/bStats")));
    }

    @Test
    void startupSoftDeletesItemsWhoseCategoryIsGone() {
        start();
        ShopCategory ores = plugin.getCategoryManager().getAllCategories().stream()
                .filter(c -> c.getName().equals("ores")).findFirst().orElseThrow();
        // The count is taken before the row is deleted so the log line can be matched exactly
        // after restart.
        int items = plugin.getShopItemManager().getItemsByCategory(ores.getId()).size();
        // Only the row goes, as when the database is edited by hand: the items stay enabled.
        plugin.getStorage().deleteCategory(ores.getId());

        restart();
        assertTrue(logged("Removed " + items + " orphaned shop item(s) whose category no longer exists."));
        assertTrue(plugin.getShopItemManager().getItemsByCategory(ores.getId()).isEmpty());
        // The items are still in storage but are disabled, so the cleanup is a soft delete and not
        // a row removal.
        assertTrue(plugin.getStorage().getItemsByCategory(ores.getId()).stream().noneMatch(ShopItem::isEnabled));
    }

    @Test
    void disablingStopsTheRestockTaskAndClosesStorage() {
        start();
        // The restock task is the plugin's only asynchronous pending task that
        // `restockTaskScheduled` looks for.
        assertTrue(restockTaskScheduled());
        // The loader alone: the plugin manager would also cancel all the plugin's tasks and so hide
        // a restock task the plugin left running.
        server.run(() -> new JavaPluginLoader(server).disablePlugin(plugin));
        assertFalse(restockTaskScheduled());
        // An empty result after disable shows the storage no longer serves data.
        assertTrue(plugin.getStorage().getAllCategories().isEmpty());

        restart();
        // After restart the 9 categories come back from storage; the missing "seeding" log line
        // shows they were not reseeded.
        assertEquals(9, plugin.getCategoryManager().getAllCategories().size());
        assertFalse(logged("seeding"));
    }

    @Test
    void updateCheckRunsOffTheMainThreadAndOnlyLogs() {
        start();
        assertTrue(plugin.isEnabled());
        // The handler may run on an async thread, so the list is thread-safe.
        List<String> threads = new CopyOnWriteArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getMessage();
                // Only the update checker's own outcome lines are recorded, whether it finds the
                // same version or a different one.
                if (message.contains("Update check") || message.contains("A different version")) {
                    threads.add(Thread.currentThread().getName());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.run(() -> UpdateChecker.check(plugin, 133827));
        // Waits for the asynchronous check to finish before the thread names are read.
        server.settle();
        assertEquals(1, threads.size());
        // The one outcome was logged off the main server thread, and no errors were raised, so the
        // check only logs.
        assertNotEquals("Server thread", threads.get(0));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    private boolean restockTaskScheduled() {
        // Matches tasks owned by this plugin that are not synchronous, which here means the
        // repeating restock task.
        return server.getScheduler().getPendingTasks().stream().anyMatch(t -> t.getOwner() == plugin && !t.isSync());
    }

    private boolean logged(String text) {
        return server.logs().stream().anyMatch(l -> l.contains(text));
    }
}
