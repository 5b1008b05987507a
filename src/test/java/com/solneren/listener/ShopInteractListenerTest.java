/*
 * Covers players using a chest shop's sign or chest. Customers reach the trade screen and buy,
 * while the owner reaches an edit screen for prices, the chest and leaving. A sneaking owner goes
 * straight into the chest, and the sign editor stays shut. Creative players are refused, and a
 * shop whose chest goes mid-trade stays disabled after the chest returns.
 */
package com.solneren.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.gui.chestshop.ShopEditHolder;
import com.solneren.gui.chestshop.ShopTransactionHolder;
import com.solneren.model.ChestShop;

import io.papermc.paper.event.player.PlayerOpenSignEvent;

import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class ShopInteractListenerTest extends ChestShopTestBase {

    @Test
    void customerBuysThroughTheTradeScreen() {
        start();
        openShop("12.5", "8", 40);

        // Using the chest opens the same trade screen as using the sign.
        use(customer, chest);
        assertInstanceOf(ShopTransactionHolder.class, top(customer).getHolder());
        use(customer, sign);
        // After the click on slot 6 the quantity reads 16.
        click(customer, 6, ClickType.LEFT);
        assertEquals(16, ((ShopTransactionHolder) top(customer).getHolder()).getQuantity());
        click(customer, 20, ClickType.LEFT);

        assertTrue(lastMessage(customer).endsWith("You bought 16x Diamond for $200.00."), lastMessage(customer));
        assertEquals(800, economy().getBalance(customer), 1e-9);
        // chest-shops.transaction-tax-percent (5) of 200 stays with the server as tax.
        assertEquals(900 + 190, economy().getBalance(owner), 1e-9);
        assertEquals(16, count(customer, Material.DIAMOND));
        // 40 in stock less the 16 sold leaves 24, summed over every diamond stack in the chest.
        assertEquals(24, server.call(() -> chestInventory().all(Material.DIAMOND).values().stream()
                .mapToInt(s -> s.getAmount()).sum()));
    }

    @Test
    void ownerEditsPricesRestocksAndSneaksIntoTheChest() {
        start();
        ChestShop shop = openShop("12.5", "8", 0);

        use(owner, sign);
        assertInstanceOf(ShopEditHolder.class, top(owner).getHolder());
        // Slot 11 asks for the buy price in chat; a word is refused and the price stays at 12.50.
        click(owner, 11, ClickType.LEFT);
        server.chat(owner, "twenty");
        assertTrue(lastMessage(owner).endsWith("That is not a valid price."), lastMessage(owner));
        assertEquals(new BigDecimal("12.50"), shop.getBuyPrice());

        // An edited price keeps to the bounds that setup enforces (chest-shops.max-price 1000000).
        use(owner, sign);
        click(owner, 11, ClickType.LEFT);
        server.chat(owner, "2000000");
        assertTrue(lastMessage(owner).endsWith("The price must be between $0.01 and $1000000.00."),
                lastMessage(owner));
        // The refusal brings the edit screen back, so slot 13, the sell price, can be clicked at
        // once; 2000000 is refused there too.
        click(owner, 13, ClickType.LEFT);
        server.chat(owner, "2000000");
        assertEquals(new BigDecimal("12.50"), shop.getBuyPrice());
        assertEquals(new BigDecimal("8.00"), shop.getSellPrice());

        use(owner, sign);
        click(owner, 11, ClickType.LEFT);
        server.chat(owner, "20");
        // An accepted price rewrites the sign's third line, keeps the edit screen open and is
        // saved to storage.
        assertEquals("Buy $20.00", signLine(2));
        assertInstanceOf(ShopEditHolder.class, top(owner).getHolder());
        assertEquals(new BigDecimal("20.00"),
                plugin.getStorage().getChestShopById(shop.getId()).getBuyPrice());

        click(owner, 13, ClickType.LEFT);
        // Cancel at the sell-price prompt removes the sell price, and the sign's last line becomes
        // Buy only.
        server.chat(owner, "cancel");
        assertEquals("Buy only", signLine(3));
        assertNull(shop.getSellPrice());

        // Slot 15 shows the chest's own inventory.
        click(owner, 15, ClickType.LEFT);
        assertSame(chestInventory(), top(owner));

        use(owner, sign);
        // Slot 22 leaves the edit screen.
        click(owner, 22, ClickType.LEFT);
        assertTrue(!(top(owner).getHolder() instanceof ShopEditHolder));

        // A sneaking owner skips the edit screen and gets the chest directly.
        server.setSneaking(owner, true);
        use(owner, sign);
        assertSame(chestInventory(), top(owner));

        // The sign editor stays shut on a shop sign, also when opened other than by the click.
        assertNull(server.openSignEditor(owner));
        // A PlayerOpenSignEvent fired directly, rather than by a click, comes back cancelled.
        PlayerOpenSignEvent open = server.call(() -> {
            PlayerOpenSignEvent event = new PlayerOpenSignEvent(owner, (Sign) sign.getState(), Side.FRONT,
                    PlayerOpenSignEvent.Cause.INTERACT);
            Bukkit.getPluginManager().callEvent(event);
            return event;
        });
        assertTrue(open.isCancelled());
    }

    @Test
    void refusesCreativePlayersAndDisabledShops() {
        start();
        // A shop with no sell price and 5 in stock.
        ChestShop shop = openShop("12.5", null, 5);

        server.setGameMode(customer, GameMode.CREATIVE);
        use(customer, sign);
        assertTrue(lastMessage(customer).endsWith("can't use chest shops in creative mode."), lastMessage(customer));
        server.setGameMode(customer, GameMode.SURVIVAL);

        // A trade on a shop whose chest has gone disables it; later clicks are refused.
        use(customer, sign);
        // The chest at 3, 64, 3 disappears while the trade screen is open.
        server.setBlock(server.world(), 3, 64, 3, Material.AIR);
        click(customer, 20, ClickType.LEFT);
        assertTrue(lastMessage(customer).endsWith("The shop has been disabled."), lastMessage(customer));
        // Putting a chest back does not re-enable the shop, so using the sign is refused.
        server.setBlock(server.world(), 3, 64, 3, Material.CHEST);
        use(customer, sign);
        assertTrue(lastMessage(customer).endsWith("This chest shop is disabled."), lastMessage(customer));
        assertTrue(!shop.isEnabled());
        // The failed buy took no money.
        assertEquals(1000, economy().getBalance(customer), 1e-9);
    }
}
