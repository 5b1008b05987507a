/*
 * Exercises the admin shop editor that lists categories. It covers creating a category by chat,
 * deleting one with a two-step shift-click, opening a category's item editor or its settings,
 * refusing non-admins, paging past 45 categories, and placing a slotless category in the player
 * shop. slotOf converts a category name into a screen slot using the holder's page and per-slot
 * index. category(name) returns null for a missing name, so the deletion checks can use
 * assertNull. Each restart confirms that the change was stored.
 */
package com.solneren.gui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.gui.shop.CategoryBrowseHolder;
import com.solneren.gui.shop.MainShopHolder;
import com.solneren.model.ShopCategory;
import com.solneren.util.GuiLayout;
import com.solneren.util.GuiSecurity;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class AdminShopEditorGuiTest extends PluginTestBase {

    @Test
    void editorCreatesOpensAndDeletesCategories() {
        start();
        Player admin = join("Admin", true);
        server.command(admin, "/shop admin");
        // The nine seeded categories fit on a single page of the editor.
        assertEquals(9, editor(admin).getCachedCategories().size());

        // Slot 49 is the create button; it prompts for a display name in chat.
        clickLater(admin, 49, ClickType.LEFT);
        server.chat(admin, "Rare Ores");
        assertEquals("[Shop] Created category Rare Ores.", lastMessage(admin));
        // The typed name "Rare Ores" yields the internal name rare_ores that this lookup searches
        // for.
        ShopCategory created = category("rare_ores");
        assertEquals("Rare Ores", created.getDisplayName());
        // A slot of -1 means the category was saved without a fixed position.
        assertEquals(-1, created.getSlot());
        assertEquals(10, editor(admin).getCachedCategories().size());

        // Deleting a category takes its items with it, for good.
        int dyes = category("dyes").getId();
        // The slot is computed once and reused, because the first shift-click only warns and does
        // not change the list.
        int slot = slotOf(editor(admin), "dyes");
        clickLater(admin, slot, ClickType.SHIFT_LEFT);
        assertEquals("[Shop] Shift-left-click Dyes & Decoration again within 10 seconds to delete it.", lastMessage(admin));
        // After the first shift-click the category still exists; only a second shift-click within
        // the window deletes it.
        assertNotNull(category("dyes"));
        clickLater(admin, slot, ClickType.SHIFT_LEFT);
        assertEquals("[Shop] Deleted category Dyes & Decoration.", lastMessage(admin));
        assertNull(category("dyes"));
        // The deleted category's items are looked up by its old id, which was captured before the
        // deletion.
        assertTrue(plugin.getShopItemManager().getAllItemsByCategory(dyes).isEmpty());
        assertEquals(9, editor(admin).getCachedCategories().size());

        int ores = category("ores").getId();
        // A left click on a category opens its item editor, and the holder carries that category's
        // id.
        clickLater(admin, slotOf(editor(admin), "ores"), ClickType.LEFT);
        assertEquals(ores, assertInstanceOf(AdminCategoryEditorHolder.class, top(admin).getHolder()).getCategoryId());

        // The command reopens the editor, since the previous click had left it.
        server.command(admin, "/shop admin edit");
        // A right click opens the category settings screen instead of the item editor.
        clickLater(admin, slotOf(editor(admin), "ores"), ClickType.RIGHT);
        assertEquals(ores, assertInstanceOf(CategoryConfigHolder.class, top(admin).getHolder()).getCategoryId());

        Player bob = join("Bob", false);
        server.command(bob, "/shop admin edit");
        // A non-admin gets only the permission message, and no editor opens.
        assertEquals("[Shop] You don't have permission to do that.", lastMessage(bob));

        restart();
        assertNull(category("dyes"));
        assertTrue(plugin.getShopItemManager().getAllItemsByCategory(dyes).isEmpty());
        // No log line mentioning "orphaned" after the restart shows that the deleted category's
        // items left nothing behind.
        assertTrue(server.logs().stream().noneMatch(l -> l.contains("orphaned")));
    }

    @Test
    void editorPagesPastFortyFiveCategories() {
        start();
        // Categories are created on the server thread, and settle lets that work finish before the
        // editor is opened.
        server.run(() -> {
            for (int i = 0; i < 37; i++) {
                plugin.getCategoryManager().createCategory(ShopCategory.builder()
                        .name("extra_" + i).displayName("Extra " + i).sortOrder(100 + i).build());
            }
        });
        server.settle();
        Player admin = join("Admin", true);
        server.command(admin, "/shop admin");
        assertEquals(0, editor(admin).getPage());
        // Slot 53 moves to the next page, and the holder's page goes from 0 to 1.
        clickLater(admin, 53, ClickType.LEFT);
        assertEquals(1, editor(admin).getPage());
        int last = category("extra_36").getId();
        // slotOf adds the page offset, so the found slot maps into page 1 of the cached list.
        clickLater(admin, slotOf(editor(admin), "extra_36"), ClickType.LEFT);
        assertEquals(last, assertInstanceOf(AdminCategoryEditorHolder.class, top(admin).getHolder()).getCategoryId());
    }

    /** Issue 7: a category saved without a slot keeps -1 and /shop places it automatically. */
    @Test
    void categorySavedWithoutSlotJoinsTheAutomaticLayout() {
        start();
        Player admin = join("Admin", true);
        server.command(admin, "/shop admin");
        clickLater(admin, 49, ClickType.LEFT);
        server.chat(admin, "Rare Ores");

        // The restart makes the category load from storage with its -1 slot before /shop lays out
        // the main screen.
        restart();
        int id = category("rare_ores").getId();
        Player alice = join("Alice", false);
        server.command(alice, "/shop");
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());
        // Sorted last (sort order 9) among ten automatically placed categories.
        int slot = GuiLayout.calculateSlots(10)[9];
        // The display name is compared as plain text, ignoring colours and other formatting in the
        // component.
        ItemStack icon = top(alice).getItem(slot);
        assertEquals("Rare Ores", PlainTextComponentSerializer.plainText().serialize(icon.getItemMeta().displayName()));
        // Clicking the icon at the computed slot opens browsing for the new category, which shows
        // that the automatic slot is live.
        clickLater(alice, slot, ClickType.LEFT);
        assertEquals(id, assertInstanceOf(CategoryBrowseHolder.class, top(alice).getHolder()).getCategoryId());
    }

    /**
     * This fails the test if the top inventory is not the shop editor, so the callers never cast
     * blindly.
     */
    private AdminShopEditorHolder editor(Player player) {
        return assertInstanceOf(AdminShopEditorHolder.class, top(player).getHolder());
    }

    private ShopCategory category(String name) {
        return plugin.getCategoryManager().getAllCategories().stream()
                .filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Scans the 45 list slots; getItemIndex is negative for slots that hold no category and
     * otherwise gives the position within the page, so on page 1 an index of 0 refers to cached
     * entry 45.
     */
    private static int slotOf(AdminShopEditorHolder holder, String name) {
        for (int slot = 0; slot < 45; slot++) {
            int index = holder.getItemIndex(slot);
            if (index >= 0 && holder.getCachedCategories().get(holder.getPage() * 45 + index).getName().equals(name)) {
                return slot;
            }
        }
        // Throwing AssertionError turns a category that is not on the current page into a test
        // failure.
        throw new AssertionError(name + " is not listed");
    }

    /** A click after the player's pause: the GUI ignores clicks closer than 200 ms apart. */
    private void clickLater(Player player, int slot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        click(player, slot, type);
    }
}
