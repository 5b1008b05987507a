/*
 * Drives /shop through a simulated player and checks each reply against the English language file.
 * The sell tests trace prices: a diamond sells for $75 and a coal for $2.50, so 10 diamonds and 20
 * coal make 750 + 50 = $800. Items the shop does not buy, like the elytra, are refused or left
 * behind. The last two tests cover which help lines each player sees, the Pro-only features, and
 * every guard that refuses a command: cooldown, creative mode, a disabled module, a missing
 * permission, an unknown subcommand, and a console sender.
 */
package com.solneren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.shop.SellToShopHolder;
import com.solneren.gui.shop.ShopTestBase;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ShopCommandTest extends ShopTestBase {

    @Test
    void sellHandSellsTheHeldMaterialAllOrAnAmount() {
        start();
        Player alice = player("Alice");
        server.command(alice, "/shop sell hand");
        // An empty hand is caught before any price lookup.
        assertEquals("Hold the item you want to sell in your hand.", said(alice));
        give(alice, Material.ELYTRA, 1);
        server.command(alice, "/shop sell hand");
        assertEquals("This item can't be sold.", said(alice));

        // The elytra is cleared so that the diamonds end up in the hand slot.
        server.run(() -> alice.getInventory().clear());
        give(alice, Material.DIAMOND, 10);
        // Words, zero and negatives are all rejected, so an amount must be a positive whole
        // number.
        for (String bad : List.of("abc", "0", "-3")) {
            server.command(alice, "/shop sell hand " + bad);
            assertEquals("That is not a valid number.", said(alice));
        }
        server.command(alice, "/shop sell hand 4");
        // 4 diamonds at $75 each come to $300.
        assertEquals("You sold 4x Diamond for $300.00.", said(alice));
        assertEquals(6, count(alice, Material.DIAMOND));
        server.command(alice, "/shop sell hand");
        // Without an amount, the rest of the stack (6) is sold, bringing the total to 10 × 75 =
        // 750.
        assertEquals(0, count(alice, Material.DIAMOND));
        assertEquals(750, balance(alice));
    }

    @Test
    void sellAllReportsTheTotalOrThatNothingSells() {
        start();
        Player alice = player("Alice");
        give(alice, Material.DIAMOND, 10);
        give(alice, Material.COAL, 20);
        give(alice, Material.ELYTRA, 1);

        server.command(alice, "/shop sell all");
        assertEquals("You sold 30 items for $800.00.", said(alice));
        // Sell all skips what the shop does not buy, so the elytra stays in the inventory.
        assertEquals(1, count(alice, Material.ELYTRA));
        server.command(alice, "/shop sell all");
        assertEquals("You have nothing the shop buys.", said(alice));
    }

    @Test
    void helpShowsTheAdminLineToAdminsAndHistoryNeedsPro() {
        start();
        Player alice = player("Alice");
        Player admin = join("Admin", true);
        server.command(alice, "/shop help");
        server.command(admin, "/shop help");
        assertTrue(messages(alice).contains("/shop sell hand [amount] - Sell the item in your hand"));
        assertFalse(String.join("\n", messages(alice)).contains("/shop admin"));
        // History is hidden from this player, in line with the Pro-only reply below.
        assertFalse(String.join("\n", messages(alice)).contains("/shop history"));
        assertTrue(String.join("\n", messages(admin)).contains("/shop admin"));

        server.command(alice, "/shop history");
        assertEquals("This feature needs the Pro edition.", said(alice));
    }

    @Test
    void guardsRefuseWithTheirMessages() throws Exception {
        Files.createDirectories(dataFile(""));
        // The sell-commands module is switched off, so "sell all" is refused while the sell GUI
        // still opens.
        Files.writeString(dataFile("config.yml"), "modules:\n  sell-commands: false\n");
        start();
        Player bob = join("Bob", false);
        server.command(bob, "/shop help");
        // A second command straight after the first falls inside the cooldown.
        server.command(bob, "/shop help");
        assertEquals("Please wait a moment before using that again.", said(bob));

        Player alice = player("Alice");
        server.setGameMode(alice, GameMode.CREATIVE);
        server.command(alice, "/shop");
        assertEquals("You can't use the shop in creative mode.", said(alice));
        server.setGameMode(alice, GameMode.SURVIVAL);

        server.command(alice, "/shop sell all");
        assertEquals("This feature is disabled.", said(alice));
        server.command(alice, "/shop sell");
        assertInstanceOf(SellToShopHolder.class, top(alice).getHolder());
        // Revoking solneren.sell blocks the GUI that the disabled module still allowed.
        server.grant(alice, "solneren.sell", false);
        server.command(alice, "/shop sell");
        assertEquals("You don't have permission to do that.", said(alice));
        server.command(alice, "/shop frobnicate");
        assertEquals("Unknown command. Use /shop help.", said(alice));

        // Console sends the command without a slash; the shop needs a player, so it replies on the
        // console.
        server.command(Bukkit.getConsoleSender(), "shop");
        assertTrue(server.consoleMessages().contains("This needs an online player."), server.consoleMessages().toString());
    }
}
