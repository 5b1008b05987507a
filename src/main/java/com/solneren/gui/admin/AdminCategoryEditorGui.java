/*
 * Builds a paged 54-slot admin inventory that lists one category's items in sort order. Each
 * item's lore summarises its prices, stock, dynamic multiplier and id, and the bottom row has add,
 * back and page-arrow buttons. The holder it creates keeps the page, the category id and the full
 * sorted list, and maps each filled slot to the item's position on the page, so click handling can
 * resolve clicks without reloading. The finished inventory is opened through SchedulerUtil for the
 * player.
 */
package com.solneren.gui.admin;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.GuiLayout;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class AdminCategoryEditorGui {

    private AdminCategoryEditorGui() {}

    /**
     * Out-of-range pages are clamped rather than rejected. A missing category still opens, titled
     * "Unknown".
     */
    public static void open(Player player, SolneRenPlugin plugin, int categoryId, int page) {
        GuiConfig gc = plugin.getGuiConfigManager().get("admin-category-editor");
        int[] listingSlots = gc.getListingSlots();

        ShopCategory category = plugin.getCategoryManager().getCategory(categoryId);
        String catName = category != null ? category.getDisplayName() : "Unknown";

        // Sorted by sortOrder ascending into a new list, so the manager's own list is not
        // reordered.
        List<ShopItem> allItems = plugin.getShopItemManager().getAllItemsByCategory(categoryId).stream()
                .sorted(Comparator.comparingInt(ShopItem::getSortOrder))
                .collect(Collectors.toList());

        // There is always at least one page, so an empty category shows page 1 of 1. For example,
        // 30 items with 28 listing slots gives ceil(30/28) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) allItems.size() / listingSlots.length));
        // The page is clamped to 0..totalPages-1. With 30 items and 28 slots, page index 1 covers
        // indexes 28 to 30, which is two items.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int startIndex = safePage * listingSlots.length;
        int endIndex = Math.min(startIndex + listingSlots.length, allItems.size());
        // subList is a view onto allItems, the same list the holder keeps.
        List<ShopItem> pageItems = allItems.subList(startIndex, endIndex);

        // Bukkit binds the holder when the inventory is created, so the holder must exist first;
        // setInventory then lets getInventory return this inventory.
        AdminCategoryEditorHolder holder = new AdminCategoryEditorHolder(safePage, categoryId, allItems);
        Inventory inv = Bukkit.createInventory(holder, 54,
                gc.getTitleComponent("{category}", catName, "{page}", String.valueOf(safePage + 1), "{pages}", String.valueOf(totalPages)));
        holder.setInventory(inv);

        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        // Slot positions come from GuiLayout based on how many items are on the page; listingSlots
        // only sets the page size here. The loop stops at whichever list is shorter.
        int[] layoutSlots = GuiLayout.calculateSlots(pageItems.size());
        for (int i = 0; i < pageItems.size() && i < layoutSlots.length; i++) {
            ShopItem item = pageItems.get(i);
            // The multiplier is looked up by material name for every item, even when dynamic
            // pricing is off. It is passed to both effective-price calls either way.
            double dynMult = plugin.getPricingService().getMultiplier(item.getMaterial().name());
            ItemStack display = item.getDisplayItem();
            display.editMeta(meta -> {
                meta.displayName(Messages.lore("admin-gui-item-name", "{name}", PriceHistoryUtil.getDisplayName(item.getDisplayItem())));
                List<Component> lore = new ArrayList<>();
                // The item's own lore comes first, followed by a divider only if that lore is
                // non-empty; the admin lines follow after.
                List<Component> originalLore = meta.lore();
                if (originalLore != null && !originalLore.isEmpty()) {
                    lore.addAll(originalLore);
                    lore.add(Messages.lore("gui-lore-divider"));
                }
                lore.add(Messages.lore("admin-gui-buy-price", "{price}", MoneyUtil.format(item.getEffectiveBuyPrice(dynMult))));
                lore.add(Messages.lore("admin-gui-sell-price", "{price}", MoneyUtil.format(item.getEffectiveSellPrice(dynMult))));
                // Finite items show current/max stock; any other mode shows the infinite line.
                if (item.getStockMode() == StockMode.FINITE) {
                    lore.add(Messages.lore("admin-gui-stock-finite", "{current}", String.valueOf(item.getCurrentStock()), "{max}", String.valueOf(item.getMaxStock())));
                } else {
                    lore.add(Messages.lore("admin-gui-stock-infinite"));
                }
                // The multiplier is printed to two decimals, so 1.234 shows as 1.23.
                if (item.isDynamicPricing()) {
                    lore.add(Messages.lore("admin-gui-dynamic-pricing-on", "{multiplier}", String.format("%.2f", dynMult)));
                }
                lore.add(Messages.lore("admin-gui-item-id", "{id}", String.valueOf(item.getId())));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("admin-gui-click-edit"));
                lore.add(Messages.lore("admin-gui-click-toggle"));
                lore.add(Messages.lore("admin-gui-click-swap"));
                lore.add(Messages.lore("admin-gui-click-remove"));
                meta.lore(lore);
            });
            inv.setItem(layoutSlots[i], display);
            // The stored index is relative to the page, not to the full list. The position in
            // getCachedItems is page × listing-slot count plus this index.
            holder.mapSlot(layoutSlots[i], i);
        }

        ItemStack addBtn = new ItemStack(Material.EMERALD);
        addBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-gui-add-item"));
            meta.lore(List.of(Messages.lore("admin-gui-add-item-lore")));
        });
        // Fixed bottom-row slots: 49 add, 48 back, 45 previous, 53 next. Because they are set
        // after the filler, they replace any filler in those slots.
        inv.setItem(49, addBtn);

        ItemStack backBtn = new ItemStack(Material.SPECTRAL_ARROW);
        backBtn.editMeta(meta -> meta.displayName(Messages.lore("admin-gui-back")));
        inv.setItem(48, backBtn);

        // Each arrow appears only when there is a page in that direction, so a single page shows
        // neither.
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

        // Up to here the inventory is only built; the player sees it only when the task passed to
        // SchedulerUtil.runOnEntity runs.
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }
}
