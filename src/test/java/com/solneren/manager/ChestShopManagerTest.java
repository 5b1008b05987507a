/*
 * Tests ChestShopManager's price parsing and its trade rules: tax rounding, stock counted across a
 * double chest and limited to exact matches, and refusals for self-trades, busy shops and shops
 * removed while a screen is open. It also tests the rollback after a failed payment. Most tests
 * open a diamond shop through ChestShopTestBase and let Bob trade from the sign's screen.
 */
package com.solneren.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.model.ChestShop;
import com.solneren.util.TransactionLock;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ChestShopManagerTest extends ChestShopTestBase {

    @Test
    void parsesPricesAsPlainDecimalsRoundedToCents() {
        // A leading zero is accepted, and 1.005 rounds half up to 1.01 rather than to the even
        // 1.00.
        assertEquals(new BigDecimal("5.00"), ChestShopManager.parsePrice("05"));
        assertEquals(new BigDecimal("1.01"), ChestShopManager.parsePrice("1.005"));
        assertEquals(new BigDecimal("7.00"), ChestShopManager.parsePrice(" 7 "));
        // Rejected forms: empty, no digit before or after the point, an explicit sign, the
        // non-finite words and a comma as the decimal mark. Each string is passed as the failure
        // message.
        for (String bad : new String[] {"", ".5", "5.", "+5", "NaN", "Infinity", "1,5"}) {
            assertNull(ChestShopManager.parsePrice(bad), bad);
        }
    }

    @Test
    void taxIsRoundedHalfUpAndDropsWithItsModule() {
        start();
        // A 0.10 buy-only shop with 5 diamonds; Alice is at 900 after the fee.
        openShop("0.10", null, 5);

        // 5% of 0.10 is 0.005, which rounds up to a cent.
        trade(20);
        // Alice gets 0.10 minus the 0.01 tax.
        assertEquals(900 + 0.09, economy().getBalance(owner), 1e-9);

        // The change is read at trade time, with no reload.
        plugin.getConfig().set("modules.sales-tax", false);
        trade(20);
        // The untaxed trade adds the full 0.10. Bob paid 0.20 for both trades, so the tax comes
        // out of the owner's share and is not added to the price.
        assertEquals(900 + 0.19, economy().getBalance(owner), 1e-9);
        assertEquals(1000 - 0.20, economy().getBalance(customer), 1e-9);
    }

    @Test
    void countsStockInBothHalvesOfADoubleChestAndOnlyTheShopItem() {
        start();
        openShop("1", null, 0);
        // The chest at x 4 stands next to the shop's chest, and each half is filled through its
        // own block inventory: 20 diamonds in one half, 30 and the renamed diamond in the other.
        server.setBlock(server.world(), 4, 64, 3, Material.CHEST);
        ItemStack renamed = new ItemStack(Material.DIAMOND);
        renamed.editMeta(meta -> meta.displayName(Component.text("Fake")));
        server.run(() -> {
            ((Chest) chest.getState()).getBlockInventory().addItem(new ItemStack(Material.DIAMOND, 20));
            ((Chest) server.world().getBlockAt(4, 64, 3).getState()).getBlockInventory()
                    .addItem(new ItemStack(Material.DIAMOND, 30), renamed);
        });

        use(customer, sign);
        // Slot 22's first lore line counts 20 + 30; the renamed diamond is left out.
        assertEquals("In stock: 50", server.call(() -> PlainTextComponentSerializer.plainText()
                .serialize(top(customer).getItem(22).getItemMeta().lore().get(0))));
        // Slot 13 asks for an amount, typed in chat, and slot 20 buys all 50 at 1 each, leaving
        // Bob 950.
        click(customer, 13, ClickType.LEFT);
        server.chat(customer, "50");
        click(customer, 20, ClickType.LEFT);
        assertEquals(50, count(customer, Material.DIAMOND));

        // Only the renamed diamond is left, and it is not what the shop sells.
        trade(20);
        assertTrue(lastMessage(customer).endsWith("The chest holds other items than the shop sells."),
                lastMessage(customer));
        assertEquals(950, economy().getBalance(customer), 1e-9);
    }

    @Test
    void refusesSelfTradesBusyShopsAndShopsRemovedMeanwhile() throws Exception {
        start();
        ChestShop shop = openShop("1", "1", 5);
        ChestShopManager manager = plugin.getChestShopManager();

        // Alice holds a diamond, so the sell attempt has something to sell and meets the
        // self-trade refusal.
        server.give(owner, new ItemStack(Material.DIAMOND));
        server.run(() -> manager.executeBuy(owner, shop, 1));
        assertTrue(lastMessage(owner).endsWith("can't trade with your own chest shop."), lastMessage(owner));
        server.run(() -> manager.executeSell(owner, shop, 1));
        assertTrue(lastMessage(owner).endsWith("can't trade with your own chest shop."), lastMessage(owner));

        // Another trade on the shop holds its lock for longer than the 5 s wait.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            // The same per-shop lock the manager takes, held on another thread so that the trade
            // on the main thread must wait.
            ReentrantLock lock = TransactionLock.getPlayerShopLock(shop.getId());
            lock.lock();
            locked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                lock.unlock();
            }
        });
        holder.start();
        // Trading only once the lock is surely held.
        locked.await();
        trade(20);
        release.countDown();
        // Joined so that the lock is free before the next part of the test.
        holder.join();
        assertTrue(lastMessage(customer).endsWith("This chest shop is busy. Please try again."), lastMessage(customer));
        assertEquals(1000, economy().getBalance(customer), 1e-9);

        // The screen opens first; the click on slot 20 comes after the removal, so the manager
        // must check again that the shop exists.
        use(customer, sign);
        server.run(() -> manager.removeShop(shop, owner));
        click(customer, 20, ClickType.LEFT);
        assertTrue(lastMessage(customer).endsWith("That chest shop no longer exists."), lastMessage(customer));
        assertEquals(1000, economy().getBalance(customer), 1e-9);
    }

    @Test
    void anUndoneSaleReturnsOnlyWhatReachedTheChest() {
        start();
        openShop("1", "1", 0);
        // The chest has room for one more diamond; the second is dropped above it.
        server.run(() -> {
            // 26 full stacks of dirt and 63 diamonds leave the 27-slot chest room for exactly one
            // more diamond.
            for (int i = 0; i < 26; i++) chestInventory().addItem(new ItemStack(Material.DIRT, 64));
            chestInventory().addItem(new ItemStack(Material.DIAMOND, 63));
        });
        // A 200% tax makes the seller's share negative, which the economy refuses.
        plugin.getConfig().set("chest-shops.transaction-tax-percent", 200);
        server.give(customer, new ItemStack(Material.DIAMOND, 2));
        use(customer, sign);
        // One click on slot 5 raises the amount to 2, and slot 24 sells both.
        click(customer, 5, ClickType.LEFT);
        click(customer, 24, ClickType.LEFT);

        assertTrue(lastMessage(customer).endsWith("The payment failed. The trade was undone."), lastMessage(customer));
        int dropped = server.call(() -> server.world().getEntities().stream().filter(Item.class::isInstance)
                .mapToInt(e -> ((Item) e).getItemStack().getAmount()).sum());
        // Both diamonds come back to Bob, either into his inventory or dropped as item entities.
        assertEquals(2, count(customer, Material.DIAMOND) + dropped);
        // The chest is back to 63, so the diamond that got in was taken out again.
        assertEquals(63, server.call(() -> chestInventory().all(Material.DIAMOND).values().stream()
                .mapToInt(ItemStack::getAmount).sum()));
    }

    /** Bob opens the trade screen and clicks buy (20) or sell (24) for one item. */
    private void trade(int slot) {
        use(customer, sign);
        click(customer, slot, ClickType.LEFT);
    }
}
