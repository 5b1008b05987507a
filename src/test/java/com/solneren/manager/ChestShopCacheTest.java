/*
 * Checks, through /shop list, stats, edit and remove, that the chest-shop cache finds a shop by
 * its owner, by its id and by the sign or chest a player looks at. It also checks that removing
 * one of two shops on a shared chest leaves the other one cached and still protecting the chest.
 * Each test starts the plugin, builds shops through the setup screen driven by ChestShopTestBase,
 * then reads the last chat lines.
 */
package com.solneren.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.gui.chestshop.ShopEditHolder;
import com.solneren.model.ChestShop;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The cache's lookups by owner, looked-at block and id, through the commands built on them. */
class ChestShopCacheTest extends ChestShopTestBase {

    @Test
    void listEditRemoveAndStatsFindTheRightShop() {
        start();
        // Alice owns a diamond shop that buys at 12.50 and sells at 8 and holds 10 diamonds; Bob
        // joins as the customer.
        ChestShop shop = openShop("12.5", "8", 10);
        String id = String.valueOf(shop.getId());
        // Both players repeat commands at test speed, so they skip the command cooldown.
        server.grant(owner, "solneren.bypass.cooldown");
        server.grant(customer, "solneren.bypass.cooldown");

        server.command(owner, "/shop list");
        // The listing gives the sign's position, which is (3, 64, 4) because placeChestAndSign(3,
        // 3) hangs the sign at z + 1. The prices are shown with two decimals.
        assertEquals(List.of("Chest shops (1):",
                "#" + id + " DIAMOND at world (3, 64, 4) - buy $12.50, sell $8.00"), tail(owner, 2));
        server.command(customer, "/shop list");
        // Bob owns no shop, so his list is empty even though Alice's shop exists.
        assertTrue(lastMessage(customer).endsWith("No chest shops found."), lastMessage(customer));

        // Bob buys 3 and sells 1 back: only the buy counts towards revenue and units.
        use(customer, sign);
        // Starting from one, the two clicks on slot 5 bring the amount to 3 before slot 20 buys. 3
        // × 12.50 gives the 37.50 revenue checked below.
        click(customer, 5, ClickType.LEFT);
        click(customer, 5, ClickType.LEFT);
        click(customer, 20, ClickType.LEFT);
        use(customer, sign);
        // The sale back to the shop adds a second transaction but no revenue and no items sold.
        click(customer, 24, ClickType.LEFT);
        server.command(owner, "/shop stats " + id);
        assertEquals(List.of("Chest shop #" + id + " stats:", "Revenue: $37.50", "Items sold: 3",
                "Transactions: 2"), tail(owner, 4));
        // A non-numeric id, an unknown id and another player's id each get their own refusal.
        server.command(owner, "/shop stats abc");
        assertTrue(lastMessage(owner).endsWith("That is not a valid shop ID."), lastMessage(owner));
        server.command(owner, "/shop stats 999");
        assertTrue(lastMessage(owner).endsWith("That chest shop no longer exists."), lastMessage(owner));
        server.command(customer, "/shop stats " + id);
        assertTrue(lastMessage(customer).endsWith("This is not your chest shop."), lastMessage(customer));

        // Alice has not looked at any block yet, so edit has no shop to find.
        server.command(owner, "/shop edit");
        assertTrue(lastMessage(owner).endsWith("Look at a chest shop sign or chest."), lastMessage(owner));
        // Bob's look finds the shop by its sign, but the owner check refuses both edit and remove.
        server.lookAt(customer, sign);
        server.command(customer, "/shop edit");
        assertTrue(lastMessage(customer).endsWith("This is not your chest shop."), lastMessage(customer));
        server.command(customer, "/shop remove");
        assertTrue(lastMessage(customer).endsWith("This is not your chest shop."), lastMessage(customer));

        // Looking at the chest instead of the sign finds the same shop.
        server.lookAt(owner, chest);
        server.command(owner, "/shop edit");
        assertInstanceOf(ShopEditHolder.class, top(owner).getHolder());
        server.command(owner, "/shop remove");
        assertTrue(lastMessage(owner).endsWith("Chest shop removed."), lastMessage(owner));
        assertEquals(0, plugin.getChestShopCache().size());
    }

    @Test
    void aShopSharingItsChestKeepsItWhenTheOtherIsRemoved() {
        start();
        // Two signs on one chest, set up at the same time, so neither sees the other's shop yet.
        placeChestAndSign(3, 3);
        Block first = sign;
        // A second wall sign faces north on the chest's other side, at z 2.
        Block second = server.setBlock(server.world(), 3, 64, 2, Material.OAK_WALL_SIGN, BlockFace.NORTH);
        owner = joinWith("Alice", 1000);
        customer = joinWith("Bob", 1000);
        server.give(owner, new ItemStack(Material.DIAMOND));
        server.give(customer, new ItemStack(Material.DIAMOND));
        server.writeSign(owner, first, "[Shop]");
        server.writeSign(customer, second, "[Shop]");
        fillSetup(owner, Material.DIAMOND, "10", null);
        // fillSetup returns the shop the cache holds for the field sign, so sign must point at
        // Bob's sign before his setup.
        sign = second;
        ChestShop bobs = fillSetup(customer, Material.DIAMOND, "20", null);

        server.lookAt(owner, first);
        server.command(owner, "/shop remove");
        assertTrue(lastMessage(owner).endsWith("Chest shop removed."), lastMessage(owner));
        // After Alice's shop is removed, a lookup by chest returns Bob's very same object, and the
        // chest stays protected.
        assertSame(bobs, plugin.getChestShopCache().getByChest(chest));
        assertTrue(server.call(() -> plugin.getChestShopCache().isProtected(chest)));
    }

    /** The last n messages, without the chat prefix. */
    private List<String> tail(Player player, int n) {
        // subList throws when fewer than n messages exist. replaceFirst strips only a prefix at
        // the start of a line.
        List<String> all = messages(player);
        return all.subList(all.size() - n, all.size()).stream().map(m -> m.replaceFirst("^\\[Shop\\] ", "")).toList();
    }
}
