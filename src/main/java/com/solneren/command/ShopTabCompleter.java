package com.solneren.command;

import com.solneren.SolneRenPlugin;
import com.solneren.manager.ChestShopCache;
import com.solneren.model.ChestShop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab completion for /shop, following the sub-commands ShopCommand defines. Only what the player's
 * permissions let through is offered, and sub-commands that in the free edition only answer
 * "pro-required" are left out while Pro is off, as /shop help leaves out history. Sub-commands
 * ShopCommand does not know are handed to ProFeatures, as ShopCommand hands them over to run.
 */
public class ShopTabCompleter implements TabCompleter {

    private final SolneRenPlugin plugin;

    public ShopTabCompleter(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns a new mutable list, never null: null would make the server offer player names
     * instead.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // ShopCommand serves players only.
        if (!(sender instanceof Player player) || args.length == 0) return new ArrayList<>();

        boolean pro = plugin.getProFeatures().isPro();
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (player.hasPermission("solneren.sell")) subs.add("sell");
            if (pro && player.hasPermission("solneren.history")) subs.add("history");
            if (player.hasPermission("solneren.chestshop.use")) {
                subs.add("list");
                subs.add("remove");
                subs.add("edit");
                subs.add("stats");
            }
            if (hasAdminAccess(player)) subs.add("admin");
            subs.add("help");
            return filter(subs, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        String last = args[args.length - 1];
        switch (sub) {
            case "sell":
                if (!player.hasPermission("solneren.sell")) return new ArrayList<>();
                // /shop sell hand [amount] takes a free number, so nothing is offered for it.
                if (args.length == 2) return filter(List.of("hand", "all"), last);
                return new ArrayList<>();
            case "stats":
                if (args.length == 2 && player.hasPermission("solneren.chestshop.use")) {
                    return filter(shopIds(player), last);
                }
                return new ArrayList<>();
            case "history":
            case "list":
            case "remove":
            case "edit":
            case "help":
                return new ArrayList<>();
            case "admin":
                if (!hasAdminAccess(player)) return new ArrayList<>();
                return completeAdmin(player, args, pro);
            default:
                List<String> proCompletions = plugin.getProFeatures().getTabCompletions(sub, args, plugin);
                return proCompletions == null ? new ArrayList<>() : filter(proCompletions, last);
        }
    }

    /**
     * /shop admin edit|reload|list &lt;player&gt;|remove|dashboard|stats &lt;id&gt;|prices
     * &lt;increase|decrease&gt; &lt;buy|sell&gt; &lt;percent&gt;, each behind the permission
     * ShopCommand checks for it.
     */
    private List<String> completeAdmin(Player player, String[] args, boolean pro) {
        boolean admin = player.hasPermission("solneren.admin");
        String last = args[args.length - 1];
        if (args.length == 2) {
            List<String> subs = new ArrayList<>();
            if (admin || player.hasPermission("solneren.admin.edit")) subs.add("edit");
            if (admin || player.hasPermission("solneren.admin.reload")) subs.add("reload");
            subs.add("list");
            if (admin || player.hasPermission("solneren.admin.remove")) subs.add("remove");
            if (pro) {
                subs.add("dashboard");
                subs.add("stats");
            }
            if (admin) subs.add("prices");
            return filter(subs, last);
        }

        String adminSub = args[1].toLowerCase(Locale.ROOT);
        switch (adminSub) {
            case "list":
                if (args.length == 3) {
                    List<String> names = new ArrayList<>();
                    for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
                    return filter(names, last);
                }
                return new ArrayList<>();
            case "stats":
                if (pro && args.length == 3) return filter(shopIds(player), last);
                return new ArrayList<>();
            case "prices":
                if (!admin) return new ArrayList<>();
                // The percent in the fifth argument is a free number.
                if (args.length == 3) return filter(List.of("increase", "decrease"), last);
                if (args.length == 4) return filter(List.of("buy", "sell"), last);
                return new ArrayList<>();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * The same gate ShopCommand puts in front of every admin sub-command.
     */
    private static boolean hasAdminAccess(Player player) {
        return player.hasPermission("solneren.admin")
                || player.hasPermission("solneren.admin.edit")
                || player.hasPermission("solneren.admin.reload");
    }

    /**
     * Ids the player may view stats of: their own shops, or every shop for solneren.admin. Empty
     * while chest shops are off.
     */
    private List<String> shopIds(Player player) {
        ChestShopCache cache = plugin.getChestShopCache();
        if (cache == null) return new ArrayList<>();
        Collection<ChestShop> shops = player.hasPermission("solneren.admin")
                ? cache.getAll() : cache.getByOwner(player.getUniqueId());
        List<String> ids = new ArrayList<>();
        for (ChestShop shop : shops) ids.add(String.valueOf(shop.getId()));
        return ids;
    }

    private static List<String> filter(Collection<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) result.add(option);
        }
        return result;
    }
}
