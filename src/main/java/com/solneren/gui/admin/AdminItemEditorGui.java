/*
 * Builds a 27-slot admin inventory for one shop item. The item's display copy sits at the top,
 * with buttons below for buy and sell price, stock mode, max and current stock, restock amount and
 * interval, dynamic pricing and permission, plus a back button. Each button's lore shows the
 * current value and the clicks it accepts. The holder stores the item id and the loaded item for
 * click handling. An unknown id sends an error message and opens nothing.
 */
package com.solneren.gui.admin;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class AdminItemEditorGui {

    private AdminItemEditorGui() {}

    /**
     * The item is loaded once, and every button reads from that same instance.
     */
    public static void open(Player player, SolneRenPlugin plugin, int itemId) {
        GuiConfig gc = plugin.getGuiConfigManager().get("admin-item-editor");
        ShopItem item = plugin.getShopItemManager().getItem(itemId);
        // Returns before the holder is created, so no inventory is built for an unknown id.
        if (item == null) {
            Messages.sendMessage(player, "gui-error-item-not-found");
            return;
        }

        // The holder is passed to createInventory so that later clicks can identify this inventory
        // through it.
        AdminItemEditorHolder holder = new AdminItemEditorHolder(itemId, item);
        Inventory inv = Bukkit.createInventory(holder, 27,
                gc.getTitleComponent("{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()), "{id}", String.valueOf(itemId)));
        holder.setInventory(inv);

        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        // Fetched once; the price lines and the dynamic-pricing button all use this value.
        double dynMult = plugin.getPricingService().getMultiplier(item.getMaterial().name());

        // The display copy gets the item's own lore, a divider only if that lore is non-empty, and
        // then category and item id lines.
        ItemStack displayItem = item.getDisplayItem();
        displayItem.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-display-name", "{name}", PriceHistoryUtil.getDisplayName(item.getDisplayItem())));
            List<Component> lore = new ArrayList<>();
            List<Component> originalLore = meta.lore();
            if (originalLore != null && !originalLore.isEmpty()) {
                lore.addAll(originalLore);
                lore.add(Messages.lore("gui-lore-divider"));
            }
            lore.add(Messages.lore("admin-item-category-id", "{id}", String.valueOf(item.getCategoryId())));
            lore.add(Messages.lore("admin-item-item-id", "{id}", String.valueOf(item.getId())));
            meta.lore(lore);
        });
        // Slot 4 is the middle of the top row in a nine-wide grid.
        inv.setItem(4, displayItem);

        ItemStack buyBtn = new ItemStack(Material.GOLD_INGOT);
        buyBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-buy-price"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("admin-item-current-buy", "{value}", MoneyUtil.format(item.getBuyPrice())));
            // The effective price line appears only when dynamic pricing is on. The category
            // editor, by contrast, always shows effective prices.
            if (item.isDynamicPricing()) {
                lore.add(Messages.lore("admin-item-effective-price", "{value}", MoneyUtil.format(item.getEffectiveBuyPrice(dynMult))));
            }
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-click-change"));
            meta.lore(lore);
        });
        // Buttons fill the middle row at slots 10 to 16, with permission at 20 and back at 22 on
        // the bottom row.
        inv.setItem(10, buyBtn);

        ItemStack sellBtn = new ItemStack(Material.IRON_INGOT);
        sellBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-sell-price"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("admin-item-current-sell", "{value}", MoneyUtil.format(item.getSellPrice())));
            if (item.isDynamicPricing()) {
                lore.add(Messages.lore("admin-item-effective-price", "{value}", MoneyUtil.format(item.getEffectiveSellPrice(dynMult))));
            }
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-click-change"));
            meta.lore(lore);
        });
        inv.setItem(11, sellBtn);

        // Finite stock uses a chest icon and any other mode an ender chest; the lore prints the
        // enum name.
        boolean isFinite = item.getStockMode() == StockMode.FINITE;
        ItemStack stockModeBtn = new ItemStack(isFinite ? Material.CHEST : Material.ENDER_CHEST);
        stockModeBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-stock-mode"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("admin-item-current-gray", "{value}", item.getStockMode().name()));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-click-toggle"));
            meta.lore(lore);
        });
        inv.setItem(12, stockModeBtn);

        ItemStack maxStockBtn = new ItemStack(Material.HOPPER);
        maxStockBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-stock-settings"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("admin-item-max-stock", "{value}", String.valueOf(item.getMaxStock())));
            lore.add(Messages.lore("admin-item-current-stock-lore", "{value}", String.valueOf(item.getCurrentStock())));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-click-set-max"));
            lore.add(Messages.lore("admin-item-click-set-current"));
            meta.lore(lore);
        });
        inv.setItem(13, maxStockBtn);

        ItemStack restockAmtBtn = new ItemStack(Material.DROPPER);
        restockAmtBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-restock-amount"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("admin-item-current-gray", "{value}", String.valueOf(item.getRestockAmount())));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-click-change"));
            meta.lore(lore);
        });
        inv.setItem(14, restockAmtBtn);

        ItemStack restockIntBtn = new ItemStack(Material.CLOCK);
        restockIntBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-restock-interval"));
            List<Component> lore = new ArrayList<>();
            // Shows the largest whole unit, truncated: hours for 3600 or more, minutes for 60 or
            // more, otherwise seconds, followed by the raw seconds in brackets. For example, 5400
            // becomes "1h (5400s)" and 90 becomes "1m (90s)".
            int seconds = item.getRestockIntervalSeconds();
            String display = seconds >= 3600 ? (seconds / 3600) + "h"
                    : seconds >= 60 ? (seconds / 60) + "m" : seconds + "s";
            lore.add(Messages.lore("admin-item-current-gray", "{value}", display + " (" + seconds + "s)"));
            // A zero interval adds an extra hint line.
            if (seconds == 0) {
                lore.add(Messages.lore("admin-item-restock-zero-hint"));
            }
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-restock-left"));
            lore.add(Messages.lore("admin-item-restock-right"));
            lore.add(Messages.lore("admin-item-restock-shift-left"));
            lore.add(Messages.lore("admin-item-restock-shift-right"));
            meta.lore(lore);
        });
        inv.setItem(15, restockIntBtn);

        // The dynamic-pricing button exists only when isPro() is true. Otherwise slot 16 is left
        // as the filler set it, or empty.
        if (plugin.getProFeatures().isPro()) {
            ItemStack dynBtn = new ItemStack(Material.COMPARATOR);
            dynBtn.editMeta(meta -> {
                meta.displayName(Messages.lore("admin-item-dynamic-pricing"));
                List<Component> lore = new ArrayList<>();
                lore.add(Messages.lore(item.isDynamicPricing() ? "admin-item-dynamic-on" : "admin-item-dynamic-off"));
                if (item.isDynamicPricing()) {
                    // The multiplier is shown only while dynamic pricing is on, printed to two
                    // decimals.
                    lore.add(Messages.lore("admin-item-multiplier", "{value}", String.format("%.2f", dynMult)));
                }
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("admin-item-click-toggle"));
                meta.lore(lore);
            });
            inv.setItem(16, dynBtn);
        }

        ItemStack permBtn = new ItemStack(Material.NAME_TAG);
        permBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("admin-item-permission"));
            List<Component> lore = new ArrayList<>();
            String perm = item.getPermission();
            // A null or empty permission is shown as "None".
            lore.add(Messages.lore("admin-item-current-perm", "{value}", perm != null && !perm.isEmpty() ? perm : "None"));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("admin-item-click-change"));
            meta.lore(lore);
        });
        inv.setItem(20, permBtn);

        ItemStack backBtn = new ItemStack(Material.SPECTRAL_ARROW);
        backBtn.editMeta(meta -> meta.displayName(Messages.lore("admin-gui-back")));
        inv.setItem(22, backBtn);

        // The player sees the inventory only when the task passed to SchedulerUtil.runOnEntity
        // runs.
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }
}
