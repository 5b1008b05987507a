/*
 * Runs the /shop admin subcommands outside the editor, as an admin player. Reload picks up hand
 * edits to the config, the language file and a GUI file. Removing a shop deletes its sign and
 * chest, gives the chest contents back to its owner, and stays removed after restart. Dashboard
 * and stats answer with the Pro-only message. The `edit` helper changes the data-folder files in
 * place before the reload.
 */
package com.solneren.gui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.model.ChestShop;
import com.solneren.util.MoneyUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The /shop admin sub-commands that act outside the editor: reload, list, remove and the Pro ones. */
class AdminCommandsTest extends PluginTestBase {

    @Test
    void reloadAppliesConfigGuisMessagesAndCurrency() throws IOException {
        start();
        Player admin = join("Admin", true);
        // Each edit must match the current default file, or `edit` fails the test.
        edit(dataFile("config.yml"), "currency-format: .*", "currency-format: '{amount} coins'");
        edit(dataFile("lang/en_US.yml"), "Configuration reloaded\\.", "All reloaded.");
        edit(dataFile("guis/admin-shop-editor.yml"), "Shop editor", "Editor");

        server.command(admin, "/shop admin reload");
        assertEquals("[Shop] All reloaded.", lastMessage(admin));
        // Amounts are formatted to two decimals and put into the new currency pattern.
        assertEquals("12.50 coins", MoneyUtil.format(new BigDecimal("12.5")));
        server.command(admin, "/shop admin");
        // The new title is shown with the page counter appended.
        assertEquals("Editor (1/1)", PlainTextComponentSerializer.plainText()
                .serialize(server.call(() -> admin.getOpenInventory().title())));
    }

    @Test
    void listAndRemoveAnotherPlayersChestShop() {
        start();
        Player admin = join("Admin", true);
        Player alice = join("Alice", false);
        Block chest = server.setBlock(server.world(), 10, 64, 10, Material.CHEST);
        // The wall sign sits one block north of the chest, at z 9.
        Block sign = server.setBlock(server.world(), 10, 64, 9, Material.OAK_WALL_SIGN, BlockFace.NORTH);
        server.run(() -> ((Chest) chest.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 5)));
        server.run(() -> plugin.getChestShopManager().createShop(alice, sign, chest,
                new ItemStack(Material.DIAMOND), new BigDecimal("10"), null));
        // Waits for any pending work from shop creation before the cache is read.
        server.settle();
        ChestShop shop = plugin.getChestShopCache().getBySign(sign);

        server.command(admin, "/shop admin list Alice");
        List<String> said = messages(admin);
        // The header is the second-to-last line, with the count of the player's shops.
        assertEquals("[Shop] Chest shops (1):", said.get(said.size() - 2));
        // No sell price was given, so the sell side shows N/A.
        assertEquals("[Shop] #" + shop.getId() + " DIAMOND at world (10, 64, 9) - buy $10.00, sell N/A",
                lastMessage(admin));
        server.command(admin, "/shop admin list Nobody");
        assertEquals("[Shop] This needs an online player.", lastMessage(admin));

        // With no shop in view, removal asks the admin to look at one.
        server.command(admin, "/shop admin remove");
        assertEquals("[Shop] Look at a chest shop sign or chest.", lastMessage(admin));
        server.lookAt(admin, sign);
        server.command(admin, "/shop admin remove");
        assertEquals("[Shop] Chest shop removed.", lastMessage(admin));
        assertEquals(0, plugin.getChestShopCache().size());
        assertEquals(Material.AIR, server.call(sign::getType));
        assertEquals(Material.AIR, server.call(chest::getType));
        // The 5 diamonds in the chest go back to Alice.
        assertTrue(server.call(() -> alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5)));

        restart();
        // The removal was saved, so the shop is not loaded again.
        assertEquals(0, plugin.getChestShopCache().size());
    }

    @Test
    void dashboardAndStatsNeedPro() {
        start();
        Player admin = join("Admin", true);
        server.command(admin, "/shop admin dashboard");
        assertEquals("[Shop] This feature needs the Pro edition.", lastMessage(admin));
        server.command(admin, "/shop admin stats 1");
        assertEquals("[Shop] This feature needs the Pro edition.", lastMessage(admin));
    }

    /** Replaces the first match of the pattern in the data-folder file, as an admin's editor would. */
    private static void edit(Path file, String pattern, String to) throws IOException {
        String text = Files.readString(file);
        String changed = text.replaceFirst(pattern, to);
        // Fails when the pattern finds nothing, so a changed default file can't leave the test
        // checking an unedited value.
        assertTrue(!changed.equals(text), pattern);
        Files.writeString(file, changed);
    }
}
