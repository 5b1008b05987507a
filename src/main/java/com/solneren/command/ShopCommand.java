/*
 * Handles the /shop command for players. It first applies shared gates: player only, the
 * creative-mode block, the WorldGuard region check and a per-player cooldown. It then dispatches
 * on the first argument to the admin shop GUIs, the quick-sell paths, the chest shop list, remove,
 * edit and stats actions, the admin tools, help, or the pro feature handler. The sell-hand and
 * sell-all paths price items through the pricing service, remove items slot by slot and verify the
 * inventory count change. Only after that do they deposit money and queue transaction, stock and
 * price-history work off the main thread. Chest shop actions resolve shops through the plugin's
 * ChestShopCache by owner, targeted block or numeric id, then compare the owner UUID with the
 * caller.
 */
package com.solneren.command;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.gui.admin.AdminShopEditorGui;
import com.solneren.gui.chestshop.ShopEditGui;
import com.solneren.gui.shop.MainShopGui;
import com.solneren.gui.shop.SellToShopGui;
import com.solneren.hook.WorldGuardHook;
import com.solneren.manager.ChestShopCache;
import com.solneren.model.ChestShop;
import com.solneren.model.ChestShopTransaction;
import com.solneren.model.TransactionType;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * onCommand returns true on every path, so the server never prints a usage line; all feedback goes
 * through Messages keys.
 */
public class ShopCommand implements CommandExecutor {

    private final SolneRenPlugin plugin;
    /**
     * Holds the last accepted command time in epoch milliseconds per player UUID, and is written
     * only for players without the cooldown bypass permission. A concurrent map is used because
     * the instance is shared by every invocation.
     */
    private final Map<UUID, Long> commandCooldowns = new ConcurrentHashMap<>();

    public ShopCommand(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every later path uses inventory, permissions or game mode of a Player, so console and
        // other non-player senders stop here with player-only.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Messages.comp("player-only"));
            return true;
        }

        Player player = (Player) sender;

        // Block creative players from using shop commands
        if (plugin.getShopConfig().isBlockCreative()
                && player.getGameMode() == org.bukkit.GameMode.CREATIVE) {
            Messages.sendMessage(player, "error-creative-mode");
            return true;
        }

        // Security: WorldGuard region check
        if (plugin.isWorldGuardHooked() && !WorldGuardHook.canUseShop(player)) {
            Messages.sendMessage(player, "no-permission");
            return true;
        }

        // Command cooldown unless player has bypass permission
        if (!player.hasPermission("solneren.bypass.cooldown")) {
            // A rejected attempt does not refresh the stamp, but an accepted one is stamped even
            // if the sub-command later fails. With a 1000 ms cooldown, calls at 0 and 600 ms give
            // the second one error-cooldown, and a call at 1000 ms passes because 1000 - 0 is not
            // below 1000.
            long now = System.currentTimeMillis();
            Long last = commandCooldowns.get(player.getUniqueId());
            if (last != null && (now - last) < plugin.getShopConfig().getCommandCooldownMs()) {
                Messages.sendMessage(player, "error-cooldown");
                return true;
            }
            commandCooldowns.put(player.getUniqueId(), now);
        }

        // With no arguments the main admin shop GUI opens, gated by the admin-shop module and
        // solneren.use.
        if (args.length == 0) {
            // Open main shop GUI
            if (!plugin.getShopConfig().isModuleEnabled("admin-shop")) {
                Messages.sendMessage(player, "module-disabled");
                return true;
            }
            if (!player.hasPermission("solneren.use")) {
                Messages.sendMessage(player, "no-permission");
                return true;
            }
            MainShopGui.open(player, plugin);
            return true;
        }

        // Only the sub-command name is lower-cased here. The raw args array is passed on, so
        // handlers read later arguments from args[1] onward and match them case-insensitively
        // where needed.
        String sub = args[0].toLowerCase();

        switch (sub) {
            // Every sell form needs the admin-shop module and solneren.sell. The 'hand' and 'all'
            // forms also need the sell-commands module.
            case "sell":
                if (!plugin.getShopConfig().isModuleEnabled("admin-shop")) {
                    Messages.sendMessage(player, "module-disabled");
                    return true;
                }
                if (!player.hasPermission("solneren.sell")) {
                    Messages.sendMessage(player, "no-permission");
                    return true;
                }
                // Sub-commands: hand and all
                if (args.length >= 2 && args[1].equalsIgnoreCase("hand")) {
                    if (!plugin.getShopConfig().isModuleEnabled("sell-commands")) {
                        Messages.sendMessage(player, "module-disabled");
                        return true;
                    }
                    handleSellHand(player, args);
                    break;
                }
                if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
                    if (!plugin.getShopConfig().isModuleEnabled("sell-commands")) {
                        Messages.sendMessage(player, "module-disabled");
                        return true;
                    }
                    handleSellAll(player);
                    break;
                }
                // Any second argument other than 'hand' or 'all' also falls through to the sell
                // GUI.
                SellToShopGui.open(player, plugin);
                break;

