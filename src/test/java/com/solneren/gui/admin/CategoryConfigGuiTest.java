/*
 * Opens the settings screen of the seeded ores category from the admin editor with a right click.
 * It then renames the category, picks its icon through the item picker, sets and clears a
 * permission, rejects and then accepts a sort order, and disables the category. Each change is
 * read back through the category manager by id, which stays fixed across the rename. A final
 * restart shows which settings were stored.
 */
package com.solneren.gui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.model.ShopCategory;
import com.solneren.util.GuiSecurity;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class CategoryConfigGuiTest extends PluginTestBase {

    @Test
    void settingsRenamePickIconSetPermissionSortAndToggle() {
        start();
        Player admin = join("Admin", true);
        // The category is tracked by id because the rename below changes its name.
        int id = plugin.getCategoryManager().getAllCategories().stream()
                .filter(c -> c.getName().equals("ores")).findFirst().orElseThrow().getId();
        server.command(admin, "/shop admin");
        AdminShopEditorHolder editor = (AdminShopEditorHolder) top(admin).getHolder();
        int slot = 0;
        while (editor.getItemIndex(slot) < 0 || editor.getCachedCategories().get(editor.getItemIndex(slot)).getId() != id) slot++;
        clickLater(admin, slot, ClickType.RIGHT);
        assertInstanceOf(CategoryConfigHolder.class, top(admin).getHolder());

        clickLater(admin, 10, ClickType.LEFT);
        server.chat(admin, "Rare Gems");
        // The chat answer sets both fields: "Rare Gems" becomes the internal name rare_gems and
        // stays as typed for the display name.
        assertEquals("rare_gems", category(id).getName());
        assertEquals("Rare Gems", category(id).getDisplayName());

        clickLater(admin, 11, ClickType.LEFT);
        // Slot 11 opens the item picker in icon mode, so picking an item sets the category icon
        // rather than adding a shop item.
        ItemPickerHolder picker = assertInstanceOf(ItemPickerHolder.class, top(admin).getHolder());
        assertTrue(picker.isIconPickerMode());
        clickLater(admin, 10, ClickType.LEFT); // Building Blocks
        // The expected icon is the first material that classifyAll puts under Building Blocks,
        // which is the item shown in picker slot 0.
        Material first = ItemPickerSubCategory.classifyAll().get(ItemPickerSubCategory.BUILDING_BLOCKS).get(0);
        clickLater(admin, 0, ClickType.LEFT);
        assertEquals(first, category(id).getIcon());
        // After the pick, the screen returns to the settings, and slot 11 shows the new icon.
        assertInstanceOf(CategoryConfigHolder.class, top(admin).getHolder());
        assertEquals(first, top(admin).getItem(11).getType());

        clickLater(admin, 12, ClickType.LEFT);
        server.chat(admin, "shop.vip");
        assertEquals("shop.vip", category(id).getPermission());
        clickLater(admin, 12, ClickType.LEFT);
        // Answering "cancel" to the permission prompt leaves the permission null, as the next line
        // asserts.
        server.chat(admin, "cancel");
        assertNull(category(id).getPermission());

        clickLater(admin, 13, ClickType.LEFT);
        server.chat(admin, "first");
        // A non-numeric sort order is refused, and the previous value of 0 stays.
        assertEquals("[Shop] That is not a valid number.", lastMessage(admin));
        assertEquals(0, category(id).getSortOrder());
        clickLater(admin, 13, ClickType.LEFT);
        server.chat(admin, "5");
        assertEquals(5, category(id).getSortOrder());

        clickLater(admin, 14, ClickType.LEFT);
        // One click on slot 14 disables the category, and the slot shows red dye.
        assertFalse(category(id).isEnabled());
        assertEquals(Material.RED_DYE, top(admin).getItem(14).getType());
        clickLater(admin, 22, ClickType.LEFT);
        assertInstanceOf(AdminShopEditorHolder.class, top(admin).getHolder());

        // After the restart, the display name, icon, cleared permission, sort order and disabled
        // flag are all read back from storage.
        restart();
        ShopCategory saved = category(id);
        assertEquals("Rare Gems", saved.getDisplayName());
        assertEquals(first, saved.getIcon());
        assertNull(saved.getPermission());
        assertEquals(5, saved.getSortOrder());
        assertFalse(saved.isEnabled());
    }

    private ShopCategory category(int id) {
        return plugin.getCategoryManager().getCategory(id);
    }

    /** A click after the player's pause: the GUI ignores clicks closer than 200 ms apart. */
    private void clickLater(Player player, int slot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        click(player, slot, type);
    }
}
