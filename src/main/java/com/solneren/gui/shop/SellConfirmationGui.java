/*
 * Builds and refreshes the sell confirmation screen laid out by the "sell-confirmation" GUI
 * config. open looks up the shop item and creates a SellConfirmationHolder that caches it. It then
 * fills the contents and opens the inventory on the player's entity task. refresh refills the same
 * inventory in place from the holder's current quantity, pricing for its first viewer.
 * fillContents works out the unit and total price from a PricingService multiplier, then writes a
 * filler layer, a fixed preview and the configured buttons in that order.
 */
package com.solneren.gui.shop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class SellConfirmationGui {

    private SellConfirmationGui() {}

    /**
     * An unknown item id sends an error message and opens nothing.
     */
    public static void open(Player player, SolneRenPlugin plugin, int itemId, int playerHas) {
        ShopItem item = plugin.getShopItemManager().getItem(itemId);
        if (item == null) {
            Messages.sendMessage(player, "gui-error-item-not-found");
            return;
        }

        SellConfirmationHolder holder = new SellConfirmationHolder(itemId, playerHas, playerHas, item);
        GuiConfig gc = plugin.getGuiConfigManager().get("sell-confirmation");
        // The title's {item} placeholder is filled with the display item's name.
        Inventory inv = Bukkit.createInventory(holder, gc.getSize(),
                gc.getTitleComponent("{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem())));
        holder.setInventory(inv);

        // Contents are filled before the screen opens; the opening itself is scheduled on the
        // player's entity task.
        fillContents(inv, holder, plugin, player);

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    public static void refresh(Inventory inv, SellConfirmationHolder holder, SolneRenPlugin plugin) {
        // Get the player viewing this inventory (first viewer)
        Player viewer = inv.getViewers().isEmpty() ? null : (inv.getViewers().get(0) instanceof Player p ? p : null);
        fillContents(inv, holder, plugin, viewer);
    }

    private static void fillContents(Inventory inv, SellConfirmationHolder holder,
                                      SolneRenPlugin plugin, Player viewer) {
        GuiConfig gc = plugin.getGuiConfigManager().get("sell-confirmation");
        ShopItem item = holder.getCachedItem();
        int qty = holder.getQuantity();

        double sellMult;
        // Finite-stock items with dynamic pricing are priced from current and maximum stock plus
        // quantity; all others from the material name and quantity.
        if (item.getStockMode() == StockMode.FINITE && item.isDynamicPricing()) {
            sellMult = plugin.getPricingService().getFiniteSellMultiplier(
                item.getCurrentStock(), item.getMaxStock(), qty);
        } else {
            sellMult = plugin.getPricingService().getSellMultiplier(item.getMaterial().name(), qty);
        }
        BigDecimal unitPrice = item.getEffectiveSellPrice(viewer, sellMult);
        // The total is rounded after multiplying, so a unit price of 2.50 with quantity 10 gives
        // 25.00.
        BigDecimal totalPrice = MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(qty)));
        String priceStr = MoneyUtil.format(totalPrice);
        String unitStr = MoneyUtil.format(unitPrice);
        String qtyStr = String.valueOf(qty);
        String itemName = PriceHistoryUtil.getDisplayName(item.getDisplayItem());
        String playerHasStr = String.valueOf(holder.getPlayerHas());

        // Layer 1: filler
        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        // Layer 2: hardcoded item preview in slot 13
        ItemStack preview = item.getDisplayItem();
        preview.setAmount(1);
        preview.editMeta(meta -> {
            Component originalName = meta.hasDisplayName() ? meta.displayName() : null;
            if (originalName != null) {
                // Item names and lore render italic by default unless the decoration is explicitly
                // turned off, hence ITALIC false.
                meta.displayName(originalName.decoration(TextDecoration.ITALIC, false));
            } else {
                meta.displayName(Component.text(itemName)
                    .decoration(TextDecoration.ITALIC, false));
            }
            List<Component> lore = new ArrayList<>();
            List<Component> originalLore = meta.lore();
            // The divider is added only when there is existing lore to separate from the
            // transaction lines.
            if (originalLore != null && !originalLore.isEmpty()) {
                lore.addAll(originalLore);
                lore.add(Messages.lore("gui-lore-divider"));
            }
            lore.add(Messages.lore("gui-lore-tx-quantity", "{quantity}", qtyStr));
            lore.add(Messages.lore("gui-lore-tx-unit-price", "{price}", unitStr));
            lore.add(Messages.lore("gui-lore-you-have", "{count}", playerHasStr));
            meta.lore(lore);
        });
        // The preview slot is fixed rather than configured; a configured button placed at 13 would
        // replace it, because buttons are written after.
        inv.setItem(13, preview);

        // Layer 3: config-driven buttons (fills %price%, %quantity%, etc. placeholders)
        inv.setItem(gc.getSlot("price-display"), gc.buildItem("price-display", "%price%", priceStr, "%quantity%", qtyStr, "%unit_price%", unitStr, "%player_has%", playerHasStr));
        inv.setItem(gc.getSlot("confirm"), gc.buildItem("confirm", "%quantity%", qtyStr, "%item%", itemName, "%price%", priceStr));
        // The remaining buttons take no placeholders and are built exactly as configured.
        inv.setItem(gc.getSlot("cancel"), gc.buildItem("cancel"));
        inv.setItem(gc.getSlot("decrease-64"), gc.buildItem("decrease-64"));
        inv.setItem(gc.getSlot("decrease-10"), gc.buildItem("decrease-10"));
        inv.setItem(gc.getSlot("decrease-1"), gc.buildItem("decrease-1"));
        inv.setItem(gc.getSlot("increase-1"), gc.buildItem("increase-1"));
        inv.setItem(gc.getSlot("increase-10"), gc.buildItem("increase-10"));
        inv.setItem(gc.getSlot("increase-64"), gc.buildItem("increase-64"));
    }
}
