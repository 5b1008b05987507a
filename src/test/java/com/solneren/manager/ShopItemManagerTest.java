/*
 * Tests the shop-item manager through /shop admin prices and through direct updates. It covers
 * percent changes to every item's buy or sell price, the 0.01 floor and its persistence across a
 * restart, refusals for bad words, bad numbers and missing permission, and category lists that
 * stay right when an item is restored or moved. The expected numbers rely on the default
 * catalogue: coal at 5.00 buy and 2.50 sell, diamond at 150.00 buy.
 */
package com.solneren.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.model.ShopItem;

import java.math.BigDecimal;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ShopItemManagerTest extends PluginTestBase {

    @Test
    void adminPricesChangesEveryItemAndClampsAtTheMinimum() {
        start();
        Player admin = join("Admin", true);
        // The confirmation message must report this total.
        int count = plugin.getShopItemManager().getAllItems().size();

        server.command(admin, "/shop admin prices increase buy 10");
        assertEquals("[Shop] buy prices increased by 10.0% for " + count + " items.", lastMessage(admin));
        // 5.00 × 1.10 = 5.50 and 150 × 1.10 = 165. The sell price stays 2.50 because only buy was
        // named.
        assertEquals(new BigDecimal("5.50"), item(Material.COAL).getBuyPrice());
        assertEquals(new BigDecimal("165.00"), item(Material.DIAMOND).getBuyPrice());
        assertEquals(new BigDecimal("2.50"), item(Material.COAL).getSellPrice());

        // Two 99% cuts take 2.50 below a cent, where the price is clamped to 0.01.
        server.command(admin, "/shop admin prices decrease sell 99");
        server.command(admin, "/shop admin prices decrease sell 99");
        assertEquals(new BigDecimal("0.01"), item(Material.COAL).getSellPrice());

        // Restarting on the same folder shows the new prices were stored, not only cached.
        restart();
        assertEquals(new BigDecimal("5.50"), item(Material.COAL).getBuyPrice());
        assertEquals(new BigDecimal("0.01"), item(Material.COAL).getSellPrice());
    }

    @Test
    void adminPricesRefusesWrongWordsAndPercents() {
        start();
        Player admin = join("Admin", true);
        String usage = "[Shop] Usage: /shop admin prices <increase|decrease> <buy|sell> <percent>";
        String range = "[Shop] The percent must be above 0, at most 99 to decrease and 1000 to increase.";
        // Wrong action, wrong field and a missing percent give the usage line; "ten" fails
        // parsing. 0, 1001, 100 to decrease and NaN all fail the range check.
        String[][] cases = {
                {"raise buy 10", usage}, {"increase cost 10", usage}, {"increase buy", usage},
                {"increase buy ten", "[Shop] That is not a valid number."},
                {"increase buy 0", range}, {"increase buy 1001", range}, {"decrease sell 100", range},
                {"decrease sell NaN", range}};
        for (String[] c : cases) {
            server.command(admin, "/shop admin prices " + c[0]);
            assertEquals(c[1], lastMessage(admin), c[0]);
        }
        // No refused command changed any price.
        assertEquals(new BigDecimal("5.00"), item(Material.COAL).getBuyPrice());
        assertEquals(new BigDecimal("2.50"), item(Material.COAL).getSellPrice());

        Player bob = join("Bob", false);
        server.command(bob, "/shop admin prices increase buy 10");
        assertEquals("[Shop] You don't have permission to do that.", lastMessage(bob));
    }

    @Test
    void restoringADisabledItemListsItOnce() {
        start();
        ShopItemManager items = plugin.getShopItemManager();
        ShopItem emerald = item(Material.EMERALD);
        // Disabling the emerald first, so that the create below meets an existing, disabled entry
        // for the same material.
        emerald.setEnabled(false);
        items.updateItem(emerald);
        server.settle();

        ShopItem again = new ShopItem();
        again.setCategoryId(emerald.getCategoryId());
        again.setMaterial(Material.EMERALD);
        items.createItem(again);
        server.settle();
        // Counting by the old id: the restored emerald must appear exactly once in its category.
        assertEquals(1, items.getAllItemsByCategory(emerald.getCategoryId()).stream()
                .filter(i -> i.getId() == emerald.getId()).count());
    }

    @Test
    void anItemMovedToAnotherCategoryLeavesTheOldOne() {
        start();
        ShopItemManager items = plugin.getShopItemManager();
        ShopItem coal = item(Material.COAL);
        int ores = coal.getCategoryId();
        // The first category other than coal's; orElseThrow fails the test if the catalogue has
        // only one category.
        int other = items.getAllItems().stream().mapToInt(ShopItem::getCategoryId).filter(c -> c != ores)
                .findFirst().orElseThrow();
        coal.setCategoryId(other);
        items.updateItem(coal);
        server.settle();
        // The move must drop coal from the old category's list as well as add it to the new one.
        assertFalse(items.getAllItemsByCategory(ores).contains(coal));
        assertTrue(items.getAllItemsByCategory(other).contains(coal));
    }

    private ShopItem item(Material material) {
        return plugin.getShopItemManager().getAllItems().stream()
                .filter(i -> i.getMaterial() == material).findFirst().orElseThrow();
    }
}
