/*
 * Drives the admin item editor for the seeded iron ingot the way an admin would, then checks that
 * every edit outlasts a restart. The editor is opened on the server thread and then settled, so
 * the holder can be read. After that, each edit is a slot click, usually followed by a chat
 * answer. Values are read back through item(id), which asks the item manager on every call, so
 * each assertion sees the latest state. The final restart reloads the plugin and repeats the
 * checks against what was stored.
 */
package com.solneren.gui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.solneren.PluginTestBase;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.GuiSecurity;

import java.math.BigDecimal;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class AdminItemEditorGuiTest extends PluginTestBase {

    @Test
    void editorSetsPricesStockRestockAndPermission() {
        // Vault and PlaceholderAPI are started with the plugin; the placeholder sell price set
        // below is resolved while these are present.
        start("Vault", "PlaceholderAPI");
        Player admin = join("Admin", true);
        // orElseThrow fails the test at once if the seeded items hold no iron ingot.
        ShopItem ingot = plugin.getShopItemManager().getAllItems().stream()
                .filter(i -> i.getMaterial() == Material.IRON_INGOT).findFirst().orElseThrow();
        int id = ingot.getId();
        // The interval is captured before any edit, so the later assertions can be written
        // relative to whatever the seed holds.
        int interval = ingot.getRestockIntervalSeconds();
        // open runs through server.run and settle waits for the queued work, so top(admin) then
        // shows the editor.
        server.run(() -> AdminItemEditorGui.open(admin, plugin, id));
        server.settle();
        assertEquals(id, assertInstanceOf(AdminItemEditorHolder.class, top(admin).getHolder()).getItemId());

        // The answer "12.5" is stored as 12.50 and echoed with two decimals.
        answer(admin, 10, ClickType.LEFT, "12.5");
        assertEquals("[Shop] Buy price of Iron Ingot set to $12.50.", lastMessage(admin));
        // A non-numeric answer is refused, and the next line shows that the buy price is left at
        // 12.50.
        answer(admin, 10, ClickType.LEFT, "twelve");
        assertEquals(new BigDecimal("12.50"), item(id).getBuyPrice());
        // The sell price is stored as the placeholder text itself, and evaluating it at multiplier
        // 1.0 gives 75.00, the same sell price the seeded diamond lists in CategoryBrowseGuiTest.
        answer(admin, 11, ClickType.LEFT, "%solneren_price_diamond_sell%");
        assertEquals("%solneren_price_diamond_sell%", item(id).getSellPriceExpr());
        assertEquals(new BigDecimal("75.00"), item(id).getEffectiveSellPrice(admin, 1.0));

        // One left click on slot 12 leaves the item in FINITE stock mode, which the stock edits on
        // slot 13 then act on.
        clickLater(admin, 12, ClickType.LEFT);
        assertEquals(StockMode.FINITE, item(id).getStockMode());
        // A left-click answer of 100, then a right-click answer of 500, then a rejected "lots"
        // still leave both max and current stock at 100.
        answer(admin, 13, ClickType.LEFT, "100");
        answer(admin, 13, ClickType.RIGHT, "500");
        answer(admin, 13, ClickType.LEFT, "lots");
        assertEquals("[Shop] That is not a valid number.", lastMessage(admin));
        assertEquals(100, item(id).getMaxStock());
        assertEquals(100, item(id).getCurrentStock());
        answer(admin, 14, ClickType.LEFT, "32");
        assertEquals(32, item(id).getRestockAmount());

        // The expected value treats the left click as +3600 seconds and the shift-right click as
        // −60; for example, an interval of 300 would end at 3840.
        clickLater(admin, 15, ClickType.LEFT);
        clickLater(admin, 15, ClickType.SHIFT_RIGHT);
        assertEquals(interval + 3600 - 60, item(id).getRestockIntervalSeconds());

        // Slot 16 is edition-gated: the click only sends a message, and the slot's icon does not
        // change to a comparator.
        clickLater(admin, 16, ClickType.LEFT);
        assertEquals("[Shop] This feature needs the Pro edition.", lastMessage(admin));
        assertNotEquals(Material.COMPARATOR, top(admin).getItem(16).getType());

        answer(admin, 20, ClickType.LEFT, "shop.ingot");
        assertEquals("shop.ingot", item(id).getPermission());
        assertInstanceOf(AdminItemEditorHolder.class, top(admin).getHolder());
        // Slot 22 leaves the item editor for the category editor; until then the holder is still
        // the item editor.
        clickLater(admin, 22, ClickType.LEFT);
        assertInstanceOf(AdminCategoryEditorHolder.class, top(admin).getHolder());

        // The restart reloads from storage, so each assertion below proves that the edit was saved
        // and not only cached.
        restart("Vault", "PlaceholderAPI");
        ShopItem saved = item(id);
        assertEquals(new BigDecimal("12.50"), saved.getBuyPrice());
        assertEquals("%solneren_price_diamond_sell%", saved.getSellPriceExpr());
        assertEquals(StockMode.FINITE, saved.getStockMode());
        assertEquals(100, saved.getMaxStock());
        assertEquals(100, saved.getCurrentStock());
        assertEquals(32, saved.getRestockAmount());
        // 3540 is the net +3600 − 60 from the two clicks on slot 15.
        assertEquals(interval + 3540, saved.getRestockIntervalSeconds());
        assertEquals("shop.ingot", saved.getPermission());
    }

    private ShopItem item(int id) {
        return plugin.getShopItemManager().getItem(id);
    }

    /** Clicks a button that asks in chat, then types the answer. */
    private void answer(Player player, int slot, ClickType type, String text) {
        // The click opens the chat prompt first, so the chat line that follows is taken as the
        // answer and not as ordinary chat.
        clickLater(player, slot, type);
        server.chat(player, text);
    }

    /** A click after the player's pause: the GUI ignores clicks closer than 200 ms apart. */
    private void clickLater(Player player, int slot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        click(player, slot, type);
    }
}
