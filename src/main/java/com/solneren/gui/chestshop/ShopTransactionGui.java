/*
 * Renders the 27-slot menu where a player picks a quantity and then buys from or sells to a
 * ChestShop. open wraps the shop in a ShopTransactionHolder that owns the inventory, draws it with
 * refresh and schedules the open for the player's entity. refresh repaints every slot from the
 * holder's current quantity: six step buttons, an item preview, a quantity readout, a
 * custom-amount button, totals on the buy and sell buttons, and a stock count read live from the
 * shop's chest. The slot constants and getters expose this layout to the code that handles clicks.
 */
package com.solneren.gui.chestshop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.model.ChestShop;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;

import java.math.BigDecimal;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * 27-slot GUI for buying from (and selling to) a {@link ChestShop}.
 *
 * <p>Layout:
 * <pre>
 * Slot  1: -64  Slot  2: -16  Slot  3: -1    Slot 4: item preview
 * Slot  5: +1   Slot  6: +16  Slot  7: +64
 * Slot 12: qty display   Slot 13: custom amount
 * Slot 20: Buy button    Slot 22: stock info
 * Slot 24: Sell button
 * All other slots: black filler
 * </pre>
 * The Buy and Sell buttons only appear when the shop has the matching price.</p>
 */
public final class ShopTransactionGui {

    private ShopTransactionGui() {}

    // ── Slot constants ────────────────────────────────────────────────────────

    public static final int SLOT_DEC_64      = 1;
    /**
     * Together with SLOT_DEC_64, these form the decrement side left of the preview at 4, and the
     * increments mirror them on 5 to 7.
     */
    public static final int SLOT_DEC_16      = 2;
    public static final int SLOT_DEC_1       = 3;
    /**
     * The preview, quantity readout and stock slots are private constants, reachable from outside
     * only through their getters.
     */
    private static final int SLOT_ITEM_PREVIEW = 4;
    public static final int SLOT_INC_1       = 5;
    public static final int SLOT_INC_16      = 6;
    public static final int SLOT_INC_64      = 7;
    private static final int SLOT_QTY_DISPLAY  = 12;
    public static final int SLOT_CUSTOM      = 13;
    public static final int SLOT_BUY         = 20;
    private static final int SLOT_STOCK       = 22;
    public static final int SLOT_SELL        = 24;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Opens the transaction GUI for the given shop.
     *
     * @param player the player who triggered the open
     * @param plugin the plugin instance
     * @param shop   the shop being interacted with
     */
    public static void open(Player player, SolneRenPlugin plugin, ChestShop shop) {
        ShopTransactionHolder holder = new ShopTransactionHolder(shop);

        // The owner's name fills the {owner} placeholder in the title.
        Component title = Messages.comp("chestshop-gui-transaction-title",
                "{owner}", shop.getOwnerName());

        Inventory inv = Bukkit.createInventory(holder, 27, title);
        // Set before refresh, which reads the inventory back from the holder.
        holder.setInventory(inv);
        refresh(holder, plugin);

        // The contents are built now, and only the open is scheduled for the player entity through
        // SchedulerUtil.
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    /**
     * Re-renders all controls of the GUI from the holder's current quantity.
     *
     * @param holder the holder for the open inventory
     * @param plugin the plugin instance
     */
    public static void refresh(ShopTransactionHolder holder, SolneRenPlugin plugin) {
        Inventory inv = holder.getInventory();
        ChestShop shop = holder.getShop();
        // Read once, so every total and label below reflects this value; a later change to the
        // holder shows only after another refresh.
        int qty = holder.getQuantity();

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(net.kyori.adventure.text.Component.empty()));
        // A full reset to filler, which also leaves slots 20 and 24 as filler when the shop lacks
        // a buy or sell price.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // Quantity buttons — positive values show lime, negative show red
        inv.setItem(SLOT_DEC_64, buildQuantityButton(-64));
        inv.setItem(SLOT_DEC_16, buildQuantityButton(-16));
        inv.setItem(SLOT_DEC_1,  buildQuantityButton(-1));
        inv.setItem(SLOT_INC_1,  buildQuantityButton(1));
        inv.setItem(SLOT_INC_16, buildQuantityButton(16));
        inv.setItem(SLOT_INC_64, buildQuantityButton(64));

        // Item preview
        ItemStack canonical = shop.getCachedItem();
        // Without a cached item, the preview slot stays filler, and countShopStock returns 0 as
        // well.
        if (canonical != null) {
            ItemStack preview = canonical.clone();
            preview.setAmount(1);
            inv.setItem(SLOT_ITEM_PREVIEW, preview);
        }

        // Quantity display — paper, glowing when more than one
        ItemStack qtyDisplay = new ItemStack(Material.PAPER);
        qtyDisplay.setAmount(1);
        qtyDisplay.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-quantity", "{qty}", String.valueOf(qty)));
            // Above 1, a hidden Unbreaking enchant is added only for the glint; a quantity of 1
            // shows plain paper.
            if (qty > 1) {
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        });
        inv.setItem(SLOT_QTY_DISPLAY, qtyDisplay);

