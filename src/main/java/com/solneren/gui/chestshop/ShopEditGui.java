/*
 * Renders a 27-slot edit menu for an existing chest shop, showing its item with buttons for the
 * buy price, the sell price, an optional stock alert threshold, restocking and closing. open wraps
 * the shop in a ShopEditHolder that owns the inventory, fills it through rebuild, then hands the
 * actual opening to SchedulerUtil for the player's entity. rebuild repaints every slot from the
 * holder's ChestShop and the current Pro flag, so it can simply be called again after a value
 * changes. The slot getters expose the layout, and those taking a flag must receive the same Pro
 * value rebuild used, or the slots will not line up.
 */
package com.solneren.gui.chestshop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.model.ChestShop;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Edit view of a {@link ChestShop}.
 *
 * <p>Shows the shop's item and buttons for the buy price, the sell price,
 * the stock alert threshold (Pro only), restocking, and closing.</p>
 */
public final class ShopEditGui {

    /**
     * Private constructor; every member is static, so no instance is ever needed.
     */
    private ShopEditGui() {}

    /**
     * Item preview and close button sit in the centre of the top and bottom rows and do not move
     * with the Pro layout.
     */
    private static final int SLOT_ITEM         = 4;
    private static final int SLOT_CLOSE        = 22;

    // Slot layout shifts when Pro features are enabled to make room for the stock alert button
    private static int slotBuyPrice(boolean pro) { return pro ? 10 : 11; }
    private static int slotSellPrice(boolean pro){ return pro ? 12 : 13; }
    /**
     * Fixed at 14 because the bell is placed only when pro is true; without Pro, slot 14 keeps the
     * filler pane.
     */
    private static int slotStockAlert()          { return 14; }           // only shown with Pro
    /**
     * Worked layouts: Pro gives buy 10, sell 12, alert 14, restock 16, while non-Pro gives buy 11,
     * sell 13, restock 15, keeping the middle row evenly spaced either way.
     */
    private static int slotRestock(boolean pro)  { return pro ? 16 : 15; }

