/*
 * Drives the shop's sell confirmation screen from a category page. The sold quantity starts at the
 * amount the player holds, and a confirm pays the item's sell price less the configured sales tax.
 * A finite stock caps how many the shop will take.
 */
package com.solneren.gui.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class SellConfirmationGuiTest extends ShopTestBase {

    /**
     * Opens the diamond category, then right-clicks the material's icon there to reach its sell
     * confirmation.
     */
    private void openSell(Player player, Material material) {
        browse(player, Material.DIAMOND);
        press(player, slotOf(player, material), ClickType.RIGHT);
    }

    @Test
    void takesTheItemsAndPaysLessSalesTax() throws Exception {
        // The data folder must exist before config.yml can be written into it, and both must come
        // before start() so that the 10% tax is read.
        Files.createDirectories(dataFile(""));
        Files.writeString(dataFile("config.yml"), "shop:\n  sales-tax: 10\n");
        start();
        Player alice = player("Alice");
        give(alice, Material.DIAMOND, 10);

        openSell(alice, Material.DIAMOND);
        assertEquals(10, ((SellConfirmationHolder) top(alice).getHolder()).getQuantity());
        // Slot 5 takes the quantity from 10 to 9, as the single diamond left afterwards shows;
        // slot 15 then confirms.
        press(alice, 5);
        press(alice, 15);

        assertEquals(1, count(alice, Material.DIAMOND));
        // 9 x 75.00 = 675.00, less 10% tax.
        assertEquals(607.50, balance(alice));
        assertEquals("You sold 9x Diamond for $607.50.", said(alice));
    }

    @Test
    void refusesWithoutItemsAndStopsAtAFullShop() {
        start();
        Player alice = player("Alice");
        openSell(alice, Material.COAL);
        assertEquals("You don't have enough of this item.", said(alice));

        give(alice, Material.DIAMOND, 10);
        stock(item(Material.DIAMOND), 60, 64, false);
        openSell(alice, Material.DIAMOND);
        press(alice, 15);
        // Room for 4 only.
        assertEquals(6, count(alice, Material.DIAMOND));
        // 4 x 75.00 = 300 with no sales tax configured in this test, and the other 6 diamonds stay
        // with Alice.
        assertEquals(300, balance(alice));
        assertEquals(64, item(Material.DIAMOND).getCurrentStock());

        openSell(alice, Material.DIAMOND);
        press(alice, 15);
        assertEquals("The shop can't take any more of this item.", said(alice));
        assertEquals(6, count(alice, Material.DIAMOND));
    }
}
