package com.solneren.gui.admin;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.util.SchedulerUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A 27-slot picker for a category's icon: common icons in slots 0-15, a search by material name at
 * 22 and a way back to the category's config at 26. GuiListener handles its clicks by these slot
 * numbers.
 */
public final class CategoryIconPickerGui {

    private CategoryIconPickerGui() {}

    /**
     * Shown in slots 0-15 in this order; the click handler indexes this array by slot, so it must
     * keep at least 16 entries, all item materials since they become icons.
     */
    public static final Material[] PRESETS = {
            Material.CHEST, Material.DIAMOND, Material.EMERALD, Material.GOLD_INGOT,
            Material.IRON_INGOT, Material.REDSTONE, Material.BREAD, Material.COOKED_BEEF,
            Material.APPLE, Material.OAK_LOG, Material.STONE_BRICKS, Material.GRASS_BLOCK,
            Material.WHITE_WOOL, Material.ENDER_PEARL, Material.NETHER_STAR, Material.BOOK
    };

    public static final int SLOT_SEARCH = 22;
    public static final int SLOT_BACK = 26;

    /**
     * Nothing here reads the category, so the inventory is built on the calling thread and only
     * the open is handed to the player's scheduler.
     */
    public static void open(Player player, SolneRenPlugin plugin, int categoryId) {
        CategoryIconPickerHolder holder = new CategoryIconPickerHolder(categoryId);
        Inventory inv = Bukkit.createInventory(holder, 27, Messages.comp("catconfig-change-icon"));
        holder.setInventory(inv);

        ItemStack filler = plugin.getShopConfig().getDefaultFillerItem();
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // Slots 0-15 only, the ones the click handler maps to PRESETS. The client names each item.
        for (int i = 0; i < 16; i++) {
            ItemStack preset = new ItemStack(PRESETS[i]);
            preset.editMeta(meta -> meta.lore(List.of(Messages.lore("catconfig-click-pick-icon"))));
            inv.setItem(i, preset);
        }

        ItemStack searchBtn = new ItemStack(Material.OAK_SIGN);
        searchBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("sign-material"));
            meta.lore(List.of(Messages.lore("sign-material-hint")));
        });
        inv.setItem(SLOT_SEARCH, searchBtn);

        ItemStack backBtn = new ItemStack(Material.SPECTRAL_ARROW);
        backBtn.editMeta(meta -> meta.displayName(Messages.lore("admin-gui-back")));
        inv.setItem(SLOT_BACK, backBtn);

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }
}
