/*
 * Builds the 54-slot main shop hub from the categories the player has permission to see, in the
 * order the category manager sorts them. A category with a valid slot of its own is placed there;
 * all others are laid out in centered slots from GuiLayout, and only those are recorded in the
 * holder. The navigation buttons depend on whether pro features are on, and the inventory is
 * opened through SchedulerUtil once filled.
 */
package com.solneren.gui.shop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopCategory;
import com.solneren.util.GuiLayout;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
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

/**
 * Hub layout — filler + category icons + nav buttons.
 */
public final class MainShopGui {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private MainShopGui() {}

    public static void open(Player player, SolneRenPlugin plugin) {
        GuiConfig gc = plugin.getGuiConfigManager().get("main-shop");

        List<ShopCategory> visible = plugin.getCategoryManager().getCategoriesSorted().stream()
            .filter(cat -> {
                String perm = cat.getPermission();
                return perm == null || perm.isEmpty() || player.hasPermission(perm);
            })
            .collect(Collectors.toList());

        MainShopHolder holder = new MainShopHolder(visible);
        Inventory inv = Bukkit.createInventory(holder, 54, gc.getTitleComponent());
        holder.setInventory(inv);

        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        List<ShopCategory> autoPlaceCategories = new ArrayList<>();
        for (ShopCategory cat : visible) {
            // A slot from 0 to 53 is used as given, and anything else sends the category to
            // automatic placement. Two categories with the same fixed slot overwrite each other,
            // and the later one stays.
            if (cat.getSlot() >= 0 && cat.getSlot() < 54) {
                placeCategoryIcon(inv, cat, cat.getSlot(), plugin);
            } else {
                autoPlaceCategories.add(cat);
            }
        }

        // If GuiLayout returns fewer slots than there are auto-placed categories, the extra
        // categories are not shown.
        int[] centeredSlots = GuiLayout.calculateSlots(autoPlaceCategories.size());
        for (int i = 0; i < autoPlaceCategories.size() && i < centeredSlots.length; i++) {
            placeCategoryIcon(inv, autoPlaceCategories.get(i), centeredSlots[i], plugin);
            holder.mapCategorySlot(autoPlaceCategories.get(i).getId(), centeredSlots[i]);
        }

        // With pro features on, both buttons use their configured slots; otherwise only the sell
        // button is placed, at fixed slot 49, whatever slot the config gives it.
        if (plugin.getProFeatures().isPro()) {
            inv.setItem(gc.getSlot("sell-items"), gc.buildItem("sell-items"));
            inv.setItem(gc.getSlot("transaction-history"), gc.buildItem("transaction-history"));
        } else {
            inv.setItem(49, gc.buildItem("sell-items"));
        }

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    private static void placeCategoryIcon(Inventory inv, ShopCategory cat, int slot, SolneRenPlugin plugin) {
        // A category without an icon shows a chest.
        ItemStack icon = new ItemStack(cat.getIcon() != null ? cat.getIcon() : Material.CHEST);
        icon.editMeta(meta -> {
            // The name is parsed as MiniMessage markup, with italics turned off.
            meta.displayName(MM.deserialize(cat.getDisplayName() != null ? cat.getDisplayName() : cat.getName())
                .decoration(TextDecoration.ITALIC, false));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            // The count includes every item in the category, including those the browse page hides
            // for lack of permission; for example, 10 items with 3 hidden still shows 10.
            int itemCount = plugin.getShopItemManager().getItemsByCategory(cat.getId()).size();
            lore.add(Messages.lore("gui-lore-item-count", "{count}", String.valueOf(itemCount)));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("gui-lore-click-browse"));
            meta.lore(lore);
        });
        inv.setItem(slot, icon);
    }
}
