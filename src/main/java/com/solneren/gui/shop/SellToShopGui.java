/*
 * Builds and opens a 54-slot screen listing what the player can sell to the shop. It totals the
 * player's inventory by material and keeps only materials that have a shop item and a positive
 * effective sell price. These go into a SellToShopHolder snapshot, and the player's stored
 * exclusions are restored into it. Then filler, one icon per sellable material and the control
 * buttons are drawn in that order. Opening is handed to SchedulerUtil for the player.
 */
package com.solneren.gui.shop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopItem;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public final class SellToShopGui {

    private SellToShopGui() {}

    public static void open(Player player, SolneRenPlugin plugin) {
        GuiConfig gc = plugin.getGuiConfigManager().get("sell-to-shop");
        int[] listingSlots = gc.getListingSlots();

        // Tally the player's materials with total quantities
        Map<Material, Integer> playerMaterials = new HashMap<>();
        // Empty slots are skipped, and stacks of one material are summed, so 64 and 20 stone give
        // 84.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null || stack.getType().isAir()) continue;
            playerMaterials.merge(stack.getType(), stack.getAmount(), Integer::sum);
        }

        // Insertion order is kept, but it comes from iterating a HashMap, so listings follow no
        // set sort.
        Map<Material, SellToShopHolder.SellInfo> sellable = new LinkedHashMap<>();
        for (Map.Entry<Material, Integer> entry : playerMaterials.entrySet()) {
            Material mat = entry.getKey();
            ShopItem shopItem = plugin.getShopItemManager().getItemByMaterial(mat);
            if (shopItem == null) continue;

            double dynSellMult = plugin.getPricingService().getSellMultiplier(mat.name());
            BigDecimal sellPrice = shopItem.getEffectiveSellPrice(player, dynSellMult);
            // A zero or negative effective price drops the material from the list entirely.
            if (sellPrice.compareTo(BigDecimal.ZERO) <= 0) continue;

            // Quantity and unit price are fixed here, as they stood when the screen was opened.
            sellable.put(mat, new SellToShopHolder.SellInfo(shopItem.getId(), mat, entry.getValue(), sellPrice));
        }

        SellToShopHolder holder = new SellToShopHolder(sellable);

        // Load persistent exclusions
        String savedExclusions = plugin.getStorage().getPlayerData(player.getUniqueId(), "sell_exclusions");
        // The stored value is a comma-separated list of Material constant names. Blank entries are
        // skipped, and names valueOf rejects are ignored. Restored exclusions may include
        // materials that are not currently sellable.
        if (savedExclusions != null && !savedExclusions.isEmpty()) {
            for (String matName : savedExclusions.split(",")) {
                String trimmed = matName.trim();
                if (!trimmed.isEmpty()) {
                    try {
                        holder.getExcluded().add(Material.valueOf(trimmed));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        // The holder must exist before the inventory, and it only gets its inventory reference
        // afterwards.
        Inventory inv = Bukkit.createInventory(holder, 54, gc.getTitleComponent());
        holder.setInventory(inv);

        // Filler goes in first, so listings and buttons placed later overwrite any slot they share
        // with it.
        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int s : gc.getFillerSlots()) inv.setItem(s, filler);
        }

        int slotIndex = 0;
        for (Map.Entry<Material, SellToShopHolder.SellInfo> entry : sellable.entrySet()) {
            // Materials beyond the number of listing slots get no icon but stay in the holder's
            // map.
            if (slotIndex >= listingSlots.length) break;
            Material mat = entry.getKey();
            SellToShopHolder.SellInfo info = entry.getValue();
            boolean isExcluded = holder.isExcluded(mat);

            // Build item with lore using effective prices
            ShopItem shopItem = plugin.getShopItemManager().getItem(info.getItemId());
            ItemStack display = shopItem != null ? shopItem.getDisplayItem() : new ItemStack(mat, 1);
            display.setAmount(1);
            display.editMeta(meta -> {
                // Included materials get a hidden-enchant glint, so excluded ones stand out by
                // lacking it.
                if (!isExcluded) {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
                // Preserve custom display name
                Component originalName = meta.hasDisplayName() ? meta.displayName() : null;
                // Custom names are forced non-italic; otherwise a name is taken from the shop
                // item's display item, or from the fallback stack.
                if (originalName != null) {
                    meta.displayName(originalName.decoration(TextDecoration.ITALIC, false));
                } else {
                    String displayName = shopItem != null
                            ? PriceHistoryUtil.getDisplayName(shopItem.getDisplayItem())
                            : PriceHistoryUtil.getDisplayName(display);
                    meta.displayName(Component.text(displayName)
                            .decoration(TextDecoration.ITALIC, false));
                }
                List<Component> lore = new ArrayList<>();
                // Prepend original lore
                List<Component> originalLore = meta.lore();
                // Any existing lore is kept on top, with a divider before the sale details.
                if (originalLore != null && !originalLore.isEmpty()) {
                    lore.addAll(originalLore);
                    lore.add(Messages.lore("gui-lore-divider"));
                }
                lore.add(Messages.lore("gui-lore-you-have", "{count}", String.valueOf(info.getQuantity())));
                lore.add(Messages.lore("gui-lore-sell-unit-price", "{price}", MoneyUtil.format(info.getUnitSellPrice())));
                // Total is the unit price times the held count, rounded. For example, 2.50 × 84
                // gives 210.00.
                BigDecimal totalValue = MoneyUtil.round(info.getUnitSellPrice().multiply(BigDecimal.valueOf(info.getQuantity())));
                lore.add(Messages.lore("gui-lore-sell-total", "{total}", MoneyUtil.format(totalValue)));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("gui-lore-click-sell"));
                lore.add(Messages.lore("gui-lore-click-sell-amount"));
                lore.add(Messages.lore("gui-lore-click-exclude"));
                if (isExcluded) {
                    lore.add(Messages.lore("gui-lore-excluded"));
                }
                meta.lore(lore);
            });

            inv.setItem(listingSlots[slotIndex++], display);
        }

        // Control buttons
        inv.setItem(gc.getSlot("back"), gc.buildItem("back"));
        inv.setItem(gc.getSlot("sell-all"), gc.buildItem("sell-all"));

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }
}
