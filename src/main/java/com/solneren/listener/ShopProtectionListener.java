package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.manager.ChestShopCache;
import com.solneren.manager.ChestShopManager;
import com.solneren.model.ChestShop;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Keeps a shop's sign and chest standing: only the owner, or a player with solneren.admin.remove,
 * can break them, and that removes the shop; explosions leave them alone.
 */
public class ShopProtectionListener implements Listener {

    private final ChestShopCache cache;
    private final ChestShopManager manager;

    /**
     * Registering here means constructing the listener is enough to activate it; a second instance
     * would handle every event twice.
     */
    public ShopProtectionListener(SolneRenPlugin plugin, ChestShopCache cache, ChestShopManager manager) {
        this.cache = cache;
        this.manager = manager;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * The break itself is always cancelled. For an allowed break, removeShop hands the chest's
     * items back and sets both blocks to air, as /shop remove does; letting the server go on to
     * break the block as well would act on a block removeShop has already cleared. ignoreCancelled
     * leaves breaks another plugin refused alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!cache.isProtected(block)) return;
        ChestShop shop = cache.getByBlock(block);
        if (shop == null) return;

        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!shop.getOwnerUuid().equals(player.getUniqueId())
                && !player.hasPermission("solneren.admin.remove")) {
            Messages.sendMessage(player, "chestshop-not-owner");
            return;
        }
        manager.removeShop(shop, player);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(cache::isProtected);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(cache::isProtected);
    }
}
