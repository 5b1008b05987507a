/*
 * Checks the 200 ms click cooldown: a click too soon after the previous one leaves the category
 * page open, and the same click 250 ms later returns to the main shop.
 */
package com.solneren.util;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.solneren.gui.shop.CategoryBrowseHolder;
import com.solneren.gui.shop.MainShopHolder;
import com.solneren.gui.shop.ShopTestBase;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class GuiSecurityTest extends ShopTestBase {

    @Test
    void aSecondClickWithin200MsIsDropped() throws Exception {
        start();
        Player alice = player("Alice");
        browse(alice, Material.DIAMOND);
        // This comes within 200 ms of the previous click, so it is dropped and the page stays.
        click(alice, 49, ClickType.LEFT);
        assertInstanceOf(CategoryBrowseHolder.class, top(alice).getHolder());
        Thread.sleep(250);
        click(alice, 49, ClickType.LEFT);
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());
    }
}
