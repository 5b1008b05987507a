/*
 * Checks that tab completion offers only what the sender may run: admin words only to admins,
 * subcommands in a fixed order, and completion filtered by the typed prefix (so "b" gives "buy").
 * Once solneren.sell is revoked, neither the "sell" subcommand nor its arguments are suggested.
 */
package com.solneren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solneren.gui.shop.ShopTestBase;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ShopTabCompleterTest extends ShopTestBase {

    @Test
    void offersWhatThePlayerMayUse() {
        start();
        Player alice = player("Alice");
        Player admin = join("Admin", true);

        assertEquals(List.of("admin"), server.tabComplete(admin, "/shop ad"));
        assertEquals(List.of(), server.tabComplete(alice, "/shop ad"));
        // The order is the completer's own, not alphabetical.
        assertEquals(List.of("sell", "list", "remove", "edit", "stats", "help"), server.tabComplete(alice, "/shop "));
        assertEquals(List.of("hand", "all"), server.tabComplete(alice, "/shop sell "));
        assertEquals(List.of("edit", "reload", "list", "remove", "prices"), server.tabComplete(admin, "/shop admin "));
        assertEquals(List.of("buy"), server.tabComplete(admin, "/shop admin prices increase b"));

        server.grant(alice, "solneren.sell", false);
        assertEquals(List.of(), server.tabComplete(alice, "/shop se"));
        assertEquals(List.of(), server.tabComplete(alice, "/shop sell "));
    }
}