            case "history":
                if (!plugin.getShopConfig().isModuleEnabled("admin-shop")) {
                    Messages.sendMessage(player, "module-disabled");
                    return true;
                }
                if (!player.hasPermission("solneren.history")) {
                    Messages.sendMessage(player, "no-permission");
                    return true;
                }
                // History is handled entirely by the pro feature handler. A false return means it
                // did not handle the command, which is reported as pro-required.
                if (!plugin.getProFeatures().handleCommand(player, "history", args, plugin)) {
                    Messages.sendMessage(player, "pro-required");
                }
                break;

            // The chest shop actions do their own permission and cache checks inside their
            // handlers.
            case "list":
                handleChestShopList(player);
                break;

            case "remove":
                handleChestShopRemove(player);
                break;

            case "edit":
                handleChestShopEdit(player);
                break;

            case "stats":
                // args[1] is the shop id text; parsing, lookup and the ownership check all happen
                // in handleChestShopStats.
                if (args.length >= 2) {
                    handleChestShopStats(player, args[1]);
                } else {
                    Messages.sendMessage(player, "chestshop-stats-usage");
                }
                break;

            case "admin":
                // Any admin permission grants access to the admin sub-commands
                if (!player.hasPermission("solneren.admin")
                        && !player.hasPermission("solneren.admin.edit")
                        && !player.hasPermission("solneren.admin.reload")) {
                    Messages.sendMessage(player, "no-permission");
                    return true;
                }
                // Passing this gate only admits the player; each admin sub-command then checks its
                // own narrower permission inside handleAdmin.
                handleAdmin(player, args);
                break;

            case "help":
                Messages.sendRaw(player, "help-header");
                Messages.sendRaw(player, "help-shop");
                Messages.sendRaw(player, "help-sell");
                Messages.sendRaw(player, "help-sell-hand");
                Messages.sendRaw(player, "help-sell-all");
                // Pro-only lines appear only when pro mode is reported. The admin line requires
                // solneren.admin itself, not the narrower edit or reload permissions.
                if (plugin.getProFeatures().isPro()) {
                    Messages.sendRaw(player, "help-history");
                }
                Messages.sendRaw(player, "help-list");
                Messages.sendRaw(player, "help-edit");
                Messages.sendRaw(player, "help-remove");
                if (plugin.getProFeatures().isPro()) {
                    Messages.sendRaw(player, "help-stats");
                }
                if (player.hasPermission("solneren.admin")) {
                    Messages.sendRaw(player, "help-admin");
                }
                Messages.sendRaw(player, "help-help");
                break;

