/*
 * Tests browsing a category across two pages. It checks item lore for prices, stock and click
 * hints, the previous-page control, opening a buy screen from page 2, and going back to page 0 and
 * then to the main shop. Extra sticks are added on the server thread and settled before the player
 * browses.
 */
package com.solneren.gui.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;

import java.math.BigDecimal;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CategoryBrowseGuiTest extends ShopTestBase {

    @Test
    void listsPricesStockAndHintsAcrossPagesAndGoesBack() {
        start();
        // The ores category id is taken from the seeded diamond item.
        int ores = item(Material.DIAMOND).getCategoryId();
        // 20 seeded ores and 26 sticks: one full page of 45 and a second page of one.
        server.run(() -> {
            for (int i = 0; i < 26; i++) {
                // Each stick has a zero sell price and a sort order of 100 or more, which puts the
                // sticks after the seeded ores.
                plugin.getShopItemManager().createItem(ShopItem.builder().categoryId(ores)
                        .material(Material.STICK).buyPrice(BigDecimal.ONE).sellPrice(BigDecimal.ZERO)
                        .stockMode(StockMode.INFINITE).sortOrder(100 + i).enabled(true).build());
            }
        });
        server.settle();
        // Coal gets a finite stock of 7, which its lore must then show.
        stock(item(Material.COAL), 7, 64, false);
        Player alice = player("Alice");

        browse(alice, Material.DIAMOND);
        assertInstanceOf(CategoryBrowseHolder.class, top(alice).getHolder());
        String diamond = text(alice, slotOf(alice, Material.DIAMOND));
        assertTrue(diamond.contains("Buy: $150.00") && diamond.contains("Sell: $75.00")
                && diamond.contains("Left-click to buy") && diamond.contains("Right-click to sell"), diamond);
        assertTrue(text(alice, slotOf(alice, Material.COAL)).contains("Stock: 7"));
        // On page 0, slot 45 holds a black glass pane in place of a back arrow.
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top(alice).getItem(45).getType());

        press(alice, 53);
        CategoryBrowseHolder page2 = (CategoryBrowseHolder) top(alice).getHolder();
        assertEquals(1, page2.getPage());
        // On page 2 the same slot becomes an arrow, which leads back to page 0.
        assertEquals(Material.ARROW, top(alice).getItem(45).getType());
        String stick = text(alice, slotOf(alice, Material.STICK));
        // With a sell price of zero, the lore says the item can't be sold and gives no sell hint.
        assertTrue(stick.contains("Can't be sold") && !stick.contains("Right-click to sell"), stick);
        // The one item on page 2 is the 46th of the category.
        press(alice, slotOf(alice, Material.STICK));
        // assertSame checks that the buy screen holds the very object at cached index 45, not just
        // an equal copy.
        assertSame(page2.getCachedItems().get(45),
                ((BuyConfirmationHolder) top(alice).getHolder()).getCachedItem());

        browse(alice, Material.DIAMOND);
        press(alice, 53);
        // Slot 45 goes back a page, and slot 49 then returns to the main shop.
        press(alice, 45);
        assertEquals(0, ((CategoryBrowseHolder) top(alice).getHolder()).getPage());
        press(alice, 49);
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());
    }
}
