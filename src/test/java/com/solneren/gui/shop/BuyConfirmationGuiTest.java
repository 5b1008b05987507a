/*
 * Tests the buy confirmation screen reached from the ores category, using the helpers of
 * ShopTestBase. The tests cover adjusting the quantity and paying, refusals for low funds, an
 * unbuyable item, low stock and a full inventory, holding back the last unit of a finite dynamic
 * item, and cancellation through ShopBuyEvent. Every refusal is checked to leave the balance and
 * the diamond count unchanged.
 */
package com.solneren.gui.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.solneren.event.ShopBuyEvent;

import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BuyConfirmationGuiTest extends ShopTestBase {

    /** Left-clicks the material in its category (ores: icon DIAMOND). */
    private void openBuy(Player player, Material material) {
        // The ores category is opened through its DIAMOND icon, and then the wanted material is
        // pressed inside it.
        browse(player, Material.DIAMOND);
        press(player, slotOf(player, material));
    }

    private int quantity(Player player) {
        return ((BuyConfirmationHolder) top(player).getHolder()).getQuantity();
    }

    @Test
    void adjustsTheQuantityTakesTheMoneyAndGivesTheItems() {
        start();
        Player alice = player("Alice");
        economy().setBalance(alice, 10_000);

        openBuy(alice, Material.DIAMOND);
        assertEquals(1, quantity(alice));
        // Starting from 1, each pair is a slot and the quantity expected after pressing it, ending
        // at 10.
        int[][] steps = {{23, 64}, {4, 54}, {3, 1}, {22, 10}, {21, 11}, {5, 10}};
        for (int[] step : steps) {
            press(alice, step[0]);
            assertEquals(step[1], quantity(alice));
        }
        // Slot 15 confirms the purchase: 10 diamonds at $150.00 each cost 1,500, leaving 8,500 of
        // 10,000.
        press(alice, 15);

        assertEquals(8_500, balance(alice));
        assertEquals(10, count(alice, Material.DIAMOND));
        assertEquals("You bought 10x Diamond for $1,500.00.", said(alice));
    }

    @Test
    void refusesWithoutTakingMoneyOrStock() {
        start();
        Player alice = player("Alice");
        economy().setBalance(alice, 100);
        openBuy(alice, Material.DIAMOND);
        // A balance of 100 is below the 150 needed for one diamond.
        press(alice, 15);
        assertEquals("You need $150.00 to buy 1x Diamond.", said(alice));

        server.run(() -> {
            // The price change is saved through updateItem on the server thread; with a zero buy
            // price, pressing coal keeps the browse screen open.
            item(Material.COAL).setBuyPrice(BigDecimal.ZERO);
            plugin.getShopItemManager().updateItem(item(Material.COAL));
        });
        browse(alice, Material.DIAMOND);
        press(alice, slotOf(alice, Material.COAL));
        assertEquals("This item can't be bought.", said(alice));
        assertInstanceOf(CategoryBrowseHolder.class, top(alice).getHolder());

        economy().setBalance(alice, 10_000);
        // This gives the diamond a finite stock of 5, as the assertion further down reads back.
        stock(item(Material.DIAMOND), 5, 64, false);
        openBuy(alice, Material.DIAMOND);
        // From a quantity of 1, slot 22 raises it to 10, more than the 5 in stock.
        press(alice, 22);
        press(alice, 15);
        assertEquals("Not enough stock. Only 5 left.", said(alice));
        assertEquals(5, item(Material.DIAMOND).getCurrentStock());

        // Thirty-six stacks of dirt fill the player's 36 main inventory slots, so no diamond can
        // fit.
        for (int i = 0; i < 36; i++) server.give(alice, new ItemStack(Material.DIRT, 64));
        openBuy(alice, Material.DIAMOND);
        press(alice, 15);
        assertEquals("You don't have enough inventory space.", said(alice));

        // None of the refusals above took money or handed out diamonds.
        assertEquals(10_000, balance(alice));
        assertEquals(0, count(alice, Material.DIAMOND));
    }

    @Test
    void keepsTheLastItemOfAFiniteDynamicItem() {
        start();
        Player alice = player("Alice");
        economy().setBalance(alice, 100_000);
        // The diamond becomes a finite dynamic item with 10 in stock.
        stock(item(Material.DIAMOND), 10, 20, true);

        openBuy(alice, Material.DIAMOND);
        // Slot 23 asks for 64 while 10 are in stock, and the purchase ends with 9 bought and 1
        // left.
        press(alice, 23);
        press(alice, 15);
        assertEquals(9, count(alice, Material.DIAMOND));
        assertEquals(1, item(Material.DIAMOND).getCurrentStock());

        openBuy(alice, Material.DIAMOND);
        press(alice, 15);
        assertEquals("The last item in stock can't be bought.", said(alice));
        assertEquals(9, count(alice, Material.DIAMOND));

        // Without the protection one unit is still held back, so an empty item sells nothing.
        server.run(() -> plugin.getConfig().set("dynamic-pricing.protect-last-item", false));
        // With the protection off and the stock set to 0, the same refusal message appears, and
        // the balance, the count and the stock all stay as they were.
        stock(item(Material.DIAMOND), 0, 20, true);
        double before = balance(alice);
        openBuy(alice, Material.DIAMOND);
        press(alice, 15);
        assertEquals("The last item in stock can't be bought.", said(alice));
        assertEquals(before, balance(alice));
        assertEquals(9, count(alice, Material.DIAMOND));
        assertEquals(0, item(Material.DIAMOND).getCurrentStock());
    }

    /**
     * A listener that cancels every ShopBuyEvent; it is registered on the server thread in the
     * test below.
     */
    public static class Refuse implements Listener {
        @EventHandler
        public void on(ShopBuyEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void aCancelledShopBuyEventStopsThePurchase() {
        start();
        Player alice = player("Alice");
        economy().setBalance(alice, 1_000);
        server.run(() -> Bukkit.getPluginManager().registerEvents(new Refuse(), plugin));

        openBuy(alice, Material.DIAMOND);
        press(alice, 15);

        // The cancelled event leaves the full balance, and no diamonds are handed out.
        assertEquals(1_000, balance(alice));
        assertEquals(0, count(alice, Material.DIAMOND));
    }
}
