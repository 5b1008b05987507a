/*
 * Builds and redraws the 27-slot confirmation screen for buying one shop item. open looks up the
 * item and stores its id, the quantity and the looked-up item in a BuyConfirmationHolder. It then
 * creates the inventory, titled with the item name, fills it, and opens it through SchedulerUtil.
 * refresh reuses the same holder and inventory and recomputes every slot from the holder's current
 * quantity, so a quantity change on the holder shows once refresh runs. Prices can depend on the
 * viewer, so fillContents takes the player, who may be null on refresh.
 */
package com.solneren.gui.shop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.config.Messages;
import com.solneren.model.ShopItem;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class BuyConfirmationGui {
    private BuyConfirmationGui() {}

    /**
     * Opens with a quantity of 1.
     */
    public static void open(Player player, SolneRenPlugin plugin, int itemId) {
        open(player, plugin, itemId, 1);
    }

    public static void open(Player player, SolneRenPlugin plugin, int itemId, int quantity) {
        GuiConfig gc = plugin.getGuiConfigManager().get("buy-confirmation");
        ShopItem item = plugin.getShopItemManager().getItem(itemId);
        // An unknown id sends an error message, and no inventory is created or opened.
        if (item == null) {
            Messages.sendMessage(player, "gui-error-item-not-found");
            return;
        }

        // The holder keeps this fetched item, and every later refresh prices and draws from it
        // instead of looking the item up again.
        BuyConfirmationHolder holder = new BuyConfirmationHolder(itemId, quantity, item);
        Inventory inv = Bukkit.createInventory(holder, 27,
            gc.getTitleComponent("{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem())));
        // The inventory is stored on the holder before filling, so the holder's getInventory
        // returns it from the start.
        holder.setInventory(inv);

        fillContents(inv, holder, plugin, player);
        // Contents are complete before the open is handed to the player's scheduler, so the screen
        // never shows half-filled.
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    public static void refresh(Inventory inv, BuyConfirmationHolder holder, SolneRenPlugin plugin) {
        // The viewer is the first viewer when that is a Player; with no viewers, or a non-player
        // first viewer, null is passed on to the price lookup.
        Player viewer = inv.getViewers().isEmpty() ? null : inv.getViewers().get(0) instanceof Player p ? p : null;
        fillContents(inv, holder, plugin, viewer);
    }

    private static void fillContents(Inventory inv, BuyConfirmationHolder holder,
                                     SolneRenPlugin plugin, org.bukkit.entity.Player viewer) {
        com.solneren.config.GuiConfig gc = plugin.getGuiConfigManager().get("buy-confirmation");
        com.solneren.model.ShopItem item = holder.getCachedItem();
        int qty = holder.getQuantity();

        // Finite-stock items with dynamic pricing use a curve built from current stock, max stock
        // and the quantity. Every other item uses the multiplier kept per material name for that
        // quantity.
        double dynMult = (item.getStockMode() == com.solneren.model.StockMode.FINITE && item.isDynamicPricing())
            ? plugin.getPricingService().getFiniteBuyMultiplier(item.getCurrentStock(), item.getMaxStock(), qty)
            : plugin.getPricingService().getBuyMultiplier(item.getMaterial().name(), qty);

        java.math.BigDecimal unitPrice = item.getEffectiveBuyPrice(viewer, dynMult);
        // The total is the unit price times the quantity, rounded; for example, a unit price of
        // 2.50 with quantity 12 gives 30.00. Only the total is rounded here.
        java.math.BigDecimal totalPrice = com.solneren.util.MoneyUtil.round(unitPrice.multiply(java.math.BigDecimal.valueOf(qty)));
        String priceStr = com.solneren.util.MoneyUtil.format(totalPrice);
        String unitStr  = com.solneren.util.MoneyUtil.format(unitPrice);
        String qtyStr   = String.valueOf(qty);
        String itemName = com.solneren.util.PriceHistoryUtil.getDisplayName(item.getDisplayItem());

        // Filler goes in first, so the preview and button items placed afterwards overwrite it in
        // any shared slot.
        if (gc.isFillerEnabled()) {
            ItemStack filler = gc.getFillerItem();
            for (int slot : gc.getFillerSlots()) inv.setItem(slot, filler);
        }

        // Slot 13 — item preview
        ItemStack preview = item.getDisplayItem();
        // The preview always shows a stack of one, because the quantity is shown in its lore
        // instead.
        preview.setAmount(1);
        preview.editMeta(meta -> {
            // A custom name is kept with italics turned off; otherwise the plain display name is
            // used.
            net.kyori.adventure.text.Component originalName = meta.hasDisplayName() ? meta.displayName() : null;
            if (originalName != null) {
                meta.displayName(originalName.decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            } else {
                meta.displayName(Component.text(itemName).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            }
            java.util.List<Component> lore = new java.util.ArrayList<>();
            java.util.List<Component> originalLore = meta.lore();
            // The divider is added only when the item has its own lore, to separate that lore from
            // the transaction lines.
            if (originalLore != null && !originalLore.isEmpty()) {
                lore.addAll(originalLore);
                lore.add(Messages.lore("gui-lore-divider"));
            }
            lore.add(Messages.lore("gui-lore-tx-quantity", "{quantity}", qtyStr));
            lore.add(Messages.lore("gui-lore-tx-unit-price", "{price}", unitStr));
            // Only finite-stock items show a stock line.
            if (item.getStockMode() == com.solneren.model.StockMode.FINITE) {
                lore.add(Messages.lore("gui-lore-stock", "{stock}", String.valueOf(item.getCurrentStock())));
            }
            meta.lore(lore);
        });
        inv.setItem(13, preview);

        // The price display and confirm buttons get the total, quantity, unit price and item name
        // filled in. The six step buttons are static and are rebuilt unchanged on each refresh.
        inv.setItem(gc.getSlot("price-display"), gc.buildItem("price-display", "%price%", priceStr, "%quantity%", qtyStr, "%unit_price%", unitStr));
        inv.setItem(gc.getSlot("confirm"),       gc.buildItem("confirm", "%quantity%", qtyStr, "%item%", itemName, "%price%", priceStr));
        inv.setItem(gc.getSlot("cancel"),        gc.buildItem("cancel"));
        inv.setItem(gc.getSlot("decrease-64"),   gc.buildItem("decrease-64"));
        inv.setItem(gc.getSlot("decrease-10"),   gc.buildItem("decrease-10"));
        inv.setItem(gc.getSlot("decrease-1"),    gc.buildItem("decrease-1"));
        inv.setItem(gc.getSlot("increase-1"),    gc.buildItem("increase-1"));
        inv.setItem(gc.getSlot("increase-10"),   gc.buildItem("increase-10"));
        inv.setItem(gc.getSlot("increase-64"),   gc.buildItem("increase-64"));
    }
}
