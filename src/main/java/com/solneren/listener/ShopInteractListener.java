/*
 * Turns right-clicks on a shop's sign, its chest or its item display into a shop interaction,
 * cancelling the click so the block or entity does not react on its own. The chest only counts for
 * players who neither own the shop nor hold the admin bypass permission; for those two groups it
 * opens normally. The shared interaction path applies rate limiting, the global feature switch and
 * a creative-mode ban. It then sends the owner to the chest or the edit screen and anyone else to
 * the trade screen, each opened one tick later.
 */
package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.display.ShopDisplayKeys;
import com.solneren.gui.chestshop.ShopEditGui;
import com.solneren.gui.chestshop.ShopTransactionGui;
import com.solneren.manager.ChestShopCache;
import com.solneren.model.ChestShop;
import com.solneren.util.GuiSecurity;
import com.solneren.util.SchedulerUtil;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Handles player interactions with ChestShops.
 */
public class ShopInteractListener implements Listener {

    private final SolneRenPlugin plugin;
    private final ChestShopCache cache;

    public ShopInteractListener(SolneRenPlugin plugin, ChestShopCache cache) {
        this.plugin = plugin;
        this.cache = cache;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * With ignoreCancelled, clicks another handler already refused are left alone; only
     * right-clicks on a block are considered.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        // Check if they clicked the sign directly
        ChestShop shop = cache.getBySign(clicked);
        // The sign lookup comes first, so a block registered as a shop sign is never also treated
        // as a shop chest.
        if (shop != null) {
            event.setCancelled(true);
            handleShopInteraction(event.getPlayer(), shop);
            return;
        }

        // Check if they clicked the paired chest (non-owner trying to access)
        ChestShop chestShop = cache.getByChest(clicked);
        // Cancelling is conditional: for the owner or a bypass holder the event stays live and the
        // chest opens as usual.
        if (chestShop != null) {
            Player player = event.getPlayer();
            // Owner can always open their own chest; admins with bypass too
            if (!chestShop.getOwnerUuid().equals(player.getUniqueId())
                    && !player.hasPermission("solneren.admin.bypass")) {
                event.setCancelled(true);
                handleShopInteraction(player, chestShop);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        if (!(entity instanceof ItemDisplay)) return;

        // Only item displays carrying a shop id that maps to a cached shop are handled; other
        // displays keep their default behaviour.
        Integer shopId = ShopDisplayKeys.getShopIdFromDisplay(entity);
        if (shopId == null) return;

        ChestShop shop = cache.getById(shopId);
        if (shop == null) return;

        event.setCancelled(true);
        handleShopInteraction(event.getPlayer(), shop);
    }

    // ── Core Interaction Logic ──────────────────────────────────────────

    private void handleShopInteraction(Player player, ChestShop shop) {
        // The checks run in order and the first refusal ends the interaction; ownership is checked
        // before the enabled flag, so an owner still reaches a disabled shop's editor or chest.
        if (GuiSecurity.isRateLimited(player.getUniqueId())) return;

        // Feature not enabled
        if (!plugin.getShopConfig().isChestShopEnabled()) {
            Messages.sendMessage(player, "chestshop-disabled");
            return;
        }

        // Creative mode is blocked
        if (player.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(player, "chestshop-creative-blocked");
            return;
        }

        // Owner interaction
        if (shop.getOwnerUuid().equals(player.getUniqueId())) {
            // Sneaking owner opens the chest directly
            if (player.isSneaking()) {
                World world = Bukkit.getWorld(shop.getWorld());
                if (world != null) {
                    Block chestBlock = world.getBlockAt(shop.getChestX(), shop.getChestY(), shop.getChestZ());
                    // The chest state is read now and its inventory opened one tick later; a
                    // missing world, or a block that is no longer a chest, opens nothing.
                    if (chestBlock.getState() instanceof Chest chest) {
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) {
                                player.openInventory(chest.getInventory());
                            }
                        }, 1L);
                    }
                }
            } else {
                SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                    if (player.isOnline()) {
                        ShopEditGui.open(player, plugin, shop);
                    }
                }, 1L);
            }
            return;
        }

        // Shop disabled
        if (!shop.isEnabled()) {
            Messages.sendMessage(player, "chestshop-shop-disabled");
            return;
        }

        // Opening the trade screen is deferred one tick and skipped if the player has left by
        // then.
        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
            if (player.isOnline()) {
                ShopTransactionGui.open(player, plugin, shop);
            }
        }, 1L);
    }
}