        // Custom amount button
        ItemStack customBtn = new ItemStack(Material.OAK_SIGN);
        customBtn.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-custom-amount"));
            meta.lore(java.util.List.of(
                    Messages.lore("chestshop-gui-custom-amount-lore")));
        });
        inv.setItem(SLOT_CUSTOM, customBtn);

        // Stock info
        int stock = countShopStock(shop);

        // Buy button — shows total price
        if (shop.hasBuyPrice()) {
            // The total is the unit price times the quantity, passed through MoneyUtil.round; for
            // example, 2.50 at quantity 16 gives 40.00 before rounding.
            BigDecimal buyTotal = MoneyUtil.round(shop.getBuyPrice().multiply(
                    BigDecimal.valueOf(qty)));
            ItemStack buyBtn = new ItemStack(Material.LIME_CONCRETE);
            buyBtn.editMeta(meta -> {
                meta.displayName(Messages.lore("chestshop-gui-buy"));
                meta.lore(java.util.List.of(
                        Messages.lore("chestshop-gui-buy-price",
                                "{price}", MoneyUtil.format(buyTotal)),
                        Messages.lore("chestshop-gui-buy-qty",
                                "{qty}", String.valueOf(qty)),
                        net.kyori.adventure.text.Component.empty(),
                        Messages.lore("chestshop-gui-buy-click")));
            });
            inv.setItem(SLOT_BUY, buyBtn);
        }

        // Stock
        ItemStack stockInfo = new ItemStack(Material.CHEST);
        stockInfo.editMeta(meta -> {
            meta.displayName(Messages.lore("chestshop-gui-stock"));
            meta.lore(java.util.List.of(
                    stock > 0
                            ? Messages.lore("chestshop-gui-stock-available",
                                    "{stock}", String.valueOf(stock))
                            : Messages.lore("chestshop-gui-stock-empty")));
        });
        inv.setItem(SLOT_STOCK, stockInfo);

        // Sell button — shows total price
        if (shop.hasSellPrice()) {
            // Computed the same way as the buy total, here as the amount the player receives.
            BigDecimal sellTotal = MoneyUtil.round(shop.getSellPrice().multiply(
                    BigDecimal.valueOf(qty)));
            ItemStack sellBtn = new ItemStack(Material.RED_CONCRETE);
            sellBtn.editMeta(meta -> {
                meta.displayName(Messages.lore("chestshop-gui-sell"));
                meta.lore(java.util.List.of(
                        Messages.lore("chestshop-gui-sell-receive",
                                "{price}", MoneyUtil.format(sellTotal)),
                        Messages.lore("chestshop-gui-sell-qty",
                                "{qty}", String.valueOf(qty)),
                        net.kyori.adventure.text.Component.empty(),
                        Messages.lore("chestshop-gui-sell-click")));
            });
            inv.setItem(SLOT_SELL, sellBtn);
        }

    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static ItemStack buildQuantityButton(int delta) {
        // Only positive deltas get the lime pane; zero and negative ones get red.
        Material material = delta > 0 ? Material.LIME_STAINED_GLASS_PANE
                                      : Material.RED_STAINED_GLASS_PANE;
        ItemStack btn = new ItemStack(material);
        // Stack size mirrors the step size, at least 1
        btn.setAmount(Math.max(1, Math.abs(delta)));
        // Negative numbers already carry their minus sign when concatenated, so only positive ones
        // get a prefix: 16 becomes +16, while -16 stays -16.
        String prefix = delta > 0 ? "+" : "";
        btn.editMeta(meta -> meta.displayName(
                Component.text(prefix + delta)
                        .color(delta > 0 ? NamedTextColor.GREEN : NamedTextColor.RED)
                        .decoration(TextDecoration.ITALIC, false)));
        return btn;
    }

    /**
     * Sums the amounts of matching stacks in the shop's chest. It returns 0 when there is no
     * cached item, no world by that name, the chest's chunk is not loaded, or the block is no
     * longer a chest.
     */
    private static int countShopStock(ChestShop shop) {
        ItemStack canonical = shop.getCachedItem();
        if (canonical == null) return 0;
        World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return 0;
        Block chestBlock = world.getBlockAt(shop.getChestX(), shop.getChestY(), shop.getChestZ());
        // Shifting block coordinates right by 4 gives chunk coordinates and floors negatives, so x
        // 35 gives chunk 2 and x -1 gives chunk -1; stock is only read from an already loaded
        // chunk.
        if (!world.isChunkLoaded(shop.getChestX() >> 4, shop.getChestZ() >> 4)) return 0;
        if (chestBlock.getState() instanceof Chest chestState) {
            Inventory chestInv = chestState.getInventory();
            int count = 0;
            for (ItemStack stack : chestInv.getContents()) {
                // Empty slots come back as null and are skipped. isSimilar ignores amount, so
                // stacks of 64 and 12 of the same item both match and give 76.
                if (stack != null && stack.isSimilar(canonical)) {
                    count += stack.getAmount();
                }
            }
            return count;
        }
        return 0;
    }

    // ── Slot getters ──────────────────────────────────────────────────────────

    public static int getItemPreviewSlot() { return SLOT_ITEM_PREVIEW; }
    public static int getDec64Slot()       { return SLOT_DEC_64; }
    public static int getDec16Slot()       { return SLOT_DEC_16; }
    public static int getDec1Slot()        { return SLOT_DEC_1; }
    public static int getQtyDisplaySlot()  { return SLOT_QTY_DISPLAY; }
    public static int getInc1Slot()        { return SLOT_INC_1; }
    public static int getInc16Slot()       { return SLOT_INC_16; }
    public static int getInc64Slot()       { return SLOT_INC_64; }
    public static int getCustomSlot()      { return SLOT_CUSTOM; }
    public static int getBuySlot()         { return SLOT_BUY; }
    public static int getStockSlot()       { return SLOT_STOCK; }
    public static int getSellSlot()        { return SLOT_SELL; }
}
