package com.solneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.shop.MainShopHolder;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SolneRenPluginTest extends PluginTestBase {

    @Test
    void enablesAndOpensTheMainShop() {
        start();
        assertTrue(plugin.isEnabled());
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("SolneRen v1.0.0 enabled!")));
        assertEquals(9, plugin.getCategoryManager().getAllCategories().size());

        Player alice = join("Alice", false);
        server.command(alice, "/shop");
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());
    }
}
