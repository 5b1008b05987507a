/*
 * Exercises the admin category editor and the item picker for the default "ores" category, each
 * time as an admin reaches them: `/shop admin` and then a left-click on the category. In the
 * editor, shift-left on two items swaps them, right-click toggles one, shift-right removes it, and
 * left-click opens the item editor. The item picker adds, removes and restores materials. Helpers
 * find slots through the holder's cached item list. Every click goes through `clickLater`, which
 * clears the GUI cooldown so back-to-back clicks all count.
 */
package com.solneren.gui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.model.ShopItem;
import com.solneren.util.GuiSecurity;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class AdminCategoryEditorGuiTest extends PluginTestBase {

    /**
     * Set by `openOresEditor`; the `item` helper and the expected messages read it.
     */
    private int ores;

    @Test
    void editorSwapsTogglesRemovesAndOpensItems() {
        Player admin = openOresEditor();
        ShopItem coal = item(Material.COAL);
        ShopItem coalBlock = item(Material.COAL_BLOCK);

        // Two shift-left clicks in a row swap the first and second item picked.
        clickLater(admin, slotOf(admin, Material.COAL), ClickType.SHIFT_LEFT);
        clickLater(admin, slotOf(admin, Material.COAL_BLOCK), ClickType.SHIFT_LEFT);
        assertEquals("[Shop] Swapped Coal and Coal Block.", lastMessage(admin));
        // After the swap, Coal Block is first in the cached order.
        assertEquals(Material.COAL_BLOCK, editor(admin).getCachedItems().get(0).getMaterial());

        // Right-click only disables the item; `item` still finds it because it reads all items,
        // enabled or not.
        clickLater(admin, slotOf(admin, Material.RAW_IRON), ClickType.RIGHT);
        assertFalse(item(Material.RAW_IRON).isEnabled());
        clickLater(admin, slotOf(admin, Material.RAW_IRON), ClickType.SHIFT_RIGHT);
        assertEquals("[Shop] Removed Raw Iron from category #" + ores + ".", lastMessage(admin));
        assertNull(item(Material.RAW_IRON));

        int ingot = item(Material.IRON_INGOT).getId();
        // Left-click opens the item editor for that item's id.
        clickLater(admin, slotOf(admin, Material.IRON_INGOT), ClickType.LEFT);
        assertEquals(ingot, assertInstanceOf(AdminItemEditorHolder.class, top(admin).getHolder()).getItemId());

        // The swap was saved: after restart, Coal sorts at 1 and Coal Block at 0, and the removal
        // holds.
        restart();
        assertEquals(1, plugin.getShopItemManager().getItem(coal.getId()).getSortOrder());
        assertEquals(0, plugin.getShopItemManager().getItem(coalBlock.getId()).getSortOrder());
        assertNull(item(Material.RAW_IRON));
    }

    @Test
    void itemPickerSearchesAddsRemovesAndAddsTheHeldItem() {
        Player admin = openOresEditor();
        // Slot 49 in the editor opens the item picker; slot 49 in the picker then starts a chat
        // search.
        clickLater(admin, 49, ClickType.LEFT);
        assertInstanceOf(ItemPickerHolder.class, top(admin).getHolder());

        clickLater(admin, 49, ClickType.LEFT);
        server.chat(admin, "tinted");
        assertEquals(Material.TINTED_GLASS, top(admin).getItem(0).getType());
        clickLater(admin, 0, ClickType.LEFT);
        assertEquals("[Shop] Added Tinted Glass to category #" + ores + ".", lastMessage(admin));
        int id = item(Material.TINTED_GLASS).getId();
        // Clicking a listed material again removes it, and a third click restores it.
        clickLater(admin, 0, ClickType.LEFT);
        assertEquals("[Shop] Removed Tinted Glass from category #" + ores + ".", lastMessage(admin));
        assertNull(item(Material.TINTED_GLASS));
        clickLater(admin, 0, ClickType.LEFT);
        assertEquals("[Shop] Restored Tinted Glass in category #" + ores + ".", lastMessage(admin));
        // The restored item keeps its old id, so removal kept the row.
        assertEquals(id, item(Material.TINTED_GLASS).getId());

        // Slot 48 goes back to the sub-category menu, where slot 19 is Ores & Minerals.
        clickLater(admin, 48, ClickType.LEFT);
        clickLater(admin, 19, ClickType.LEFT); // Ores & Minerals
        ItemPickerHolder picker = (ItemPickerHolder) top(admin).getHolder();
        assertEquals(ItemPickerSubCategory.ORES_AND_MINERALS, picker.getCurrentSubCategory());
        // The first material shown is the first one `classifyAll` puts in that sub-category.
        assertEquals(ItemPickerSubCategory.classifyAll().get(ItemPickerSubCategory.ORES_AND_MINERALS).get(0),
                top(admin).getItem(0).getType());

        // A click on a later page of search results toggles the material shown there.
        clickLater(admin, 48, ClickType.LEFT);
        clickLater(admin, 49, ClickType.LEFT);
        server.chat(admin, "e");
        // Slot 53 turns to the next page, so page index 1 is the second page.
        clickLater(admin, 53, ClickType.LEFT);
        assertEquals(1, picker.getPage());
        Material shown = top(admin).getItem(0).getType();
        // Whether the material is listed is recorded first, so the click is checked as a toggle
        // either way.
        boolean listed = item(shown) != null;
        clickLater(admin, 0, ClickType.LEFT);
        assertEquals(!listed, item(shown) != null);

        clickLater(admin, 48, ClickType.LEFT);
        // Slot 33 is Custom Items, and slot 22 there adds the item in the main hand.
        clickLater(admin, 33, ClickType.LEFT); // Custom Items
        clickLater(admin, 22, ClickType.LEFT);
        assertEquals("[Shop] Hold the item you want to add in your main hand.", lastMessage(admin));
        ItemStack sword = new ItemStack(Material.NETHERITE_SWORD);
        sword.editMeta(meta -> meta.displayName(Component.text("Excalibur")));
        server.run(() -> admin.getInventory().setItemInMainHand(sword));
        clickLater(admin, 22, ClickType.LEFT);
        assertEquals("[Shop] Added Excalibur to category #" + ores + ".", lastMessage(admin));
        ShopItem custom = item(Material.NETHERITE_SWORD);
        // The custom item keeps its full item data, so its display name comes back as "Excalibur".
        assertNotNull(custom.getItemData());
        assertEquals("Excalibur", PlainTextComponentSerializer.plainText()
                .serialize(custom.getDisplayItem().getItemMeta().displayName()));

        // Items added here can swap places like any other.
        clickLater(admin, 48, ClickType.LEFT);
        // Two clicks on slot 48 lead back to the category editor.
        clickLater(admin, 48, ClickType.LEFT);
        clickLater(admin, slotOf(admin, Material.TINTED_GLASS), ClickType.SHIFT_LEFT);
        clickLater(admin, slotOf(admin, Material.NETHERITE_SWORD), ClickType.SHIFT_LEFT);
        List<ShopItem> order = editor(admin).getCachedItems();
        assertTrue(order.indexOf(custom) < order.indexOf(item(Material.TINTED_GLASS)));
    }

    /** Opens the ores category's item editor as an admin would: /shop admin, then a left-click. */
    private Player openOresEditor() {
        start();
        ores = plugin.getCategoryManager().getAllCategories().stream()
                .filter(c -> c.getName().equals("ores")).findFirst().orElseThrow().getId();
        Player admin = join("Admin", true);
        server.command(admin, "/shop admin");
        AdminShopEditorHolder shopEditor = (AdminShopEditorHolder) top(admin).getHolder();
        int slot = 0;
        // `getItemIndex` is negative for slots holding no category, so the loop skips them until
        // it finds the ores category.
        while (shopEditor.getItemIndex(slot) < 0
                || shopEditor.getCachedCategories().get(shopEditor.getItemIndex(slot)).getId() != ores) slot++;
        clickLater(admin, slot, ClickType.LEFT);
        assertEquals(ores, editor(admin).getCategoryId());
        return admin;
    }

    private AdminCategoryEditorHolder editor(Player player) {
        return assertInstanceOf(AdminCategoryEditorHolder.class, top(player).getHolder());
    }

    private ShopItem item(Material material) {
        // Reads all items of the category, disabled ones included, and returns null once an item
        // is removed.
        return plugin.getShopItemManager().getAllItemsByCategory(ores).stream()
                .filter(i -> i.getMaterial() == material).findFirst().orElse(null);
    }

    private int slotOf(Player player, Material material) {
        AdminCategoryEditorHolder holder = editor(player);
        // Only slots 0 to 44 hold items, so the search stops there.
        for (int slot = 0; slot < 45; slot++) {
            int index = holder.getItemIndex(slot);
            if (index >= 0 && holder.getCachedItems().get(index).getMaterial() == material) return slot;
        }
        throw new AssertionError(material + " is not listed");
    }

    /** A click after the player's pause: the GUI ignores clicks closer than 200 ms apart. */
    private void clickLater(Player player, int slot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        click(player, slot, type);
    }
}