            default:
                // Delegate to Pro features for registered sub-commands
                if (!plugin.getProFeatures().handleCommand(player, sub, args, plugin)) {
                    Messages.sendMessage(player, "invalid-command");
                }
                break;
        }

        return true;
    }

    /**
     * Lists the caller's own chest shops, one message per shop, in the same entry format as
     * handleAdminList. A null cache is reported as chestshop-disabled.
     */
    private void handleChestShopList(Player player) {
        if (!player.hasPermission("solneren.chestshop.use")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        ChestShopCache cache = plugin.getChestShopCache();
        if (cache == null) {
            Messages.sendMessage(player, "chestshop-disabled");
            return;
        }

        List<ChestShop> shops = cache.getByOwner(player.getUniqueId());
        if (shops.isEmpty()) {
            Messages.sendMessage(player, "chestshop-no-shops");
            return;
        }

        // The header carries the shop count, and each shop then gets its own entry message.
        Messages.sendMessage(player, "chestshop-list-header", "{count}", String.valueOf(shops.size()));
        for (ChestShop shop : shops) {
            // A shop with no cached item shows 'Unknown' as the material name, and a missing buy
            // or sell price shows 'N/A' instead of a formatted amount.
            org.bukkit.inventory.ItemStack item = shop.getCachedItem();
            String itemName = item != null ? item.getType().name() : "Unknown";
            Messages.sendMessage(player, "chestshop-list-entry",
                    "{id}", String.valueOf(shop.getId()),
                    "{item}", itemName,
                    "{location}", shop.getSignLocationString(),
                    "{buy_price}", shop.hasBuyPrice() ? MoneyUtil.format(shop.getBuyPrice()) : "N/A",
                    "{sell_price}", shop.hasSellPrice() ? MoneyUtil.format(shop.getSellPrice()) : "N/A");
        }
    }

    /**
     * Removes the chest shop whose block the player is looking at. Owners may always do this;
     * others need solneren.admin.remove, as the comment below says.
     */
    private void handleChestShopRemove(Player player) {
        if (!player.hasPermission("solneren.chestshop.use")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        // getTargetBlockExact(5) returns the block in the player's line of sight within five
        // blocks, or null when none is in range, so the player must stand close to the shop.
        Block target = player.getTargetBlockExact(5);
        if (target == null) {
            Messages.sendMessage(player, "chestshop-not-looking-at-shop");
            return;
        }

        ChestShopCache cache = plugin.getChestShopCache();
        // A null cache ends the command here without a message.
        if (cache == null) return;

        // Any block that getByBlock does not map to a shop gets the same not-looking-at-shop
        // message as having no block in range.
        ChestShop shop = cache.getByBlock(target);
        if (shop == null) {
            Messages.sendMessage(player, "chestshop-not-looking-at-shop");
            return;
        }

        // Owners can always remove their own shop. Anyone else needs solneren.admin.remove.
        if (!shop.getOwnerUuid().equals(player.getUniqueId())
                && !player.hasPermission("solneren.admin.remove")) {
            Messages.sendMessage(player, "chestshop-not-owner");
            return;
        }

        // The actual removal and any success feedback are left to the chest shop manager.
        plugin.getChestShopManager().removeShop(shop, player);
    }

    /**
     * Opens the chest shop edit GUI for the targeted shop, using the same five-block targeting and
     * cache lookup as remove.
     */
    private void handleChestShopEdit(Player player) {
        if (!player.hasPermission("solneren.chestshop.use")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        Block target = player.getTargetBlockExact(5);
        if (target == null) {
            Messages.sendMessage(player, "chestshop-not-looking-at-shop");
            return;
        }

        ChestShopCache cache = plugin.getChestShopCache();
        if (cache == null) return;

        ChestShop shop = cache.getByBlock(target);
        if (shop == null) {
            Messages.sendMessage(player, "chestshop-not-looking-at-shop");
            return;
        }

        // Unlike remove, editing someone else's shop requires solneren.admin itself.
        if (!shop.getOwnerUuid().equals(player.getUniqueId())
                && !player.hasPermission("solneren.admin")) {
            Messages.sendMessage(player, "chestshop-not-owner");
            return;
        }

        // Open the edit GUI
        ShopEditGui.open(player, plugin, shop);
    }

    /**
     * Reports revenue, items sold and transaction count for one chest shop chosen by id.
     * Validation runs on the calling thread, the storage read runs async, and the messages are
     * sent back on the player's scheduler.
     */
    private void handleChestShopStats(Player player, String shopIdStr) {
        if (!player.hasPermission("solneren.chestshop.use")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        int shopId;
        try {
            // Non-numeric text and numbers outside int range both throw NumberFormatException and
            // get chestshop-invalid-id. A valid number with no matching shop gets
            // chestshop-not-found instead.
            shopId = Integer.parseInt(shopIdStr);
        } catch (NumberFormatException e) {
            Messages.sendMessage(player, "chestshop-invalid-id");
            return;
        }

        // A null cache returns here without a message and before any async work is queued.
        ChestShopCache cache = plugin.getChestShopCache();
        if (cache == null) return;

        ChestShop shop = cache.getById(shopId);
        if (shop == null) {
            Messages.sendMessage(player, "chestshop-not-found");
            return;
        }

        // Only the owner or a holder of solneren.admin may see the figures, the same rule as edit.
        if (!shop.getOwnerUuid().equals(player.getUniqueId())
                && !player.hasPermission("solneren.admin")) {
            Messages.sendMessage(player, "chestshop-not-owner");
            return;
        }

        // The storage query runs off the main thread so the command does not wait on it.
        SchedulerUtil.runAsync(plugin, () -> {
            // All figures are built only from the list this call returns for the shop id and the
            // bound 100.
            List<ChestShopTransaction> txs = plugin.getStorage()
                    .getChestShopTransactionsByShop(shopId, 100);

            BigDecimal totalRevenue = BigDecimal.ZERO;
            int totalSold = 0;
            // Only BUY transactions add to revenue and items sold. For example, a BUY of 10 for
            // 5.00 plus a SELL of 4 for 1.00 gives revenue 5.00, sold 10 and a transaction count
            // of 2, since the count uses the whole list.
            for (ChestShopTransaction tx : txs) {
                if (tx.getType() == TransactionType.BUY) {
                    totalRevenue = totalRevenue.add(tx.getTotalPrice());
                    totalSold += tx.getQuantity();
                }
            }

            // Capture values for the lambda — lambda variables must be effectively final
            BigDecimal finalRevenue = totalRevenue;
            int finalSold = totalSold;

            // Messages go out through the player's scheduler, and the online check skips them if
            // the player left while the query ran.
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                Messages.sendMessage(player, "chestshop-stats-header", "{id}", String.valueOf(shopId));
                Messages.sendMessage(player, "chestshop-stats-revenue", "{amount}", MoneyUtil.format(finalRevenue));
                Messages.sendMessage(player, "chestshop-stats-sold", "{count}", String.valueOf(finalSold));
                Messages.sendMessage(player, "chestshop-stats-transactions", "{count}", String.valueOf(txs.size()));
            });
        });
    }

    /**
     * Handle admin sub-commands: /shop admin edit|reload|list|remove|dashboard|stats|prices
     */
    private void handleAdmin(Player player, String[] args) {
        // Without a second argument this acts like 'admin edit': holders of solneren.admin or
        // solneren.admin.edit get the editor GUI opened with 0.
        if (args.length < 2) {
            // /shop admin with no args — open the Admin Shop Editor GUI
            if (!player.hasPermission("solneren.admin")
                    && !player.hasPermission("solneren.admin.edit")) {
                Messages.sendMessage(player, "no-permission");
                return;
            }
            AdminShopEditorGui.open(player, plugin, 0);
            return;
        }

        // The admin sub-command name is lower-cased, so 'Reload' and 'reload' match alike.
        String adminSub = args[1].toLowerCase();

        switch (adminSub) {
            case "edit":
                if (!player.hasPermission("solneren.admin")
                        && !player.hasPermission("solneren.admin.edit")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                AdminShopEditorGui.open(player, plugin, 0);
                break;

            case "reload":
                if (!player.hasPermission("solneren.admin")
                        && !player.hasPermission("solneren.admin.reload")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                // The plugin config is re-read first, before the shop config, GUI configs and
                // messages reload. The currency format is read only after the shop config has
                // reloaded.
                plugin.reloadConfig();
                plugin.getShopConfig().reload();
                // Reload all custom GUIs
                plugin.getGuiConfigManager().reloadAll();
                Messages.load(plugin);
                // Apply updated currency format from reloaded config
                String fmt = plugin.getShopConfig().getCurrencyFormat();
                // The format is split around {amount}, which is 8 characters long. '{amount}
                // coins' gives prefix '' and suffix ' coins', and '$ {amount}' gives prefix '$ '
                // and suffix ''. A format without the placeholder falls back to prefix '$' and an
                // empty suffix.
                int idx = fmt.indexOf("{amount}");
                if (idx >= 0) {
                    MoneyUtil.setCurrencyFormat(fmt.substring(0, idx), fmt.substring(idx + 8));
                } else {
                    MoneyUtil.setCurrencyFormat("$", "");
                }
                Messages.sendMessage(player, "reload-success");
                break;

            case "list":
                // admin list needs a player name in args[2]; with fewer arguments it reports
                // invalid-command.
                if (args.length < 3) {
                    Messages.sendMessage(player, "invalid-command");
                    return;
                }
                handleAdminList(player, args[2]);
                break;

            case "remove":
                if (!player.hasPermission("solneren.admin")
                        && !player.hasPermission("solneren.admin.remove")) {
                    Messages.sendMessage(player, "no-permission");
                    return;
                }
                handleAdminRemove(player);
                break;

            case "dashboard":
                // dashboard is delegated with the full args array, and a false return is shown as
                // pro-required.
                if (!plugin.getProFeatures().handleCommand(player, "dashboard", args, plugin)) {
                    Messages.sendMessage(player, "pro-required");
                }
                break;

            case "stats":
                // admin stats requires pro mode, then reuses handleChestShopStats with the id from
                // args[2]. That method's own permission and owner checks still apply.
                if (!plugin.getProFeatures().isPro()) {
                    Messages.sendMessage(player, "pro-required");
                    return;
                }
                if (args.length >= 3) {
                    handleChestShopStats(player, args[2]);
                } else {
                    Messages.sendMessage(player, "chestshop-stats-usage");
                }
                break;

            case "prices":
                // prices does its own solneren.admin check inside handleAdminPrices.
                handleAdminPrices(player, args);
                break;

            default:
                Messages.sendMessage(player, "invalid-command");
                break;
        }
    }

    /**
     * Handle /shop admin prices <increase|decrease> <buy|sell> <percent>
     */
    private void handleAdminPrices(Player player, String[] args) {
        // Applies one percentage to the buy or sell prices of all admin shop items, then reports
        // the count that bulkAdjustPrices returns. This needs full solneren.admin, not just the
        // edit or reload permission.
        if (!player.hasPermission("solneren.admin")) {
            Messages.sendMessage(player, "no-permission");
            return;
        }

        // Five arguments are needed: 'admin', 'prices', the direction, the price type and the
        // percent.
        if (args.length < 5) {
            Messages.sendMessage(player, "admin-prices-usage");
            return;
        }

        // Any direction other than increase or decrease, or any type other than buy or sell, gets
        // the usage message.
        String direction = args[2].toLowerCase();
        if (!direction.equals("increase") && !direction.equals("decrease")) {
            Messages.sendMessage(player, "admin-prices-usage");
            return;
        }

        String priceType = args[3].toLowerCase();
        if (!priceType.equals("buy") && !priceType.equals("sell")) {
            Messages.sendMessage(player, "admin-prices-usage");
            return;
        }

        double percent;
        try {
            // Text such as 'NaN' or 'Infinity' parses without error here and is left to the range
            // check below.
            percent = Double.parseDouble(args[4]);
        } catch (NumberFormatException e) {
            Messages.sendMessage(player, "invalid-number");
            return;
        }

        // Decreases are capped at 99 and increases at 1000, and zero or negative values are
        // refused for both. 'decrease buy 100' is rejected, while 'decrease buy 99' passes and
        // becomes -99.0.
        double maxPercent = direction.equals("decrease") ? 99.0 : 1000.0;
        // Rejects NaN as well as values outside the allowed range
        if (!(percent > 0 && percent <= maxPercent)) {
            Messages.sendMessage(player, "admin-prices-invalid-percent");
            return;
        }

        // The sign carries the direction into bulkAdjustPrices. Exactly one of adjustBuy and
        // adjustSell is true because priceType was checked above. For example, 'increase sell 25'
        // calls it with 25.0, false, true.
        double effectivePercent = direction.equals("decrease") ? -percent : percent;
        boolean adjustBuy = priceType.equals("buy");
        boolean adjustSell = priceType.equals("sell");

        int count = plugin.getShopItemManager().bulkAdjustPrices(effectivePercent, adjustBuy, adjustSell);
        // {direction} appends 'd' to the verb, giving 'increased' or 'decreased'. {percent} shows
        // the parsed double, so an input of 25 prints as 25.0.
        Messages.sendMessage(player, "admin-prices-success",
                "{direction}", direction + "d",
                "{type}", priceType,
                "{percent}", String.valueOf(percent),
                "{count}", String.valueOf(count));
    }

    /**
     * Lists another player's chest shops in the same format as handleChestShopList. The target is
     * resolved with Bukkit.getPlayerExact, so the name must match exactly.
     */
    private void handleAdminList(Player player, String targetName) {
        // Only online players can be looked up
        org.bukkit.entity.Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            // Player not online — show error message
            Messages.sendMessage(player, "player-only");
            return;
        }

        ChestShopCache cache = plugin.getChestShopCache();
        if (cache == null) {
            Messages.sendMessage(player, "chestshop-disabled");
            return;
        }

        List<ChestShop> shops = cache.getByOwner(target.getUniqueId());
        if (shops.isEmpty()) {
            Messages.sendMessage(player, "chestshop-no-shops");
            return;
        }

        Messages.sendMessage(player, "chestshop-list-header", "{count}", String.valueOf(shops.size()));
        for (ChestShop shop : shops) {
            org.bukkit.inventory.ItemStack item = shop.getCachedItem();
            String itemName = item != null ? item.getType().name() : "Unknown";
            Messages.sendMessage(player, "chestshop-list-entry",
                    "{id}", String.valueOf(shop.getId()),
                    "{item}", itemName,
                    "{location}", shop.getSignLocationString(),
                    "{buy_price}", shop.hasBuyPrice() ? MoneyUtil.format(shop.getBuyPrice()) : "N/A",
                    "{sell_price}", shop.hasSellPrice() ? MoneyUtil.format(shop.getSellPrice()) : "N/A");
        }
    }

    /**
     * Ownership is not checked here. Reaching this method already required solneren.admin or
     * solneren.admin.remove.
     */
    private void handleAdminRemove(Player player) {
        // Targeting and lookup match handleChestShopRemove, and removal goes through the same
        // manager call with the admin player passed in.
        Block target = player.getTargetBlockExact(5);
        if (target == null) {
            Messages.sendMessage(player, "chestshop-not-looking-at-shop");
            return;
        }

        ChestShopCache cache = plugin.getChestShopCache();
        if (cache == null) return;

        ChestShop shop = cache.getByBlock(target);
        if (shop == null) {
            Messages.sendMessage(player, "chestshop-not-looking-at-shop");
            return;
        }

        // Admin can remove any shop
        plugin.getChestShopManager().removeShop(shop, player);
    }

    // ===== /shop sell hand — Sell item held in hand =====

    private void handleSellHand(Player player, String[] args) {
        // Sells the main-hand material to the admin shop. The steps run in order: resolve the shop
        // item, pick the quantity, clamp it to the inventory and to free finite stock, price it,
        // remove items, check the removal, deposit, then log asynchronously.
        org.bukkit.inventory.ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) {
            Messages.sendMessage(player, "error-hold-item");
            return;
        }

        // Find matching shop item by material
        org.bukkit.Material heldType = held.getType();
        // Matching is by Material only. A held stack's name, lore or other meta do not change
        // which shop item is used, and every stack of that material in the inventory counts toward
        // the sale.
        com.solneren.model.ShopItem shopItem = plugin.getShopItemManager().getItemByMaterial(heldType);
        if (shopItem == null) {
            Messages.sendMessage(player, "shop-sell-fail-not-sellable");
            return;
        }

        // Check sellable
        double sellMult = plugin.getPricingService().getSellMultiplier(heldType.name());
        // This first price uses the quantity-free multiplier and only decides whether the item is
        // sellable at all. The charged price is recomputed once the quantity is final.
        BigDecimal sellPrice = shopItem.getEffectiveSellPrice(player, sellMult);
        if (sellPrice.compareTo(BigDecimal.ZERO) <= 0) {
            Messages.sendMessage(player, "shop-sell-fail-not-sellable");
            return;
        }

        // Determine quantity
        int sellQty;
        // An explicit amount in args[2] must be a positive int. Otherwise the held stack's size is
        // the default, even though items are then taken from the whole inventory.
        if (args.length >= 3) {
            try {
                sellQty = Integer.parseInt(args[2]);
                if (sellQty <= 0) { Messages.sendMessage(player, "invalid-number"); return; }
            } catch (NumberFormatException e) {
                Messages.sendMessage(player, "invalid-number"); return;
            }
        } else {
            sellQty = held.getAmount();
        }

        // Check player has enough
        int totalHas = 0;
        // Sums the amounts of all inventory slots holding the held material.
        for (org.bukkit.inventory.ItemStack i : player.getInventory().getContents()) {
            if (i != null && i.getType() == heldType) totalHas += i.getAmount();
        }
        // Asking for too many is clamped, not rejected. Holding 16 with 40 of that material in
        // total, 'sell hand 64' becomes 40.
        if (sellQty > totalHas) sellQty = totalHas;
        if (sellQty <= 0) { Messages.sendMessage(player, "shop-sell-fail-no-items"); return; }

        if (shopItem.getStockMode() == com.solneren.model.StockMode.FINITE) {
            // In FINITE mode only the free stock room can be sold. Max 100 and current 90 leave
            // room 10, so the 40 above becomes 10; a full shop stops the sale with
            // shop-sell-shop-full.
            int room = shopItem.getMaxStock() - shopItem.getCurrentStock();
            if (room <= 0) {
                Messages.sendMessage(player, "shop-sell-shop-full");
                return;
            }
            sellQty = Math.min(sellQty, room);
        }

        // Recompute price after quantity clamping for accurate finite dynamic pricing
        final int finalQty = sellQty;
        final double finalMult;
        // FINITE items with dynamic pricing take a multiplier from current stock, max stock and
        // the quantity. All other items use the material-based multiplier for the quantity.
        if (shopItem.getStockMode() == com.solneren.model.StockMode.FINITE && shopItem.isDynamicPricing()) {
            finalMult = plugin.getPricingService().getFiniteSellMultiplier(
                    shopItem.getCurrentStock(), shopItem.getMaxStock(), finalQty);
        } else {
            finalMult = plugin.getPricingService().getSellMultiplier(heldType.name(), finalQty);
        }
        BigDecimal finalSellPrice = shopItem.getEffectiveSellPrice(player, finalMult);
        // Unit price times quantity is rounded once on the total, not per item.
        BigDecimal totalBeforeTax = MoneyUtil.round(finalSellPrice.multiply(BigDecimal.valueOf(finalQty)));
        // The configured sales tax is a percent turned into a fraction, so 5 becomes 0.05, and the
        // rate is 0 when the sales-tax module is off. MoneyUtil.tax and sellerReceives then derive
        // the deduction and the payout.
        double taxRate = plugin.getShopConfig().isModuleEnabled("sales-tax") ? (plugin.getShopConfig().getSalesTax() / 100.0) : 0.0;
        BigDecimal tax = MoneyUtil.tax(totalBeforeTax, BigDecimal.valueOf(taxRate));
        BigDecimal totalAfterTax = MoneyUtil.sellerReceives(totalBeforeTax, tax);

        // Count items before removal to verify the delta afterward
        int countBefore = 0;
        // The counts before and after removal check that the changes made through setAmount
        // altered the inventory by exactly finalQty.
        for (org.bukkit.inventory.ItemStack i : player.getInventory().getContents()) {
            if (i != null && i.getType() == heldType) countBefore += i.getAmount();
        }

        // Remove items
        int remaining = finalQty;
        // Slots are walked in index order, taking from each matching stack until finalQty is gone.
        // Stacks of 30 and 10 with finalQty 35 end as 0 and 5.
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            org.bukkit.inventory.ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == heldType) {
                int take = Math.min(item.getAmount(), remaining);
                item.setAmount(item.getAmount() - take);
                remaining -= take;
            }
        }

        int countAfter = 0;
        for (org.bukkit.inventory.ItemStack i : player.getInventory().getContents()) {
            if (i != null && i.getType() == heldType) countAfter += i.getAmount();
        }

        // Verify the delta matches what we intended to remove
        int actualRemoved = countBefore - countAfter;
        // On a mismatch, only what actually left the inventory is added back, as a new stack of
        // the material without the original meta, and no money is paid.
        if (actualRemoved != finalQty) {
            // Log a warning before returning items (potential dupe attempt)
            plugin.getLogger().warning(
                    "[DUPE DETECTION] Sell hand delta mismatch for " + player.getName() +
                            ": expected " + finalQty + ", actual " + actualRemoved);
            // Return items and abort
            if (actualRemoved > 0) {
                org.bukkit.inventory.ItemStack returnItem = new org.bukkit.inventory.ItemStack(heldType, actualRemoved);
                player.getInventory().addItem(returnItem);
            }
            Messages.sendMessage(player, "gui-error-economy-failed");
            return;
        }

        // Give money
        if (!plugin.getEconomyProvider().deposit(player, MoneyUtil.toDouble(totalAfterTax))) {
            plugin.getLogger().warning("Economy deposit failed for /shop sell hand by " + player.getName());
            // Return the items since economy failed
            org.bukkit.inventory.ItemStack returnItem = new org.bukkit.inventory.ItemStack(heldType, finalQty);
            player.getInventory().addItem(returnItem);
            Messages.sendMessage(player, "gui-error-economy-failed");
            return;
        }

        // The message shows the shop item's display name and the economy provider's formatting of
        // the after-tax payout.
        Messages.sendMessage(player, "shop-sell-success",
                "{item}", com.solneren.util.PriceHistoryUtil.getDisplayName(shopItem.getDisplayItem()),
                "{qty}", String.valueOf(finalQty),
                "{price}", plugin.getEconomyProvider().format(MoneyUtil.toDouble(totalAfterTax)));

        final int logItemId = shopItem.getId();
        // Transaction logging, sell recording in the pricing service, the stock increase and
        // optional price history all run async after payment, so the player's message does not
        // wait on them.
        SchedulerUtil.runAsync(plugin, () -> {
            plugin.getTransactionManager().logTransaction(new com.solneren.model.ShopTransaction.Builder()
                    .type(com.solneren.model.TransactionType.SELL)
                    .playerUuid(player.getUniqueId()).playerName(player.getName())
                    .material(heldType.name()).itemName(heldType.name())
                    .quantity(finalQty).unitPrice(finalSellPrice)
                    .totalPrice(totalAfterTax).tax(tax)
                    .timestamp(System.currentTimeMillis()).build());
            plugin.getPricingService().recordSell(heldType.name(), finalQty);
            plugin.getStockManager().addStock(logItemId, finalQty);
            if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                String itemKey = com.solneren.util.PriceHistoryUtil.keyFromMaterial(heldType);
                plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(finalSellPrice));
            }
        });
    }

    // ===== /shop sell all — Sell all sellable items in inventory =====

    private void handleSellAll(Player player) {
        // Gather all items in player inventory
        java.util.Map<org.bukkit.Material, Integer> playerMaterials = new java.util.HashMap<>();
        // Totals every non-air material across the inventory, then sells each one as a separate
        // sale with the same pricing, removal check and deposit as sell hand. A failure for one
        // material skips only that material.
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) continue;
            playerMaterials.merge(item.getType(), item.getAmount(), Integer::sum);
        }

        // Only materials whose deposit succeeded add to these totals, which feed the summary
        // message.
        int totalItemsSold = 0;
        BigDecimal totalEarned = BigDecimal.ZERO;

        // Materials are processed in the HashMap's unspecified iteration order.
        for (java.util.Map.Entry<org.bukkit.Material, Integer> entry : playerMaterials.entrySet()) {
            org.bukkit.Material mat = entry.getKey();
            com.solneren.model.ShopItem shopItem = plugin.getShopItemManager().getItemByMaterial(mat);
            if (shopItem == null) continue;

            double sellMult = plugin.getPricingService().getSellMultiplier(mat.name());
            BigDecimal sellPrice = shopItem.getEffectiveSellPrice(player, sellMult);
            if (sellPrice.compareTo(BigDecimal.ZERO) <= 0) continue;

            // Each material sells everything the player holds of it, limited only by free room
            // when the stock mode is FINITE.
            int sellQty = entry.getValue();

            if (shopItem.getStockMode() == com.solneren.model.StockMode.FINITE) {
                int room = shopItem.getMaxStock() - shopItem.getCurrentStock();
                if (room <= 0) continue;
                sellQty = Math.min(sellQty, room);
            }

            // Recompute price after quantity clamping for accurate finite dynamic pricing
            final int finalQty = sellQty;
            final double finalMult;
            if (shopItem.getStockMode() == com.solneren.model.StockMode.FINITE && shopItem.isDynamicPricing()) {
                finalMult = plugin.getPricingService().getFiniteSellMultiplier(
                        shopItem.getCurrentStock(), shopItem.getMaxStock(), finalQty);
            } else {
                finalMult = plugin.getPricingService().getSellMultiplier(mat.name(), finalQty);
            }
            BigDecimal finalSellPrice = shopItem.getEffectiveSellPrice(player, finalMult);
            BigDecimal totalBeforeTax = MoneyUtil.round(finalSellPrice.multiply(BigDecimal.valueOf(finalQty)));
            double taxRate = plugin.getShopConfig().isModuleEnabled("sales-tax") ? (plugin.getShopConfig().getSalesTax() / 100.0) : 0.0;
            BigDecimal tax = MoneyUtil.tax(totalBeforeTax, BigDecimal.valueOf(taxRate));
            BigDecimal totalAfterTax = MoneyUtil.sellerReceives(totalBeforeTax, tax);

            // Count items before removal to verify delta afterward
            int countBefore = 0;
            for (org.bukkit.inventory.ItemStack i : player.getInventory().getContents()) {
                if (i != null && i.getType() == mat) countBefore += i.getAmount();
            }

            // Remove items
            int remaining = finalQty;
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                org.bukkit.inventory.ItemStack item = player.getInventory().getItem(i);
                if (item != null && item.getType() == mat) {
                    int take = Math.min(item.getAmount(), remaining);
                    item.setAmount(item.getAmount() - take);
                    remaining -= take;
                }
            }

            int countAfter = 0;
            for (org.bukkit.inventory.ItemStack i : player.getInventory().getContents()) {
                if (i != null && i.getType() == mat) countAfter += i.getAmount();
            }

            // Verify the delta matches what we intended to remove
            int actualRemoved = countBefore - countAfter;
            // A mismatch returns what was removed and moves on to the next material without paying
            // for this one.
            if (actualRemoved != finalQty) {
                // Log a warning before returning items (potential dupe attempt)
                plugin.getLogger().warning(
                        "[DUPE DETECTION] Sell all delta mismatch for " + player.getName() +
                                " on " + mat.name() +
                                ": expected " + finalQty + ", actual " + actualRemoved);
                // Return mismatched items and skip economy deposit
                if (actualRemoved > 0) {
                    player.getInventory().addItem(new org.bukkit.inventory.ItemStack(mat, actualRemoved));
                }
                continue;
            }

            // Give money
            if (!plugin.getEconomyProvider().deposit(player, MoneyUtil.toDouble(totalAfterTax))) {
                // Log economy failure and return items
                plugin.getLogger().warning(
                        "Economy deposit failed for /shop sell all by " + player.getName() +
                                " on " + mat.name() + " — returning items");
                // A failed deposit gives the whole finalQty back as a plain stack of the material
                // and continues with the next one.
                player.getInventory().addItem(new org.bukkit.inventory.ItemStack(mat, finalQty));
                continue;
            }

            totalItemsSold += finalQty;
            totalEarned = totalEarned.add(totalAfterTax);

            final int logItemId = shopItem.getId();
            // Each sold material queues its own async task, so one sell-all can log several
            // transactions.
            SchedulerUtil.runAsync(plugin, () -> {
                plugin.getTransactionManager().logTransaction(new com.solneren.model.ShopTransaction.Builder()
                        .type(com.solneren.model.TransactionType.SELL)
                        .playerUuid(player.getUniqueId()).playerName(player.getName())
                        .material(mat.name()).itemName(mat.name())
                        .quantity(finalQty).unitPrice(finalSellPrice)
                        .totalPrice(totalAfterTax).tax(tax)
                        .timestamp(System.currentTimeMillis()).build());
                plugin.getPricingService().recordSell(mat.name(), finalQty);
                plugin.getStockManager().addStock(logItemId, finalQty);
                if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                    String itemKey = com.solneren.util.PriceHistoryUtil.keyFromMaterial(mat);
                    plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(finalSellPrice));
                }
            });
        }

        // A total of zero covers both having nothing sellable and having every attempt skipped or
        // failed.
        if (totalItemsSold == 0) {
            Messages.sendMessage(player, "shop-sell-all-nothing");
        } else {
            Messages.sendMessage(player, "shop-sell-all-success",
                    "{qty}", String.valueOf(totalItemsSold),
                    "{price}", plugin.getEconomyProvider().format(MoneyUtil.toDouble(totalEarned)));
        }
    }
}
