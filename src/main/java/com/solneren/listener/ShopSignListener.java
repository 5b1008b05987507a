/*
 * Turns a wall sign whose first line reads "[Shop]" and that hangs on a chest or trapped chest
 * into a new chest shop. onSignChange runs a chain of checks: the feature is enabled, the sign is
 * a wall sign on a chest, the player has permission and is not in creative, neither block already
 * has a shop, the owner limit is not reached, and the creation fee is paid. It then rewrites the
 * sign text and opens the setup GUI one tick later. Shop lookups go through the shared
 * ChestShopCache. onPlayerOpenSign stops players from opening the editor on a sign that is already
 * a shop.
 */
package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.gui.chestshop.ShopSetupGui;
import com.solneren.manager.ChestShopCache;
import com.solneren.manager.ChestShopManager;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;

import io.papermc.paper.event.player.PlayerOpenSignEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

public class ShopSignListener implements Listener {

    private final SolneRenPlugin plugin;
    private final ChestShopCache cache;
    private final ChestShopManager manager;

    public ShopSignListener(SolneRenPlugin plugin, ChestShopCache cache, ChestShopManager manager) {
        this.plugin = plugin;
        this.cache = cache;
        this.manager = manager;
        // Each instance registers itself, so building a second one would make every event be
        // handled twice.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * HIGH runs after LOWEST to NORMAL handlers, so the line rewrite below wins over theirs.
     * ignoreCancelled skips edits that an earlier handler already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        String firstLine = PlainTextComponentSerializer.plainText().serialize(event.line(0));
        // The comparison uses plain text and ignores case, so "[shop]" and "[SHOP]" also match.
        // Any other first line leaves the event untouched.
        if (!firstLine.equalsIgnoreCase("[Shop]")) return;

        Player player = event.getPlayer();
        Block signBlock = event.getBlock();

        // 检查ChestShop是否启用
        if (!plugin.getShopConfig().isChestShopEnabled()) {
            Messages.sendMessage(player, "chestshop-disabled");
            return;
        }

        // 验证是否是墙上告示牌
        if (!(signBlock.getBlockData() instanceof WallSign)) {
            Messages.sendMessage(player, "chestshop-must-be-wall-sign");
            return;
        }

        // 验证附着方块是箱子
        Directional data = (Directional) signBlock.getBlockData();
        // A wall sign faces away from the block it hangs on, so the opposite face gives the
        // supporting block. The cast relies on the WallSign check above.
        Block attached = signBlock.getRelative(data.getFacing().getOppositeFace());
        if (attached.getType() != Material.CHEST && attached.getType() != Material.TRAPPED_CHEST) {
            Messages.sendMessage(player, "chestshop-must-attach-to-chest");
            return;
        }

        // 检查权限
        if (!player.hasPermission("solneren.chestshop.create")) {
            Messages.sendMessage(player, "chestshop-no-create-permission");
            return;
        }

        // 检查创造模式
        if (player.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(player, "chestshop-creative-blocked");
            return;
        }

        // 检查箱子是否已有商店
        if (cache.getByChest(attached) != null) {
            Messages.sendMessage(player, "chestshop-chest-already-has-shop");
            return;
        }

        // 检查告示牌是否已有商店
        if (cache.getBySign(signBlock) != null) {
            Messages.sendMessage(player, "chestshop-sign-already-has-shop");
            return;
        }

        // 检查每人最大商店数 (ProFeatures)
        int maxShops = getMaxShops(player);
        // The check uses >=, so with a limit of 3 a player who owns 3 shops is refused and one who
        // owns 2 may create another.
        if (cache.getByOwner(player.getUniqueId()).size() >= maxShops) {
            Messages.sendMessage(player, "chestshop-limit-reached", "{max}", String.valueOf(maxShops));
            return;
        }

        // 上架费
        double creationCost = plugin.getShopConfig().getChestShopCreationCost();
        // A cost of zero or less skips the economy entirely.
        if (creationCost > 0) {
            if (!plugin.getEconomyProvider().has(player, creationCost)) {
                Messages.sendMessage(player, "chestshop-cannot-afford-creation",
                        "{cost}", MoneyUtil.format(creationCost));
                return;
            }
            // A withdrawal can still fail after has() succeeds, so its result is checked as well,
            // and it gives the same message.
            if (!plugin.getEconomyProvider().withdraw(player, creationCost)) {
                Messages.sendMessage(player, "chestshop-cannot-afford-creation",
                        "{cost}", MoneyUtil.format(creationCost));
                return;
            }
        }

        // 修改告示牌为样式就绪格式
        event.line(0, Component.text()
                .append(Component.text("[").color(NamedTextColor.GRAY))
                .append(Component.text("Shop").color(NamedTextColor.GOLD))
                .append(Component.text("]").color(NamedTextColor.GRAY))
                .build());
        event.line(1, Component.text("Setting up...").color(NamedTextColor.GRAY));
        event.line(2, Component.empty());
        event.line(3, Component.empty());

        // 打开设置GUI (延迟 1 tick)
        // The GUI opens one tick later so the sign edit has finished first; the player may have
        // logged off by then.
        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
            if (player.isOnline()) {
                // The sign and chest blocks captured from the event are handed on as they are, so
                // the GUI works on the positions that were checked above.
                ShopSetupGui.open(player, plugin, signBlock, attached);
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerOpenSign(PlayerOpenSignEvent event) {
        // Only opens caused by a player clicking the sign are blocked; other causes pass through.
        if (event.getCause() != PlayerOpenSignEvent.Cause.INTERACT) return;
        // A sign counts as a shop only if the cache maps its block position, so ordinary signs
        // stay editable.
        if (cache.getBySign(event.getSign().getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * The config value is only a default; the pro features may return a different per-player
     * limit.
     */
    private int getMaxShops(Player player) {
        int configDefault = plugin.getShopConfig().getChestShopMaxPerPlayer();
        return plugin.getProFeatures().getMaxChestShopsPerPlayer(player, configDefault);
    }
}
