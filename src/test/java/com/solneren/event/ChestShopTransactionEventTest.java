/*
 * Checks that a listener for ChestShopTransactionEvent can cancel a chest-shop trade or replace
 * its price. The shop buys at 12.50 and sells at 8.00; slot 20 buys and slot 24 sells. The
 * customer starts at 1000 and the owner at 900. A cancelled trade moves no item and no money. With
 * the price set to 3.00, whoever receives the money loses the tax computed on the original total:
 * 0.63 (5% of 12.50, rounded) on the buy and 0.40 on the sell.
 */
package com.solneren.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;

import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class ChestShopTransactionEventTest extends ChestShopTestBase {

    /**
     * Read by the listener on each event, so the test can switch the listener's behaviour between
     * trades.
     */
    private boolean cancel = true;

    @Test
    void listenersCancelTradesOrChangeTheirPrice() {
        start();
        openShop("12.5", "8", 5);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(ChestShopTransactionEvent event) {
                if (cancel) event.setCancelled(true);
                else event.setPrice(new BigDecimal("3.00"));
            }
        }, plugin);

        trade(20);
        assertTrue(lastMessage(customer).endsWith("The trade was cancelled."), lastMessage(customer));
        assertEquals(0, count(customer, Material.DIAMOND));
        assertEquals(1000, economy().getBalance(customer), 1e-9);

        // The tax stays the one worked out on the original total: 5% of 12.50, then of 8.00.
        cancel = false;
        trade(20);
        assertEquals(1, count(customer, Material.DIAMOND));
        // The customer pays the replaced price, 3, not 12.50.
        assertEquals(1000 - 3, economy().getBalance(customer), 1e-9);
        // The owner gets 3 minus 0.63, the tax on the original 12.50.
        assertEquals(900 + 3 - 0.63, economy().getBalance(owner), 1e-9);
        trade(24);
        assertEquals(0, count(customer, Material.DIAMOND));
        // On the sale, the customer receives 3 minus 0.40, the tax on the original 8.00.
        assertEquals(1000 - 3 + 3 - 0.40, economy().getBalance(customer), 1e-9);
        assertEquals(900 - 0.63, economy().getBalance(owner), 1e-9);
    }

    private void trade(int slot) {
        use(customer, sign);
        click(customer, slot, ClickType.LEFT);
    }
}
