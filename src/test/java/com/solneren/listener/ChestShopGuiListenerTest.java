/*
 * Exercises the chest-shop trade screen opened from the shop sign. It covers a quantity typed
 * after clicking slot 13, selling through slot 24, and refusals on stock, the customer's money or
 * items, the owner's money and a missing sell price. The refused trades here move no money and no
 * items.
 */
package com.solneren.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.gui.chestshop.ShopTransactionHolder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ChestShopGuiListenerTest extends ChestShopTestBase {

    @Test
    void customerSellsATypedQuantity() {
        start();
        openShop("12.5", "8", 0);
        server.give(customer, new ItemStack(Material.DIAMOND, 10));

        use(customer, sign);
        click(customer, 13, ClickType.LEFT);
        // A word is not read as a number, so the quantity prompt refuses it.
        server.chat(customer, "ten");
        assertTrue(lastMessage(customer).endsWith("That is not a valid amount."), lastMessage(customer));

        use(customer, sign);
        click(customer, 13, ClickType.LEFT);
        server.chat(customer, "10");
        assertEquals(10, ((ShopTransactionHolder) top(customer).getHolder()).getQuantity());
        click(customer, 24, ClickType.LEFT);

        assertTrue(lastMessage(customer).endsWith("You sold 10x Diamond for $76.00."), lastMessage(customer));
        assertEquals(0, count(customer, Material.DIAMOND));
        assertEquals(10, server.call(() -> chestInventory().all(Material.DIAMOND).get(0).getAmount()));
        // The owner pays the full 80, going from 900 down to 820; only the customer's side is
        // taxed.
        assertEquals(820, economy().getBalance(owner), 1e-9);
        // 80 less the 5% chest-shop tax.
        assertEquals(1076, economy().getBalance(customer), 1e-9);
    }

    @Test
    void refusesTradesThatCannotBeMet() {
        start();
        openShop("12.5", "8", 3);

        use(customer, sign);
        // Three clicks on slot 5 raise the quantity past the 3 in stock, so the buy at slot 20 is
        // refused.
        for (int i = 0; i < 3; i++) click(customer, 5, ClickType.LEFT);
        click(customer, 20, ClickType.LEFT);
        assertTrue(lastMessage(customer).endsWith("Not enough stock. Only 3 left."), lastMessage(customer));

        // One cent short of a single diamond at 12.50.
        economy().setBalance(customer, 12.49);
        trade(customer, 20);
        assertTrue(lastMessage(customer).endsWith("You need $12.50 for this."), lastMessage(customer));
        assertEquals(12.49, economy().getBalance(customer), 1e-9);

        trade(customer, 24);
        assertTrue(lastMessage(customer).endsWith("You don't have 1 of this item."), lastMessage(customer));

        server.give(customer, new ItemStack(Material.DIAMOND));
        // The customer now holds one diamond, but the owner is one cent short of the 8.00 sell
        // price.
        economy().setBalance(owner, 7.99);
        trade(customer, 24);
        assertTrue(lastMessage(customer).endsWith("The shop owner can't afford to buy this."), lastMessage(customer));
        assertEquals(1, count(customer, Material.DIAMOND));

        use(owner, sign);
        click(owner, 13, ClickType.LEFT);
        // Typing cancel at the owner's sell-price prompt clears the sell price, so the next sell
        // is refused outright.
        server.chat(owner, "cancel");
        trade(customer, 24);
        assertTrue(lastMessage(customer).endsWith("This chest shop has no sell price."), lastMessage(customer));

        // None of the refused trades moved the chest's 3 diamonds or either balance.
        assertEquals(3, server.call(() -> chestInventory().all(Material.DIAMOND).get(0).getAmount()));
        assertEquals(12.49, economy().getBalance(customer), 1e-9);
        assertEquals(7.99, economy().getBalance(owner), 1e-9);
    }

    /** Opens the trade screen and clicks buy (20) or sell (24) at the starting quantity of one. */
    private void trade(Player player, int slot) {
        use(player, sign);
        click(player, slot, ClickType.LEFT);
    }
}
