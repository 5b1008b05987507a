package com.solneren.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solneren.gui.shop.ShopTestBase;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class GuiListenerTest extends ShopTestBase {

    @Test
    void noItemMovesInOrOutOfAShopScreen() {
        start();
        Player alice = player("Alice");
        give(alice, Material.DIAMOND, 5);
        browse(alice, Material.DIAMOND);
        int icon = slotOf(alice, Material.DIAMOND);
        int hotbar0 = top(alice).getSize() + 27;

        // Uncancelled, these would move the diamonds into an empty slot of the category, onto
        // the cursor, and the shop's icon onto the cursor.
        press(alice, hotbar0, ClickType.SHIFT_LEFT);
        press(alice, hotbar0);
        press(alice, icon);

        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(Material.AIR, server.call(() -> alice.getItemOnCursor().getType()));
    }
}
