/*
 * Tests the main shop screen. When the first sorted category, ores, needs a permission the player
 * lacks, it is hidden, and the other eight take the centred layout for eight. Granting the
 * permission brings ores back into the layout for nine, in the first slot. Slot 49 holds the sell
 * button, which opens the sell-to-shop screen.
 */
package com.solneren.gui.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.model.ShopCategory;
import com.solneren.util.GuiLayout;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MainShopGuiTest extends ShopTestBase {

    @Test
    void showsTheCategoriesThePlayerMaySeeCentredWithTheSellButton() {
        start();
        // The permission is set and saved on the server thread before the player opens the shop.
        ShopCategory ores = plugin.getCategoryManager().getCategoriesSorted().get(0);
        server.run(() -> {
            ores.setPermission("shop.vip");
            plugin.getCategoryManager().updateCategory(ores);
        });
        Player alice = player("Alice");

        server.command(alice, "/shop");
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());
        // Ores (icon DIAMOND) is hidden, so the other eight take the layout of eight.
        int[] eight = GuiLayout.calculateSlots(8);
        // The first and last slots of the eight-slot layout hold the bricks and cyan dye icons.
        assertEquals(Material.BRICKS, top(alice).getItem(eight[0]).getType());
        assertEquals(Material.CYAN_DYE, top(alice).getItem(eight[7]).getType());
        assertFalse(top(alice).contains(Material.DIAMOND));
        // The gold ingot in slot 49 is the sell button.
        assertEquals(Material.GOLD_INGOT, top(alice).getItem(49).getType());

        server.grant(alice, "shop.vip");
        server.command(alice, "/shop");
        // With permission, nine categories are shown, and ores sorts first.
        int first = GuiLayout.calculateSlots(9)[0];
        assertEquals(Material.DIAMOND, top(alice).getItem(first).getType());
        // The ores lore counts its 20 seeded items.
        assertTrue(text(alice, first).contains("Items: 20"), text(alice, first));

        press(alice, 49);
        assertInstanceOf(SellToShopHolder.class, top(alice).getHolder());
    }
}
