/*
 * Builds and repaints the 27-slot menu a player uses to turn a sign and its chest into a new chest
 * shop. Everything chosen so far, namely the item, a required buy price and an optional sell
 * price, lives in a ShopSetupHolder that owns the inventory. rebuild reads that holder and redraws
 * every slot from it. open starts from an empty holder, while openWithState copies an old holder's
 * choices into a fresh holder and inventory, so the menu can be shown again without losing
 * progress. The confirm button becomes active only once the holder reports both an item and a buy
 * price.
 */
package com.solneren.gui.chestshop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.util.MoneyUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Setup GUI for creating a new chest shop from a sign and its chest.
 *
 * <p>Layout:
 * <pre>
 * Slot  4: Item slot      — item to sell
 * Slot 11: Set Buy Price
 * Slot 15: Set Sell Price — optional
 * Slot 20: Confirm        — disabled until item + buy price set
 * Slot 24: Cancel
 * </pre>
 */
public final class ShopSetupGui {

    private ShopSetupGui() {}

    /**
     * Public constants that the getters also return: item at the top centre, the two prices on the
     * middle row and confirm and cancel on the bottom row.
     */
    public static final int SLOT_ITEM        = 4;
    public static final int SLOT_BUY_PRICE   = 11;
    public static final int SLOT_SELL_PRICE  = 15;
    public static final int SLOT_CONFIRM     = 20;
    public static final int SLOT_CANCEL      = 24;

    /**
     * Opens a fresh setup GUI for the given sign and chest.
     *
     * @param player      the player to show the GUI to
     * @param plugin      the plugin instance
     * @param signBlock   the shop sign
     * @param chestBlock  the linked chest
     */
    public static void open(Player player, SolneRenPlugin plugin,
                            Block signBlock, Block chestBlock) {
        // A new holder has no item and no prices, so the first render shows the placeholder pane
        // and a disabled confirm button.
        ShopSetupHolder holder = new ShopSetupHolder(signBlock, chestBlock);

        Component title = Messages.comp("chestshop-gui-setup-title");
        Inventory inv = Bukkit.createInventory(holder, 27, title);
        // Set before rebuild, which fetches the inventory from the holder.
        holder.setInventory(inv);

        rebuild(holder, plugin);
        // Unlike the edit and transaction menus, the inventory is opened directly on the calling
        // thread rather than through SchedulerUtil.
        player.openInventory(inv);
    }

    // ── State-mutating helpers ────────────────────────────────────────────────

    /** Rebuilds the full inventory to reflect current holder state. */
    public static void rebuild(ShopSetupHolder holder, SolneRenPlugin plugin) {
        Inventory inv = holder.getInventory();

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(net.kyori.adventure.text.Component.empty()));
        // The whole grid is reset to filler before the controls are drawn, so each rebuild is a
        // full repaint from the holder state alone.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Item slot
        if (holder.isItemSelected() && holder.getSelectedItem() != null) {
            // A clone with amount 1, so the holder's item keeps its stack size; its lore is
            // replaced outright, not appended to.
            ItemStack preview = holder.getSelectedItem().clone();
            preview.setAmount(1);
            preview.editMeta(meta -> {
                java.util.List<Component> lore = new java.util.ArrayList<>();
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-setup-item-selected"));
                lore.add(Messages.lore("chestshop-gui-setup-item-change"));
                meta.lore(lore);
            });
            inv.setItem(SLOT_ITEM, preview);
        } else {
            // A light gray pane with instructions marks the item slot until an item is chosen.
            ItemStack itemSlot = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
            itemSlot.editMeta(meta -> {
                meta.displayName(Messages.lore("chestshop-gui-setup-place-item"));
                java.util.List<Component> lore = new java.util.ArrayList<>();
                lore.add(Messages.lore("chestshop-gui-setup-place-item-lore1"));
                lore.add(Messages.lore("chestshop-gui-setup-place-item-lore2"));
                meta.lore(lore);
            });
            inv.setItem(SLOT_ITEM, itemSlot);
        }

