/*
 * Builds one page of a 54-slot listing of a category's items. open keeps the items the player has
 * permission for, sorts them by sort order, clamps the requested page and lays out that page's
 * items in slots from GuiLayout. The holder gets the page number, the category id, the full
 * filtered list and a map from each filled slot to its index within the page. Each item's lore
 * shows buy and sell prices with dynamic multipliers applied, an optional percentage discount,
 * stock with a trend arrow, and click hints. Navigation buttons appear only where another page
 * exists.
 */
package com.solneren.gui.shop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.GuiLayout;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Paginated browse of items in a single category.
 */
public final class CategoryBrowseGui {

    private CategoryBrowseGui() {}

    public static void open(Player player, SolneRenPlugin plugin, int categoryId, int page) {
        GuiConfig gc = plugin.getGuiConfigManager().get("category-browse");
        int[] listingSlots = gc.getListingSlots();

        ShopCategory category = plugin.getCategoryManager().getCategory(categoryId);
        // The display name is preferred over the internal name, and a missing category is titled
        // "Unknown" (its item list is still requested by id).
        String catName = (category != null)
            ? (category.getDisplayName() != null ? category.getDisplayName() : category.getName())
            : "Unknown";

        // An item with no permission, or an empty one, is visible to everyone.
        List<ShopItem> allItems = plugin.getShopItemManager().getItemsByCategory(categoryId).stream()
            .filter(item -> {
                String perm = item.getPermission();
                return perm == null || perm.isEmpty() || player.hasPermission(perm);
            })
            .sorted(java.util.Comparator.comparingInt(ShopItem::getSortOrder))
            .collect(java.util.stream.Collectors.toList());

        // With 30 items and 28 listing slots, ceil(30 / 28) = 2 pages; an empty list still counts
        // as 1 page, so page 0 always exists.
        int totalPages = Math.max(1, (int) Math.ceil((double) allItems.size() / listingSlots.length));
        // Out-of-range requests are clamped: asking for page 5 of 2 gives index 1, and a negative
        // page gives 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        // For page index 1 with 28 slots and 30 items, start is 28 and end is min(56, 30) = 30, so
        // the page shows 2 items.
        int startIndex = safePage * listingSlots.length;
        int endIndex = Math.min(startIndex + listingSlots.length, allItems.size());
        List<ShopItem> pageItems = allItems.subList(startIndex, endIndex);

        // The holder gets the whole filtered list across all pages, not just this page's slice.
        CategoryBrowseHolder holder = new CategoryBrowseHolder(safePage, categoryId, allItems);
        Inventory inv = Bukkit.createInventory(holder, 54,
            gc.getTitleComponent("{category}", catName, "{page}", String.valueOf(safePage + 1), "{pages}", String.valueOf(totalPages)));
        holder.setInventory(inv);

        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        // The loop stops at whichever is shorter, the page items or the returned slots, so an item
        // with no slot is not shown.
        int[] centeredSlots = GuiLayout.calculateSlots(pageItems.size());
        for (int i = 0; i < pageItems.size() && i < centeredSlots.length; i++) {
            ShopItem item = pageItems.get(i);

            // Compute dynamic multiplier using the correct mode's price curve
            double dynBuyMult;
            double dynSellMult;
            if (item.getStockMode() == com.solneren.model.StockMode.FINITE && item.isDynamicPricing()) {
                // The multiplier is half the max stock divided by current stock, clamped to the
                // configured min and max. For example, max 100 and stock 25 give 50 / 25 = 2.0
                // before clamping. Stock is floored at 1 so an empty item never divides by zero.
                // The sell multiplier is the buy multiplier times the configured spread.
                int median = item.getMaxStock() / 2;
                int stock = Math.max(1, item.getCurrentStock());
                dynBuyMult  = Math.max(plugin.getShopConfig().getFiniteMinMultiplier(),
                              Math.min(plugin.getShopConfig().getFiniteMaxMultiplier(), (double) median / stock));
                dynSellMult = dynBuyMult * plugin.getShopConfig().getBuySellSpread();
            } else {
                // Other items use the buy and sell multipliers the pricing service keeps per
                // material name.
                dynBuyMult  = plugin.getPricingService().getMultiplier(item.getMaterial().name());
                dynSellMult = plugin.getPricingService().getSellMultiplier(item.getMaterial().name());
            }

            ItemStack display = item.getDisplayItem();
            display.editMeta(meta -> {
                net.kyori.adventure.text.Component originalName = meta.hasDisplayName() ? meta.displayName() : null;
                if (originalName != null) {
                    meta.displayName(originalName.decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
                } else {
                    meta.displayName(net.kyori.adventure.text.Component.text(com.solneren.util.PriceHistoryUtil.getDisplayName(item.getDisplayItem()))
                        .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
                }

                java.util.List<Component> lore = new java.util.ArrayList<>();
                java.util.List<Component> originalLore = meta.lore();
                if (originalLore != null && !originalLore.isEmpty()) {
                    lore.addAll(originalLore);
                }
                // Unlike the confirmation preview, this divider is added even when the item has no
                // lore of its own.
                lore.add(Messages.lore("gui-lore-divider"));

                java.math.BigDecimal buyPrice = item.getEffectiveBuyPrice(player, dynBuyMult);
                // A buy price of zero or less shows a not-buyable line, and later also suppresses
                // the buy click hint.
                if (buyPrice.compareTo(BigDecimal.ZERO) > 0) {
                    double discountPct = plugin.getProFeatures().getLuckPermsDiscount(player);
                    if (discountPct > 0) {
                        java.math.BigDecimal discounted = com.solneren.util.MoneyUtil.round(
                            buyPrice.multiply(BigDecimal.valueOf(1.0 - discountPct / 100.0)));
                        lore.add(Component.text("Buy: ").color(net.kyori.adventure.text.format.NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false)
                            .append(Component.text(MoneyUtil.format(buyPrice) + " ")
                                .color(net.kyori.adventure.text.format.NamedTextColor.GRAY)
                                .decoration(TextDecoration.STRIKETHROUGH, true)
                                .decoration(TextDecoration.ITALIC, false))
                            .append(Component.text(MoneyUtil.format(discounted))
                                .color(net.kyori.adventure.text.format.NamedTextColor.GREEN)
                                .decoration(TextDecoration.STRIKETHROUGH, false)
                                .decoration(TextDecoration.ITALIC, false)));
                        // The percentage is cut to a whole number, so 12.5 shows as 12.
                        lore.add(Component.text(" §a-" + (int) discountPct + "% discount")
                            .decoration(TextDecoration.ITALIC, false));
                    } else {
                        lore.add(Messages.lore("gui-lore-buy-price", "{price}", com.solneren.util.MoneyUtil.format(buyPrice)));
                    }
                } else {
                    lore.add(Messages.lore("gui-lore-not-buyable"));
                }

                java.math.BigDecimal sellPrice = item.getEffectiveSellPrice(player, dynSellMult);
                if (sellPrice.compareTo(BigDecimal.ZERO) > 0) {
                    lore.add(Messages.lore("gui-lore-sell-price", "{price}", com.solneren.util.MoneyUtil.format(sellPrice)));
                } else {
                    lore.add(Messages.lore("gui-lore-not-sellable"));
                }

                if (item.getStockMode() == StockMode.FINITE) {
                    // A finite item with stock of zero or less shows an out-of-stock line in place
                    // of a count.
                    if (item.getCurrentStock() > 0) {
                        String stockStr = String.valueOf(item.getCurrentStock());
                        if (item.isDynamicPricing()) {
                            int median = item.getMaxStock() / 2;
                            // The arrow compares stock with half the max: with max 100, stock 70
                            // gives the down arrow, 30 gives the up arrow and 50 gives the right
                            // arrow.
                            String trend = item.getCurrentStock() > median ? "§a↓" : (item.getCurrentStock() < median ? "§c↑" : "§e→");
                            stockStr += " " + trend;
                        }
                        lore.add(Messages.lore("gui-lore-stock", "{stock}", stockStr));
                    } else {
                        lore.add(Messages.lore("gui-lore-out-of-stock"));
                    }
                } else if (item.getStockMode() == StockMode.INFINITE && item.isDynamicPricing() && plugin.getShopConfig().isStockBasedPricing()) {
                    int stock = plugin.getPricingService().getCurrentStock(item.getMaterial().name());
                    if (stock > 0) {
                        int median = plugin.getShopConfig().getDefaultMedianStock();
                        String trend = stock > median ? "§a↓" : (stock < median ? "§c↑" : "§e→");
                        lore.add(Messages.lore("gui-lore-stock", "{stock}", stock + " " + trend));
                    }
                }

                if (item.isDynamicPricing()) {
                    lore.add(Messages.lore("gui-lore-dynamic-pricing"));
                }

                // Each click hint appears only when its matching price is positive.
                lore.add(Messages.lore("gui-lore-divider"));
                if (buyPrice.compareTo(BigDecimal.ZERO) > 0) {
                    lore.add(Messages.lore("gui-lore-click-buy"));
                }
                if (sellPrice.compareTo(BigDecimal.ZERO) > 0) {
                    lore.add(Messages.lore("gui-lore-click-sell-right"));
                }

                meta.lore(lore);
            });

            inv.setItem(centeredSlots[i], display);
            // The stored index is relative to this page; the holder's cached list holds the items
            // of every page.
            holder.mapSlot(centeredSlots[i], i);
        }

        // Back is always shown, previous only after the first page, and next only before the last
        // page.
        inv.setItem(gc.getSlot("back"), gc.buildItem("back"));
        if (safePage > 0) inv.setItem(gc.getSlot("prev-page"), gc.buildItem("prev-page"));
        if (safePage < totalPages - 1) inv.setItem(gc.getSlot("next-page"), gc.buildItem("next-page"));

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }
}
