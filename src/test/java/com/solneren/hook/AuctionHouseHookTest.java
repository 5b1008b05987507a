/*
 * Starts the plugin beside Vault, LuckPerms and an auction house plugin, and checks that both
 * hooks report in. It then reads the diamond's price history chart once the auction house's
 * recorded sales and the shop's own history are both in it. After a restart without those plugins,
 * neither hook is set and the chart holds only the shop's figures.
 */
package com.solneren.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.gui.shop.PriceHistoryGui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.auctionhouse.AuctionHousePlugin;

class AuctionHouseHookTest extends PluginTestBase {

    /**
     * One day in milliseconds, for placing a sale a whole number of days back.
     */
    private static final long DAY_MS = 86_400_000L;

    @Test
    void luckPermsAndAuctionHouseAreHookedAndTheChartMergesAuctionSales() {
        start("Vault", "LuckPerms", "AuctionHouse");
        assertTrue(plugin.isLuckPermsHooked());
        assertTrue(plugin.isAuctionHouseHooked());
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Hooked into LuckPerms.")));
        long now = System.currentTimeMillis();
        var sales = ((AuctionHousePlugin) server.getPluginManager().getPlugin("AuctionHouse")).getStorage();
        // An auction sale of 200 today and one of 100 two days ago, set against the shop's own 150
        // today.
        sales.recordSale("DIAMOND", 200, now);
        sales.recordSale("DIAMOND", 100, now - 2 * DAY_MS);
        plugin.getStorage().savePriceHistory("DIAMOND", 150);

        ItemMeta today = chart(join("Alice", false), 34);
        // Today's column: the plain mean of the shop's and the auction house's day averages.
        assertTrue(name(today).endsWith("$175.00"), name(today));
        assertTrue(lore(today).contains("Sales: 2"), lore(today).toString());
        // Slot 32 sits two columns left of today's 34; that is the day of the 100 sale, which only
        // the auction house recorded.
        assertTrue(name(chart(join("Bob", false), 32)).endsWith("$100.00"));
        List<String> info = lore(chart(join("Carol", false), 49));
        // The all-time figures span both sources: 200 from today's auction sale and 100 from two
        // days back.
        assertTrue(info.contains("All-time high: $200.00") && info.contains("All-time low: $100.00"), info.toString());

        // Without them nothing is hooked, and the chart holds the shop's own sales alone.
        restart();
        assertFalse(plugin.isLuckPermsHooked() || plugin.isAuctionHouseHooked());
        assertTrue(lore(chart(join("Alice", false), 49)).contains("All-time high: $150.00"));
    }

    /** The meta of a slot of the diamond's price history as the player sees it. */
    private ItemMeta chart(Player player, int slot) {
        // The screen is opened on the server thread, and settle() waits for it before the slot is
        // read.
        server.run(() -> PriceHistoryGui.open(player, plugin, new ItemStack(Material.DIAMOND)));
        server.settle();
        return top(player).getItem(slot).getItemMeta();
    }

    private static String name(ItemMeta meta) {
        return PlainTextComponentSerializer.plainText().serialize(meta.displayName());
    }

    private static List<String> lore(ItemMeta meta) {
        // Lore lines are compacted before serializing, so each line reads as one plain string.
        return meta.lore().stream().map(Component::compact).map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }
}
