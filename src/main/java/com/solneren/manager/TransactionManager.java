/*
 * Saves shop transactions and reads paged history through storage, always on async tasks. Logging
 * does nothing when the "transaction-log" module is off; otherwise, after the save, the entry is
 * passed to onTransactionLogged. History queries fetch pages of 45 entries and hand them to the
 * callback on the async thread.
 */
package com.solneren.manager;

import com.solneren.SolneRenPlugin;
import com.solneren.model.ShopTransaction;
import com.solneren.util.SchedulerUtil;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class TransactionManager {

    private final SolneRenPlugin plugin;

    public TransactionManager(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    public void logTransaction(ShopTransaction tx) {
        if (!plugin.getShopConfig().isModuleEnabled("transaction-log")) return;
        SchedulerUtil.runAsync(plugin, () -> {
            plugin.getStorage().saveTransaction(tx);
            plugin.getProFeatures().onTransactionLogged(tx);
        });
    }

    /**
     * Has an empty body and does nothing.
     */
    public void clearHistory() {}

    public void getPlayerHistory(UUID player, int page, Consumer<List<ShopTransaction>> callback) {
        SchedulerUtil.runAsync(plugin, () -> {
            // Pages are zero-based, so page 2 reads entries 90 through 134.
            List<ShopTransaction> txs = plugin.getStorage().getPlayerTransactions(player, 45, page * 45);
            callback.accept(txs);
        });
    }

    public void getRecentHistory(int page, Consumer<List<ShopTransaction>> callback) {
        SchedulerUtil.runAsync(plugin, () -> {
            List<ShopTransaction> txs = plugin.getStorage().getRecentTransactions(45, page * 45);
            callback.accept(txs);
        });
    }
}
