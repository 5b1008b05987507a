/*
 * Covers the sell-to-shop screen opened by /shop sell. Right-click marks an item as excluded from
 * Sell All, shift-left opens its confirmation at the full held amount, and a plain left click
 * sells the whole stack. Slot 51 sells everything not excluded, and an exclusion survives both
 * reopening the screen and a restart.
 */
package com.solneren.gui.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class SellToShopGuiTest extends ShopTestBase {

    /**
     * Alice with 10 diamonds, 20 coal, 3 iron ingots and an elytra, looking at the sell screen;
     * the elytra is not offered there.
     */
    private Player carrier() {
        Player alice = player("Alice");
        give(alice, Material.DIAMOND, 10);
        give(alice, Material.COAL, 20);
        give(alice, Material.IRON_INGOT, 3);
        give(alice, Material.ELYTRA, 1);
        server.command(alice, "/shop sell");
        return alice;
    }

    private boolean excluded(Player player, Material material) {
        return text(player, slotOf(player, material)).contains("Excluded from Sell All");
    }

    @Test
    void sellsExcludesAndSellsAllButTheExcluded() {
        start();
        Player alice = carrier();
        assertInstanceOf(SellToShopHolder.class, top(alice).getHolder());
        assertFalse(top(alice).contains(Material.ELYTRA));
        assertFalse(excluded(alice, Material.COAL));

        // Right-clicking the coal marks it as excluded from Sell All.
        press(alice, slotOf(alice, Material.COAL), ClickType.RIGHT);
        assertTrue(excluded(alice, Material.COAL));
        press(alice, slotOf(alice, Material.DIAMOND), ClickType.SHIFT_LEFT);
        assertEquals(10, ((SellConfirmationHolder) top(alice).getHolder()).getQuantity());
        server.command(alice, "/shop sell");
        assertTrue(excluded(alice, Material.COAL));
        // Slot 47 leads back to the main shop.
        press(alice, 47);
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());

        // The exclusion still shows after the restart, so it is stored rather than held only in
        // memory.
        restart();
        Player again = carrier();
        assertTrue(excluded(again, Material.COAL));
        // A plain left click sells all 10 diamonds: 10 x 75.00 = 750.
        press(again, slotOf(again, Material.DIAMOND));
        assertEquals(0, count(again, Material.DIAMOND));
        assertEquals(750, balance(again));

        server.command(again, "/shop sell");
        // Sell All skips the excluded coal and takes the 3 iron ingots, adding 30 to the balance,
        // which is 10 each.
        press(again, 51);
        assertEquals(0, count(again, Material.IRON_INGOT));
        assertEquals(20, count(again, Material.COAL));
        assertEquals(780, balance(again));
    }
}
