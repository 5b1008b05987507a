/*
 * Tracks stock for shop items, pairing each change with an atomic storage call and applying it to
 * the cached ShopItem only when storage reports success. INFINITE items skip storage entirely. A
 * repeating async task, started by startRestockTask and cancelled by stopRestockTask, tops up
 * enabled FINITE items by their restock amount once their interval has passed, and remembers
 * restock times in memory.
 */
package com.solneren.manager;

import com.solneren.SolneRenPlugin;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.SchedulerUtil;
import com.solneren.util.TaskHandle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StockManager {

    private final SolneRenPlugin plugin;
    /**
     * Null until startRestockTask is called.
     */
    private TaskHandle restockTask;
    /**
     * Item id to the epoch second of its last restock, held only in memory; a missing entry
     * defaults to 0, so after a restart every item is eligible on the first run.
     */
    private final Map<Integer, Long> lastRestockTime = new ConcurrentHashMap<>();

    public StockManager(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false for an unknown id and true without any change for INFINITE items. Otherwise it
     * returns the storage result, and only on success is the cached stock lowered, floored at 0.
     */
    public boolean deductStock(int itemId, int quantity) {
        ShopItem item = plugin.getShopItemManager().getItem(itemId);
        if (item == null) return false;

        if (item.getStockMode() == StockMode.INFINITE) {
            return true;
        }

        boolean success = plugin.getStorage().atomicDeductStock(itemId, quantity);
        if (success) {
            // Locking the item keeps this read-modify-write from losing updates made by the add
            // and restock paths, which lock the same object.
            synchronized (item) { item.setCurrentStock(Math.max(0, item.getCurrentStock() - quantity)); }
        }
        return success;
    }

    /**
     * Unknown ids and INFINITE items are ignored without logging; a failed storage add is logged.
     * The cached stock is capped at max stock, so current 95, max 100, add 10 gives 100.
     */
    public void addStock(int itemId, int quantity) {
        ShopItem item = plugin.getShopItemManager().getItem(itemId);
        if (item == null) return;

        if (item.getStockMode() == StockMode.INFINITE) {
            return;
        }

        boolean success = plugin.getStorage().atomicAddStock(itemId, quantity);
        if (success) {
            synchronized (item) { item.setCurrentStock(Math.min(item.getMaxStock(), item.getCurrentStock() + quantity)); }
        } else {
            plugin.getLogger().warning("Failed to add stock for item " + itemId + " (qty=" + quantity + ")");
        }
    }

    /**
     * Delegates to addStock with the same arguments.
     */
    public void restoreStock(int itemId, int quantity) {
        addStock(itemId, quantity);
    }

    public void startRestockTask() {
        // Converts seconds to server ticks at 20 per second, so 60 seconds gives 1200 ticks, used
        // as both the first delay and the period.
        long ticks = plugin.getShopConfig().getRestockCheckIntervalSeconds() * 20L;
        restockTask = SchedulerUtil.runAsyncTimer(plugin, this::restockAll, ticks, ticks);
    }

    public void stopRestockTask() {
        if (restockTask != null) restockTask.cancel();
    }

    private void restockAll() {
        long now = System.currentTimeMillis() / 1000L;
        for (ShopItem item : plugin.getShopItemManager().getAllItems()) {
            // Only enabled FINITE items below max stock with a positive interval go on.
            if (item.getStockMode() != StockMode.FINITE) continue;
            if (!item.isEnabled()) continue;
            if (item.getCurrentStock() >= item.getMaxStock()) continue;
            if (item.getRestockIntervalSeconds() <= 0) continue;

            long lastRestock = lastRestockTime.getOrDefault(item.getId(), 0L);
            // With interval 300 and a last restock at 1000, the item is skipped until now reaches
            // 1300.
            if (now - lastRestock < item.getRestockIntervalSeconds()) continue;

            // Adds at most the gap to max: amount 50, max 100, current 80 adds 20.
            int toAdd = Math.min(item.getRestockAmount(), item.getMaxStock() - item.getCurrentStock());
            if (toAdd > 0 && plugin.getStorage().atomicAddStock(item.getId(), toAdd)) {
                synchronized (item) { item.setCurrentStock(Math.min(item.getCurrentStock() + toAdd, item.getMaxStock())); }
                // The time is recorded only after a successful add, so a failed storage write is
                // tried again on the next run.
                lastRestockTime.put(item.getId(), now);
            }
        }
    }
}
