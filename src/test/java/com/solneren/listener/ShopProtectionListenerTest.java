/*
 * Checks that a customer can break neither block of a chest shop. It also checks that explosions
 * destroy blocks beside a shop but not its sign or chest. When the owner breaks the chest, the
 * shop is removed from cache and storage, its sign goes with it, and the chest's stock is handed
 * back.
 */
package com.solneren.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.model.ChestShop;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

class ShopProtectionListenerTest extends ChestShopTestBase {

    @Test
    void onlyTheOwnerBreaksAShopAndExplosionsSpareIt() {
        start();
        ChestShop shop = openShop("12.5", null, 20);

        server.breakBlock(customer, sign);
        assertTrue(lastMessage(customer).endsWith("This is not your chest shop."), lastMessage(customer));
        // The customer cannot break the chest either, and both blocks are still in place
        // afterwards.
        server.breakBlock(customer, chest);
        assertEquals(Material.OAK_WALL_SIGN, server.call(sign::getType));
        assertEquals(Material.CHEST, server.call(chest::getType));

        Block stone = server.setBlock(server.world(), 4, 64, 3, Material.STONE);
        Block dirt = server.setBlock(server.world(), 2, 64, 3, Material.DIRT);
        // Two power-2 blasts centred on the chest, one with each value of the last flag, clear the
        // stone and dirt on either side of it.
        server.explode(new Location(server.world(), 3, 64, 3), 2, true);
        server.explode(new Location(server.world(), 3, 64, 3), 2, false);
        assertEquals(Material.AIR, server.call(stone::getType));
        assertEquals(Material.AIR, server.call(dirt::getType));
        assertEquals(Material.OAK_WALL_SIGN, server.call(sign::getType));
        assertEquals(Material.CHEST, server.call(chest::getType));
        // The same cached shop object is still found by its sign.
        assertSame(shop, plugin.getChestShopCache().getBySign(sign));

        server.breakBlock(owner, chest);
        assertTrue(lastMessage(owner).endsWith("Chest shop removed."), lastMessage(owner));
        assertNull(plugin.getChestShopCache().getById(shop.getId()));
        assertNull(plugin.getStorage().getChestShopById(shop.getId()));
        assertEquals(Material.AIR, server.call(sign::getType));
        // The chest's stock goes back to the owner.
        assertEquals(20, count(owner, Material.DIAMOND));
    }
}
