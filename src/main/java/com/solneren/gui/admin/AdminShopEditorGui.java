/*
 * Builds and opens a paginated 54-slot admin inventory that lists every shop category, sorted by
 * sort order and then by name. The requested page is clamped to a valid range, and that page's
 * slice of the sorted list is drawn as icons. The holder records three things so clicks can be
 * mapped back to a category: the page, the full sorted list, and which slot shows which page
 * position. Fixed bottom-row slots hold a create button and, when there are more pages, previous
 * and next arrows. Opening the finished inventory is handed to the player's entity scheduler.
 */
package com.solneren.gui.admin;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopCategory;
import com.solneren.util.GuiLayout;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class AdminShopEditorGui {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private AdminShopEditorGui() {}

    public static void open(Player player, SolneRenPlugin plugin, int page) {
        GuiConfig gc = plugin.getGuiConfigManager().get("admin-shop-editor");
        int[] listingSlots = gc.getListingSlots();

        // Ties on sort order are broken by name, so the same categories land on the same pages
        // each time the inventory is opened. The holder keeps this exact ordered list.
        List<ShopCategory> allCategories = plugin.getCategoryManager().getAllCategories().stream()
                .sorted(Comparator.comparingInt(ShopCategory::getSortOrder).thenComparing(ShopCategory::getName))
                .collect(Collectors.toList());

        // Example: 30 categories and 28 listing slots give ceil(30/28) = 2 pages. With no
        // categories the result is still 1, so the clamp below always has a valid upper bound.
        int totalPages = Math.max(1, (int) Math.ceil((double) allCategories.size() / listingSlots.length));
        // Out-of-range requests are pulled back in: with 2 pages, page 5 becomes 1 and page -1
        // becomes 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int startIndex = safePage * listingSlots.length;
        // The last page may be partial: on page 1 with 28 slots, startIndex is 28 and endIndex is
        // min(56, 30) = 30, so two categories are shown.
        int endIndex = Math.min(startIndex + listingSlots.length, allCategories.size());
        List<ShopCategory> pageCategories = allCategories.subList(startIndex, endIndex);

        // The holder gets the whole sorted list, but the indices passed to mapSlot below are
        // positions within this page, not within that list.
        AdminShopEditorHolder holder = new AdminShopEditorHolder(safePage, allCategories);
        Inventory inv = Bukkit.createInventory(holder, 54,
                gc.getTitleComponent(
                        "{page}", String.valueOf(safePage + 1),
                        "{pages}", String.valueOf(totalPages)));
        // The holder's getInventory returns this field, so it must be set before the inventory is
        // opened.
        holder.setInventory(inv);

        // Filler goes in first so the icons and buttons placed later overwrite it wherever slots
        // overlap.
        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        // Icon positions come from GuiLayout, sized to this page's count rather than to
        // listingSlots. The loop stops at the shorter of the two lengths, so a category without a
        // layout slot is not drawn.
        int[] layoutSlots = GuiLayout.calculateSlots(pageCategories.size());
        for (int i = 0; i < pageCategories.size() && i < layoutSlots.length; i++) {
            ShopCategory cat = pageCategories.get(i);
            // A category with no icon is shown as a chest, and one with no display name shows its
            // internal name.
            ItemStack icon = new ItemStack(cat.getIcon() != null ? cat.getIcon() : Material.CHEST);
            icon.editMeta(meta -> {
                // Italic is turned off because Minecraft renders custom item names in italics by
                // default.
                meta.displayName(MM.deserialize(cat.getDisplayName() != null ? cat.getDisplayName() : cat.getName())
                        .decoration(TextDecoration.ITALIC, false));
                List<Component> lore = new ArrayList<>();
                // The item count is looked up fresh for each icon on every open.
                int itemCount = plugin.getShopItemManager().getItemsByCategory(cat.getId()).size();
                lore.add(Messages.lore("admin-gui-item-count", "{count}", String.valueOf(itemCount)));
                lore.add(cat.isEnabled() ? Messages.lore("admin-gui-status-enabled")
                        : Messages.lore("admin-gui-status-disabled"));
                lore.add(Messages.lore("admin-gui-category-id", "{id}", String.valueOf(cat.getId())));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("admin-gui-click-edit-items"));
                lore.add(Messages.lore("admin-gui-click-configure"));
                lore.add(Messages.lore("admin-gui-click-delete"));
                meta.lore(lore);
            });
            inv.setItem(layoutSlots[i], icon);
            // Only slots that hold a category icon are mapped, so every other slot looks up as -1
            // in the holder.
            holder.mapSlot(layoutSlots[i], i);
        }

        ItemStack createBtn = new ItemStack(Material.EMERALD);
        createBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-gui-create-category"));
            meta.lore(List.of(Messages.lore("admin-gui-create-category-lore")));
        });
        inv.setItem(49, createBtn);

        // The previous arrow appears only after the first page and the next arrow only before the
        // last. A single page shows neither.
        if (safePage > 0) {
            ItemStack prev = new ItemStack(Material.SPECTRAL_ARROW);
            prev.editMeta(meta -> meta.displayName(Messages.lore("admin-gui-previous-page")));
            inv.setItem(45, prev);
        }
        if (safePage < totalPages - 1) {
            ItemStack next = new ItemStack(Material.SPECTRAL_ARROW);
            next.editMeta(meta -> meta.displayName(Messages.lore("admin-gui-next-page")));
            inv.setItem(53, next);
        }

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }
}
