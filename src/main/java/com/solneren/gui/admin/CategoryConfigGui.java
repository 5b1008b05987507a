/*
 * Builds a 27-slot config inventory for one category and can redraw it in place. open looks up the
 * category through runAsync, builds the inventory there, and then hands opening to the player's
 * entity scheduler. refresh rebuilds the existing inventory from the holder's cached category.
 * Both paths go through buildContents, which fills every slot and then places the five property
 * buttons and the back button at fixed slots, so a slot number alone identifies each button.
 */
package com.solneren.gui.admin;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.model.ShopCategory;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Config GUI for editing category properties: icon, name, permission, sort order, enabled state.
 */
public final class CategoryConfigGui {

    private CategoryConfigGui() {}

    public static void open(Player player, SolneRenPlugin plugin, int categoryId) {
        // The lookup and the build both run inside runAsync. If no category has this id, nothing
        // opens and the player gets no message.
        com.solneren.util.SchedulerUtil.runAsync(plugin, () -> {
            ShopCategory cat = plugin.getCategoryManager().getCategory(categoryId);
            if (cat == null) return;

            // The holder caches the category as it was loaded here. refresh draws only from that
            // cache, so edits must be stored with setCachedCategory before they appear.
            CategoryConfigHolder holder = new CategoryConfigHolder(categoryId, cat);
            Inventory inv = Bukkit.createInventory(holder, 27,
                    Messages.comp("gui-category-config"));
            holder.setInventory(inv);

            // open uses the shop config's default filler, while refresh always uses a black glass
            // pane, so the background can change after a refresh.
            buildContents(inv, cat, plugin.getShopConfig().getDefaultFillerItem());

            com.solneren.util.SchedulerUtil.runOnEntity(plugin, player,
                    () -> player.openInventory(inv));
        });
    }

    /**
     * Redraws the inventory already held by the holder without reopening it, so open must have set
     * that inventory first.
     */
    public static void refresh(CategoryConfigHolder holder) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(net.kyori.adventure.text.Component.empty()));
        buildContents(holder.getInventory(), holder.getCachedCategory(), filler);
    }

    private static void buildContents(Inventory inv, ShopCategory cat, ItemStack filler) {
        // Every slot is overwritten on each build, which clears stale contents during a refresh
        // before the buttons are placed on top.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // Slot 10: Rename
        ItemStack renameBtn = new ItemStack(Material.NAME_TAG);
        renameBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("catconfig-rename"));
            List<Component> lore = new ArrayList<>();
            // Falls back to the internal name when no display name is set, the same fallback the
            // editor list uses.
            String name = cat.getDisplayName() != null ? cat.getDisplayName() : cat.getName();
            lore.add(Messages.lore("catconfig-current", "{value}", name));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("catconfig-click-rename"));
            meta.lore(lore);
        });
        inv.setItem(10, renameBtn);

        // Slot 11: Change Icon
        Material iconMat = cat.getIcon() != null ? cat.getIcon() : Material.CHEST;
        ItemStack iconBtn = new ItemStack(iconMat);
        iconBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("catconfig-change-icon"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("catconfig-current", "{value}", iconMat.name()));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("catconfig-click-pick-icon"));
            meta.lore(lore);
        });
        inv.setItem(11, iconBtn);

        // Slot 12: Permission
        ItemStack permBtn = new ItemStack(Material.IRON_BARS);
        permBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("catconfig-permission"));
            List<Component> lore = new ArrayList<>();
            // A null or empty permission is shown as the literal text None.
            String perm = cat.getPermission() != null && !cat.getPermission().isEmpty()
                    ? cat.getPermission() : "None";
            lore.add(Messages.lore("catconfig-current", "{value}", perm));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("catconfig-click-set"));
            meta.lore(lore);
        });
        inv.setItem(12, permBtn);

        // Slot 13: Sort Order
        ItemStack sortBtn = new ItemStack(Material.HOPPER);
        sortBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("catconfig-sort-order"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("catconfig-current", "{value}", String.valueOf(cat.getSortOrder())));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("catconfig-click-change"));
            meta.lore(lore);
        });
        inv.setItem(13, sortBtn);

        // Slot 14: Enabled Toggle
        boolean enabled = cat.isEnabled();
        ItemStack enabledBtn = new ItemStack(enabled ? Material.LIME_DYE : Material.RED_DYE);
        enabledBtn.editMeta(meta -> {
            meta.displayName(Messages.lore(enabled ? "catconfig-enabled" : "catconfig-disabled"));
            List<Component> lore = new ArrayList<>();
            lore.add(Messages.lore("catconfig-click-toggle"));
            meta.lore(lore);
        });
        inv.setItem(14, enabledBtn);

        // Slot 22: Back button
        ItemStack backBtn = new ItemStack(Material.SPECTRAL_ARROW);
        backBtn.editMeta(meta -> meta.displayName(Messages.lore("admin-gui-back")));
        inv.setItem(22, backBtn);
    }
}
