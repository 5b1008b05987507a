/*
 * Tests the price history screen, which is opened by shift-left-clicking an item in the ores
 * category. One diamond is bought at 150 and one sold at 75, and then the screen is checked for
 * all-time highs and lows, the averages over the 7-, 14- and 30-day ranges, and today's bar. Coal,
 * which has no trades, shows "none" and no average.
 */
package com.solneren.gui.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class PriceHistoryGuiTest extends ShopTestBase {

    private void openHistory(Player player, Material material) {
        browse(player, Material.DIAMOND);
        press(player, slotOf(player, material), ClickType.SHIFT_LEFT);
    }

    @Test
    void chartsTheDailyAverageOfBuysAndSells() {
        start();
        Player alice = player("Alice");
        economy().setBalance(alice, 1_000);
        browse(alice, Material.DIAMOND);
        // One diamond is bought at $150.00 through the buy screen.
        press(alice, slotOf(alice, Material.DIAMOND));
        press(alice, 15);
        browse(alice, Material.DIAMOND);
        // A right click opens the sell screen, and slot 15 sells the diamond back at $75.00, so
        // 1,000 − 150 + 75 = 925.
        press(alice, slotOf(alice, Material.DIAMOND), ClickType.RIGHT);
        press(alice, 15);
        assertEquals(925, balance(alice));

        openHistory(alice, Material.DIAMOND);
        String info = text(alice, 49);
        // The high and low are the two trade prices, and the average is (150 + 75) / 2 = 112.50.
        assertTrue(info.contains("All-time high: $150.00") && info.contains("All-time low: $75.00")
                && info.contains("7-day average: $112.50"), info);
        // Today's bar is the last of the seven columns, at the bottom row.
        assertTrue(text(alice, 34).contains("Average price: $112.50"), text(alice, 34));
        assertTrue(text(alice, 0).contains("High: $112.50"));
        // Slots 47 and 48 switch the range to 14 and 30 days; both ranges still cover only today's
        // two trades.
        press(alice, 47);
        assertTrue(text(alice, 49).contains("14-day average: $112.50"));
        press(alice, 48);
        assertTrue(text(alice, 49).contains("30-day average: $112.50"));

        openHistory(alice, Material.COAL);
        info = text(alice, 49);
        // With no trades, the high reads "none", no average line is shown, and the chart's top
        // label is $0.00.
        assertTrue(info.contains("All-time high: none") && !info.contains("average"), info);
        assertTrue(text(alice, 0).contains("High: $0.00"), text(alice, 0));
    }
}
