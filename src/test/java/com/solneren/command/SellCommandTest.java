/*
 * Checks the /sell shortcut: a bare number sells that many of the held item, "hand" with or
 * without an amount sells from the hand, and "all" sells everything the shop buys. The prices
 * follow from the balances: 10 diamonds bring 750, so $75 each, and 4 coal bring $10, making the
 * total 760.
 */
package com.solneren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solneren.gui.shop.ShopTestBase;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SellCommandTest extends ShopTestBase {

    @Test
    void sellTakesAnAmountHandOrAll() {
        start();
        Player alice = player("Alice");
        give(alice, Material.DIAMOND, 10);

        server.command(alice, "/sell 2");
        assertEquals(8, count(alice, Material.DIAMOND));
        server.command(alice, "/sell hand 3");
        assertEquals(5, count(alice, Material.DIAMOND));
        server.command(alice, "/sell two");
        assertEquals("That is not a valid number.", said(alice));
        server.command(alice, "/sell hand");
        assertEquals(0, count(alice, Material.DIAMOND));

        give(alice, Material.COAL, 4);
        server.command(alice, "/sell all");
        assertEquals("You sold 4 items for $10.00.", said(alice));
        assertEquals(760, balance(alice));
    }
}
