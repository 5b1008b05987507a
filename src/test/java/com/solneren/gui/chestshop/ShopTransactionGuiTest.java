/*
 * Tests the customer's transaction screen at a chest shop, using the helpers of ChestShopTestBase.
 * One test steps the quantity up and down, checks the floor and the ceiling, and checks the priced
 * totals in the lore. The other test checks that clicks and shift-clicks move no items between the
 * screen and either player's inventory. quantity and lore read the screen the customer has open.
 */
package com.solneren.gui.chestshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ShopTransactionGuiTest extends ChestShopTestBase {

    @Test
    void quantityStepsClampAndPriceTheTotal() {
        start();
        // Buy 0.25 and sell 0.1 with an empty chest; the quantity limits checked below do not
        // depend on the chest's stock.
        openShop("0.25", "0.1", 0);
        use(customer, sign);

        // Each pair is a slot to click and the quantity expected after it; the last two pairs show
        // the quantity held at 1.
        int[][] steps = {{7, 64}, {6, 80}, {1, 16}, {3, 15}, {2, 1}, {3, 1}};
        for (int[] step : steps) {
            click(customer, step[0], ClickType.LEFT);
            assertEquals(step[1], quantity());
        }
        // Thirty-seven more clicks on slot 7 run past the ceiling, and the quantity stops at 2304,
        // which is 36 stacks of 64.
        for (int i = 0; i < 37; i++) click(customer, 7, ClickType.LEFT);
        assertEquals(2304, quantity());
        // The totals are quantity times price: 2304 × 0.25 = 576.00 to buy and 2304 × 0.1 = 230.40
        // returned on a sale.
        assertEquals("Cost: $576.00", lore(20));
        assertEquals("You get: $230.40", lore(24));

        click(customer, 13, ClickType.LEFT);
        // A typed amount one above the 2304 ceiling is rejected.
        server.chat(customer, "2305");
        // endsWith allows for the prefix on the message, and the message itself is the failure
        // text.
        assertTrue(lastMessage(customer).endsWith("That is not a valid amount."), lastMessage(customer));
    }

    @Test
    void nothingMovesInOrOutOfTheShopScreens() {
        start();
        openShop("1", null, 5);
        server.give(customer, new ItemStack(Material.EMERALD, 3));
        use(customer, sign);

        // Slot 4 shows the shop's diamond; clicking it must not put the item on the cursor.
        click(customer, 4, ClickType.LEFT);
        // A shift-click on the customer's emeralds must not move them into the screen.
        click(customer, rawSlotOf(customer, Material.EMERALD), ClickType.SHIFT_LEFT);
        assertTrue(server.call(() -> customer.getOpenInventory().getCursor()).isEmpty());
        assertEquals(Material.DIAMOND, top(customer).getItem(4).getType());
        assertEquals(3, count(customer, Material.EMERALD));
        assertEquals(0, count(customer, Material.DIAMOND));

        // The owner opening the same sign also gets a screen whose display item cannot be taken.
        use(owner, sign);
        click(owner, 4, ClickType.LEFT);
        assertTrue(server.call(() -> owner.getOpenInventory().getCursor()).isEmpty());
    }

    private int quantity() {
        return ((ShopTransactionHolder) top(customer).getHolder()).getQuantity();
    }

    private String lore(int slot) {
        return server.call(() -> PlainTextComponentSerializer.plainText()
                .serialize(top(customer).getItem(slot).getItemMeta().lore().get(0)));
    }
}
