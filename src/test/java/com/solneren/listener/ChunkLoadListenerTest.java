/*
 * Builds three diamond shops in one chunk, removes a block from the first two, and reloads the
 * chunk. The load disables those two, drops them from the cache and logs each once. The untouched
 * shop stays cached.
 */
package com.solneren.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.model.ChestShop;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ChunkLoadListenerTest extends ChestShopTestBase {

    @Test
    void disablesShopsWhoseSignOrChestIsGoneWhenTheirChunkLoads() {
        start();
        Player alice = joinWith("Alice", 1000);
        // One diamond for Alice to pick as each shop's item.
        server.give(alice, new ItemStack(Material.DIAMOND));
        ChestShop[] shops = new ChestShop[3];
        for (int i = 0; i < 3; i++) {
            // Chunk (2, 2) holds x and z from 32 to 47.
            placeChestAndSign(34 + 4 * i, 40);
            shops[i] = create(alice, Material.DIAMOND, "5", null);
        }
        // The first shop loses the block at z 41 beside its chest, and the second loses its chest
        // at x 38, z 40.
        server.setBlock(server.world(), 34, 64, 41, Material.AIR);
        server.setBlock(server.world(), 38, 64, 40, Material.AIR);

        server.unloadChunk(server.world(), 2, 2);
        server.loadChunk(server.world(), 2, 2);

        for (int i = 0; i < 2; i++) {
            int id = shops[i].getId();
            assertNull(plugin.getChestShopCache().getById(id));
            assertFalse(plugin.getStorage().getChestShopById(id).isEnabled());
            assertEquals(1, server.logs().stream()
                    .filter(l -> l.contains("Shop #" + id + " owned by Alice")
                            && l.contains("has missing sign or chest block")).count());
        }
        assertSame(shops[2], plugin.getChestShopCache().getById(shops[2].getId()));
    }
}
