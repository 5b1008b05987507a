/*
 * Keeps chest shops consistent with the world whenever a chunk loads: the display service restores
 * item displays at once, and five ticks later a check runs at that chunk. The check scans every
 * cached shop in that world whose sign or chest lies in the chunk. It collects those whose sign is
 * no longer a wall sign or whose chest is no longer a chest, and it removes item displays whose
 * stored shop id has no cached shop. Each collected shop is logged, its display is despawned, and
 * it is removed from the cache and saved as disabled on an async thread.
 */
package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.display.DisplayService;
import com.solneren.display.ShopDisplayKeys;
import com.solneren.manager.ChestShopCache;
import com.solneren.manager.ChestShopManager;
import com.solneren.model.ChestShop;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;

public class ChunkLoadListener implements Listener {

    private final SolneRenPlugin plugin;
    private final ChestShopCache cache;
    private final ChestShopManager manager;
    private final DisplayService displayManager;

    public ChunkLoadListener(SolneRenPlugin plugin, ChestShopCache cache,
                              ChestShopManager manager, DisplayService displayManager) {
        this.plugin = plugin;
        this.cache = cache;
        this.manager = manager;
        this.displayManager = displayManager;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * MONITOR with ignoreCancelled only observes loads that went through; nothing here changes the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();

        // Respawn any item displays that should be visible in this chunk
        displayManager.onChunkLoad(chunk);

        // A few ticks later, verify all shops in this chunk still exist physically
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        // The world is kept by name and looked up again when the check runs, so a world unloaded
        // in the meantime ends the check.
        String worldName = chunk.getWorld().getName();

        SchedulerUtil.runAtChunkLater(plugin, chunk.getWorld(), chunkX, chunkZ, () -> {
            verifyShopsInChunk(worldName, chunkX, chunkZ);
        }, 5L);
    }

    private void verifyShopsInChunk(String worldName, int chunkX, int chunkZ) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        // Skip if the chunk was unloaded in the meantime
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;

        List<ChestShop> invalidShops = new ArrayList<>();

        for (ChestShop shop : cache.getAll()) {
            if (!shop.getWorld().equals(worldName)) continue;

            // Shifting a block coordinate right by four gives its chunk coordinate, rounding down
            // for negatives: x = 31 lands in chunk 1 and x = -17 in chunk -2.
            boolean signInChunk = (shop.getSignX() >> 4) == chunkX
                                && (shop.getSignZ() >> 4) == chunkZ;
            boolean chestInChunk = (shop.getChestX() >> 4) == chunkX
                                 && (shop.getChestZ() >> 4) == chunkZ;

            // When the sign and chest sit in different chunks, only the block in this chunk is
            // checked; the other is checked when its own chunk loads.
            if (!signInChunk && !chestInChunk) continue;

            // Check sign block still exists
            if (signInChunk) {
                Block signBlock = world.getBlockAt(shop.getSignX(), shop.getSignY(), shop.getSignZ());
                if (!isSignMaterial(signBlock.getType())) {
                    invalidShops.add(shop);
                    continue;
                }
            }

            // Check chest block still exists
            if (chestInChunk) {
                Block chestBlock = world.getBlockAt(shop.getChestX(), shop.getChestY(), shop.getChestZ());
                // Both ordinary and trapped chests count as present.
                if (chestBlock.getType() != Material.CHEST
                        && chestBlock.getType() != Material.TRAPPED_CHEST) {
                    invalidShops.add(shop);
                }
            }
        }

        // Clean up orphaned item displays (shop id key with no matching cache entry)
        Chunk loadedChunk = world.getChunkAt(chunkX, chunkZ);
        // This pass runs before the invalid shops leave the cache, so their displays are removed
        // by despawnDisplay below rather than here.
        for (Entity entity : loadedChunk.getEntities()) {
            if (entity instanceof ItemDisplay) {
                Integer shopId = entity.getPersistentDataContainer()
                    .get(ShopDisplayKeys.getShopIdKey(), PersistentDataType.INTEGER);
                if (shopId != null && cache.getById(shopId) == null) {
                    entity.remove();
                }
            }
        }

        // Disable orphaned shops (removes from cache, then persists asynchronously)
        for (ChestShop shop : invalidShops) {
            plugin.getLogger().warning(
                "Shop #" + shop.getId() + " owned by " + shop.getOwnerName() +
                " at " + shop.getSignLocationString() + " has missing sign or chest block. Disabling shop."
            );

            // Despawn any displays for this shop
            displayManager.despawnDisplay(shop);

            // Drop from cache now; persist the disabled state on an async thread
            cache.remove(shop.getId());
            // The cache entry is dropped on the calling thread straight away, while the enabled
            // flag is cleared and saved off-thread; a storage failure is only logged.
            SchedulerUtil.runAsync(plugin, () -> {
                try {
                    shop.setEnabled(false);
                    plugin.getStorage().updateChestShop(shop);
                } catch (Exception e) {
                    plugin.getLogger().warning(
                        "Failed to disable orphaned shop #" + shop.getId() + " in database: " + e.getMessage());
                }
            });
        }
    }

    private static boolean isSignMaterial(Material material) {
        // Only material names ending in _WALL_SIGN count, for example OAK_WALL_SIGN; any other
        // block at the sign position marks the shop invalid.
        return material.name().endsWith("_WALL_SIGN");
    }
}