    /**
     * Opens the edit GUI for the given shop.
     *
     * @param player the player who triggered the open
     * @param plugin the plugin instance
     * @param shop   the shop to edit
     */
    public static void open(Player player, SolneRenPlugin plugin, ChestShop shop) {
        // The holder becomes the inventory's owner, so the open inventory carries the ChestShop
        // being edited.
        ShopEditHolder holder = new ShopEditHolder(shop);

        Component title = Messages.comp("chestshop-gui-edit-title");
        Inventory inv = Bukkit.createInventory(holder, 27, title);
        // Must come before rebuild, which reads the inventory back from the holder and would
        // otherwise get nothing to fill.
        holder.setInventory(inv);
        rebuild(holder, plugin);

        // The contents are built on the current thread, while the open itself is scheduled through
        // SchedulerUtil for the player entity.
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static void rebuild(ShopEditHolder holder, SolneRenPlugin plugin) {
        Inventory inv = holder.getInventory();
        ChestShop shop = holder.getShop();
        // Read once per rebuild so every slot choice below uses the same flag and one render never
        // mixes the two layouts.
        boolean pro = plugin.getProFeatures().isPro();

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(Component.empty()));
        // Every slot is painted with a nameless black pane first, so any slot not set below stays
        // filler and nothing from an earlier render survives.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Item preview
        ItemStack canonical = shop.getCachedItem();
        // With no cached item, the preview slot simply keeps the filler pane.
        if (canonical != null) {
            // Cloned so the amount and lore changes stay off the shop's cached item; amount 1
            // shows a single item whatever the cached stack size is.
            ItemStack display = canonical.clone();
            display.setAmount(1);
            display.editMeta(meta -> {
                // Unlike the setup menu, the item's own lore is kept and the divider and label are
                // appended to a new list built from it, or to an empty one.
                java.util.List<Component> lore = meta.lore() != null
                        ? new java.util.ArrayList<>(meta.lore()) : new java.util.ArrayList<>();
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-edit-item-label"));
                meta.lore(lore);
            });
            inv.setItem(SLOT_ITEM, display);
        }

        // Buy price button - shows current price, click to change
        ItemStack buyPriceBtn = new ItemStack(Material.GOLD_INGOT);
        buyPriceBtn.editMeta(meta -> {
            // Without a buy price, the literal text Not set replaces the formatted amount in the
            // name.
            String priceStr = shop.hasBuyPrice() ? MoneyUtil.format(shop.getBuyPrice()) : "Not set";
            meta.displayName(Messages.lore("chestshop-gui-edit-buy-price", "{price}", priceStr));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Messages.lore("chestshop-gui-edit-buy-price-desc"));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("chestshop-gui-click-to-change"));
            meta.lore(lore);
        });
        inv.setItem(slotBuyPrice(pro), buyPriceBtn);

        // Sell price button - shows current price, click to change
        ItemStack sellPriceBtn = new ItemStack(Material.IRON_INGOT);
        sellPriceBtn.editMeta(meta -> {
            // A missing sell price reads Disabled rather than Not set.
            String priceStr = shop.hasSellPrice() ? MoneyUtil.format(shop.getSellPrice()) : "Disabled";
            meta.displayName(Messages.lore("chestshop-gui-edit-sell-price", "{price}", priceStr));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Messages.lore("chestshop-gui-edit-sell-price-desc"));
            lore.add(Messages.lore("gui-lore-divider"));
            lore.add(Messages.lore("chestshop-gui-click-to-change"));
            lore.add(Messages.lore("chestshop-gui-edit-sell-price-blank"));
            meta.lore(lore);
        });
        inv.setItem(slotSellPrice(pro), sellPriceBtn);

        // Stock alert threshold (Pro only)
        if (pro) {
            ItemStack stockAlertBtn = new ItemStack(Material.BELL);
            stockAlertBtn.editMeta(meta -> {
                // A threshold of zero or below counts as off: for example, 32 displays as 32,
                // while 0 displays as Disabled.
                int threshold = shop.getStockAlertThreshold();
                String alertStr = threshold > 0 ? String.valueOf(threshold) : "Disabled";
                meta.displayName(Messages.lore("chestshop-gui-edit-stock-alert", "{threshold}", alertStr));
                java.util.List<Component> lore = new java.util.ArrayList<>();
                lore.add(Messages.lore("chestshop-gui-edit-stock-alert-desc1"));
                lore.add(Messages.lore("chestshop-gui-edit-stock-alert-desc2"));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-click-to-change"));
                meta.lore(lore);
            });
            inv.setItem(slotStockAlert(), stockAlertBtn);
        }

        // Restock button
        ItemStack restockBtn = new ItemStack(Material.BARREL);
        restockBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-edit-restock"));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Messages.lore("chestshop-gui-edit-restock-lore1"));
            lore.add(Messages.lore("chestshop-gui-edit-restock-lore2"));
            meta.lore(lore);
        });
        inv.setItem(slotRestock(pro), restockBtn);

        // Close button
        ItemStack closeBtn = new ItemStack(Material.BARRIER);
        closeBtn.editMeta(meta -> meta.displayName(Messages.lore("chestshop-gui-edit-close")));
        inv.setItem(SLOT_CLOSE, closeBtn);
    }

    // ── Slot getters ──────────────────────────────────────────────────────────

    public static int getItemSlot()                    { return SLOT_ITEM; }
    /**
     * Pass the same Pro flag rebuild used; for example, slot 10 is the buy button only when pro is
     * true, and without Pro it is filler.
     */
    public static int getBuyPriceSlot(boolean pro)     { return slotBuyPrice(pro); }
    public static int getSellPriceSlot(boolean pro)    { return slotSellPrice(pro); }
    public static int getStockAlertSlot()              { return slotStockAlert(); }
    public static int getRestockSlot(boolean pro)      { return slotRestock(pro); }
    public static int getCloseSlot()                   { return SLOT_CLOSE; }
}
