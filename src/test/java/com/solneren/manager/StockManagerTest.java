/*
 * Starts the plugin with a ten-second restock check, makes four seeded items finite with different
 * starting stock and intervals, then advances the scheduler with server ticks and checks each
 * stock after each check. The finite helper saves the stock settings through the item manager. It
 * waits for that write to finish, then stores the starting stock directly. A restart then reloads
 * whatever the timer added.
 */
package com.solneren.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solneren.PluginTestBase;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class StockManagerTest extends PluginTestBase {

    @Test
    void restockTimerAddsTheAmountUpToMaxOncePerInterval() throws IOException {
        // The config goes into the data folder before start(), so the plugin starts with the
        // ten-second check interval.
        Files.createDirectories(dataFile(""));
        Files.writeString(dataFile("config.yml"), "stock:\n  restock-check-interval-seconds: 10\n");
        start();
        ShopItem coal = finite(Material.COAL, 10, 3600);
        ShopItem nearlyFull = finite(Material.DIAMOND, 60, 3600);
        ShopItem quick = finite(Material.EMERALD, 10, 1);
        ShopItem switchedOff = finite(Material.GOLD_INGOT, 10, 1);
        switchedOff.setEnabled(false);
        ShopItem infinite = plugin.getShopItemManager().getAllItems().stream()
                .filter(i -> i.getMaterial() == Material.COAL_BLOCK).findFirst().orElseThrow();

        // At 20 ticks a second, 200 ticks span one check. Each enabled finite item gains 16: 10 +
        // 16 = 26, and 60 + 16 = 76 is capped at 64. The disabled item and the infinite COAL_BLOCK
        // keep their stock.
        server.tick(200);
        assertEquals(26, coal.getCurrentStock());
        assertEquals(64, nearlyFull.getCurrentStock());
        assertEquals(26, quick.getCurrentStock());
        assertEquals(10, switchedOff.getCurrentStock());
        assertEquals(0, infinite.getCurrentStock());

        // Only the one-second interval has passed by the next check.
        sleep(1100);
        server.tick(200);
        assertEquals(26, coal.getCurrentStock());
        // The emerald's one-second interval has passed, so it gains 16 again: 26 + 16 = 42.
        assertEquals(42, quick.getCurrentStock());

        // The new instance reads stock from storage, so these values show that the restocks were
        // persisted.
        restart();
        assertEquals(26, plugin.getShopItemManager().getItem(coal.getId()).getCurrentStock());
        assertEquals(64, plugin.getShopItemManager().getItem(nearlyFull.getId()).getCurrentStock());
    }

    /** Makes the item finite: the stock given, max 64, 16 per restock, the interval in seconds. */
    private ShopItem finite(Material material, int stock, int interval) {
        ShopItem item = plugin.getShopItemManager().getAllItems().stream()
                .filter(i -> i.getMaterial() == material).findFirst().orElseThrow();
        item.setStockMode(StockMode.FINITE);
        item.setMaxStock(64);
        item.setRestockAmount(16);
        item.setRestockIntervalSeconds(interval);
        plugin.getShopItemManager().updateItem(item);
        // The update is written off the main thread; it must land before the stock is set below.
        server.settle();
        // The in-memory item and the stored row get the same starting stock, so a later reload
        // matches.
        item.setCurrentStock(stock);
        plugin.getStorage().updateStock(item.getId(), stock);
        return item;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so later code can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