        // Buy price button
        ItemStack buyPriceBtn = new ItemStack(Material.GOLD_INGOT);
        buyPriceBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-setup-buy-price"));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            // Switches on buyPriceSet, which the holder sets to true exactly when the last price
            // given to setBuyPrice was non-null.
            if (holder.isBuyPriceSet()) {
                lore.add(Messages.lore("chestshop-gui-setup-buy-price-current",
                        "{price}", MoneyUtil.format(holder.getBuyPrice())));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-click-to-change"));
            } else {
                lore.add(Messages.lore("chestshop-gui-setup-buy-price-not-set"));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-setup-buy-price-desc1"));
                lore.add(Messages.lore("chestshop-gui-setup-buy-price-desc2"));
            }
            meta.lore(lore);
        });
        inv.setItem(SLOT_BUY_PRICE, buyPriceBtn);

        // Sell price button
        ItemStack sellPriceBtn = new ItemStack(Material.IRON_INGOT);
        sellPriceBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-setup-sell-price"));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            // The sell price has no flag, so null is its only unset state; any non-null value,
            // zero included, is formatted and shown.
            if (holder.getSellPrice() != null) {
                lore.add(Messages.lore("chestshop-gui-setup-sell-price-current",
                        "{price}", MoneyUtil.format(holder.getSellPrice())));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-click-to-change"));
            } else {
                lore.add(Messages.lore("chestshop-gui-setup-sell-price-not-set"));
                lore.add(Messages.lore("gui-lore-divider"));
                lore.add(Messages.lore("chestshop-gui-setup-sell-price-desc1"));
                lore.add(Messages.lore("chestshop-gui-setup-sell-price-desc2"));
            }
            meta.lore(lore);
        });
        inv.setItem(SLOT_SELL_PRICE, sellPriceBtn);

        // Confirm button
        if (holder.isReady()) {
            ItemStack confirm = new ItemStack(Material.LIME_CONCRETE);
            confirm.editMeta(meta -> {
                meta.displayName(Messages.lore("chestshop-gui-setup-confirm"));
                java.util.List<Component> lore = new java.util.ArrayList<>();
                lore.add(Messages.lore("chestshop-gui-setup-confirm-lore"));
                meta.lore(lore);
            });
            inv.setItem(SLOT_CONFIRM, confirm);
        } else {
            ItemStack notReady = new ItemStack(Material.GRAY_CONCRETE);
            notReady.editMeta(meta -> {
                meta.displayName(Messages.lore("chestshop-gui-setup-confirm-disabled"));
                java.util.List<Component> lore = new java.util.ArrayList<>();
                // Each missing requirement adds its own lore line, so with neither set the
                // disabled button lists two reasons, and with one missing it lists one.
                if (!holder.isItemSelected()) lore.add(Messages.lore("chestshop-gui-setup-need-item"));
                if (!holder.isBuyPriceSet())  lore.add(Messages.lore("chestshop-gui-setup-need-price"));
                meta.lore(lore);
            });
            inv.setItem(SLOT_CONFIRM, notReady);
        }

        // Cancel button
        ItemStack cancel = new ItemStack(Material.RED_CONCRETE);
        cancel.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-setup-cancel"));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Messages.lore("chestshop-gui-setup-cancel-lore"));
            meta.lore(lore);
        });
        inv.setItem(SLOT_CANCEL, cancel);
    }

    /**
     * Re-opens the setup GUI with all previously accumulated state preserved.
     */
    public static void openWithState(Player player, SolneRenPlugin plugin, ShopSetupHolder oldHolder) {
        // A fresh holder and inventory are built instead of reusing the old ones; only the sign
        // and chest blocks carry over directly.
        ShopSetupHolder holder = new ShopSetupHolder(oldHolder.getSignBlock(), oldHolder.getChestBlock());
        // These setters recompute itemSelected and buyPriceSet from whether the value is null, so
        // copying a null back in leaves that requirement unmet, as before.
        holder.setSelectedItem(oldHolder.getSelectedItem());
        holder.setBuyPrice(oldHolder.getBuyPrice());
        holder.setSellPrice(oldHolder.getSellPrice());

        Component title = Messages.comp("chestshop-gui-setup-title");
        Inventory inv = Bukkit.createInventory(holder, 27, title);
        holder.setInventory(inv);
        // Rendered before opening so the restored choices are visible as soon as the menu appears.
        rebuild(holder, plugin);
        player.openInventory(inv);
    }

    // ── Slot getters ──────────────────────────────────────────────────────────

    public static int getItemSlot()       { return SLOT_ITEM; }
    public static int getBuyPriceSlot()   { return SLOT_BUY_PRICE; }
    public static int getSellPriceSlot()  { return SLOT_SELL_PRICE; }
    public static int getConfirmSlot()    { return SLOT_CONFIRM; }
    public static int getCancelSlot()     { return SLOT_CANCEL; }
}
