/*
 * Drives the three chest-shop screens by catching clicks and drags whose top inventory belongs to
 * a setup, transaction or edit holder. It cancels them so no item moves, then sends the clicked
 * raw slot to a handler for that screen. The holders carry state between clicks: the setup holder
 * gathers the item, prices and blocks until confirm hands them to the manager, and the transaction
 * holder keeps the quantity. Price and quantity entry goes through a sign prompt that closes the
 * screen; its callback checks the text, updates the holder or shop, and reopens the screen a
 * couple of ticks later, scheduled against the player. Edits to a live shop are written to storage
 * off-thread before the sign text and editor are refreshed.
 */
package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.gui.chestshop.ShopEditGui;
import com.solneren.gui.chestshop.ShopEditHolder;
import com.solneren.gui.chestshop.ShopSetupGui;
import com.solneren.gui.chestshop.ShopSetupHolder;
import com.solneren.gui.chestshop.ShopTransactionGui;
import com.solneren.gui.chestshop.ShopTransactionHolder;
import com.solneren.manager.ChestShopManager;
import com.solneren.model.ChestShop;
import com.solneren.util.GuiSecurity;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;
import com.solneren.util.SignInputUtil;

import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Handles inventory click/drag events for the ChestShop GUIs
 * (Setup, Transaction, Edit). All three GUIs identify themselves
 * via {@link InventoryHolder} type checks.
 */
public class ChestShopGuiListener implements Listener {

    private final SolneRenPlugin plugin;
    private final ChestShopManager manager;

    /**
     * Registers itself with the plugin manager, so constructing it is all the wiring needed; a
     * second instance would receive every event again.
     */
    public ChestShopGuiListener(SolneRenPlugin plugin, ChestShopManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // ── Inventory Click ─────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Screens are recognised only by the holder type of the top inventory, so any inventory
        // whose holder is not one of the three shop holders passes through untouched.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();

        if (!(holder instanceof ShopSetupHolder)
                && !(holder instanceof ShopTransactionHolder)
                && !(holder instanceof ShopEditHolder)) {
            return;
        }

        // Cancelling before any other check means even rate-limited clicks, non-player clicks and
        // clicks in the player's own inventory never move items while a shop screen is open.
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Rate limiting is checked after cancelling, so a throttled click is swallowed rather than
        // let through.
        if (GuiSecurity.isRateLimited(player.getUniqueId())) {
            return;
        }

        // Raw slots number the top inventory first, from 0 to topSize - 1, then the player's
        // inventory; with a 27-slot top, raw slot 27 is the first slot of the player's inventory.
        int topSize = event.getView().getTopInventory().getSize();
        int rawSlot = event.getRawSlot();

        if (holder instanceof ShopSetupHolder setupHolder) {
            // Click in player inventory (below top) selects the item to sell
            if (rawSlot >= topSize) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && clicked.getType() != Material.AIR) {
                    // The clicked stack is cloned so the selection is a separate copy and the
                    // player's own stack stays where it is; rebuild then redraws the setup screen
                    // around the new choice.
                    setupHolder.setSelectedItem(clicked.clone());
                    ShopSetupGui.rebuild(setupHolder, plugin);
                }
                return;
            }
            handleSetupClick(player, setupHolder, event);
            return;
        }

        // For transaction and edit GUIs, only process clicks in the top inventory.
        if (rawSlot < 0 || rawSlot >= topSize) {
            return;
        }

        if (holder instanceof ShopTransactionHolder transactionHolder) {
            handleTransactionClick(player, transactionHolder, event);
        } else if (holder instanceof ShopEditHolder editHolder) {
            handleEditClick(player, editHolder, event);
        }
    }

    // ── Inventory Drag (block drags into the shop GUIs) ─────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();

        if (!(holder instanceof ShopSetupHolder)
                && !(holder instanceof ShopTransactionHolder)
                && !(holder instanceof ShopEditHolder)) {
            return;
        }

        // Cancel if the drag touches any slot in the top inventory
        for (int rawSlot : event.getRawSlots()) {
            // Any drag covering even one top slot is cancelled as a whole, for example slots 3 and
            // 40 with a 27-slot top; drags that lie only in the player's inventory are allowed.
            if (rawSlot < event.getView().getTopInventory().getSize()) {
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
                return;
            }
        }
    }

    // ── Setup GUI ───────────────────────────────────────────────────────

    private void handleSetupClick(Player player, ShopSetupHolder holder, InventoryClickEvent event) {
        // Slots are matched against the setup screen's constants; a raw slot that matches none of
        // them falls through the switch and does nothing.
        int slot = event.getRawSlot();

        switch (slot) {
            case ShopSetupGui.SLOT_BUY_PRICE -> { // buy price
                // The sign prompt takes over from the setup screen, so the callback is the only
                // place the result arrives; every branch reopens the setup with the same holder,
                // carrying its other fields forward.
                SignInputUtil.requestInput(player, plugin,
                    Messages.get("sign-buy-price"),
                    Messages.get("sign-buy-price-default"),
                    input -> {
                        // A null result means the input did not parse. On any rejection the holder
                        // keeps its previous price and the setup reopens.
                        BigDecimal price = ChestShopManager.parsePrice(input);
                        if (price == null) {
                            Messages.sendMessage(player, "chestshop-invalid-price");
                            reopenSetup(player, holder);
                            return;
                        }
                        // Both bounds are inclusive: with a minimum of 0.01 and a maximum of 1000,
                        // a price of 0.01 or 1000 is kept and 1000.01 is refused.
                        BigDecimal minPrice = plugin.getShopConfig().getChestShopMinPrice();
                        BigDecimal maxPrice = plugin.getShopConfig().getChestShopMaxPrice();
                        if (price.compareTo(minPrice) < 0 || price.compareTo(maxPrice) > 0) {
                            Messages.sendMessage(player, "chestshop-price-out-of-range",
                                "{min}", MoneyUtil.format(minPrice),
                                "{max}", MoneyUtil.format(maxPrice));
                            reopenSetup(player, holder);
                            return;
                        }
                        holder.setBuyPrice(price);
                        // Small delay before reopening after the sign closes
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) {
                                ShopSetupGui.openWithState(player, plugin, holder);
                            }
                        }, 2L);
                    }
                );
            }

            case ShopSetupGui.SLOT_SELL_PRICE -> { // sell price
                SignInputUtil.requestInput(player, plugin,
                    Messages.get("sign-sell-price"),
                    Messages.get("sign-sell-price-optional"),
                    input -> {
                        // Unlike the buy price, an empty sell entry is valid and clears any
                        // earlier sell price.
                        if (input == null || input.isEmpty()) {
                            holder.setSellPrice(null); // Buy-only
                            SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                                if (player.isOnline()) {
                                    ShopSetupGui.openWithState(player, plugin, holder);
                                }
                            }, 2L);
                            return;
                        }
                        BigDecimal price = ChestShopManager.parsePrice(input);
                        if (price == null) {
                            Messages.sendMessage(player, "chestshop-invalid-price");
                            reopenSetup(player, holder);
                            return;
                        }
                        BigDecimal minPrice = plugin.getShopConfig().getChestShopMinPrice();
                        BigDecimal maxPrice = plugin.getShopConfig().getChestShopMaxPrice();
                        if (price.compareTo(minPrice) < 0 || price.compareTo(maxPrice) > 0) {
                            Messages.sendMessage(player, "chestshop-price-out-of-range",
                                "{min}", MoneyUtil.format(minPrice),
                                "{max}", MoneyUtil.format(maxPrice));
                            reopenSetup(player, holder);
                            return;
                        }
                        holder.setSellPrice(price);
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) {
                                ShopSetupGui.openWithState(player, plugin, holder);
                            }
                        }, 2L);
                    }
                );
            }

            case ShopSetupGui.SLOT_CONFIRM -> { // create
                // Confirm does nothing until the holder reports itself ready; after that the
                // screen is closed and the manager receives every collected value, including a
                // null sell price for a buy-only shop.
                if (!holder.isReady()) return;
                SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                manager.createShop(player, holder.getSignBlock(), holder.getChestBlock(),
                    holder.getSelectedItem(), holder.getBuyPrice(), holder.getSellPrice());
            }

            case ShopSetupGui.SLOT_CANCEL -> { // cancel
                // The one-tick delay on breaking the sign lets the close run first; breakNaturally
                // drops the sign as an item.
                SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                // Break the placed sign block after the inventory closes
                SchedulerUtil.runOnEntityLater(plugin, player,
                    () -> holder.getSignBlock().breakNaturally(), 1L);
            }

            case ShopSetupGui.SLOT_ITEM -> { // selected item display
                // Clicking the item display only clears a selection that exists, so the player can
                // pick another one from the lower inventory.
                if (holder.isItemSelected()) {
                    holder.setSelectedItem(null);
                    ShopSetupGui.rebuild(holder, plugin);
                }
            }
        }
    }

    /**
     * The prompt closed the setup, and the sign is no shop yet, so without this a refused price
     * (or "cancel" on the buy price) would leave the player no way back to the paid-for setup.
     */
    private void reopenSetup(Player player, ShopSetupHolder holder) {
        // Two ticks, matching the accepted-price path, and skipped when the player has logged off
        // in the meantime.
        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
            if (player.isOnline()) ShopSetupGui.openWithState(player, plugin, holder);
        }, 2L);
    }

    // ── Transaction GUI ─────────────────────────────────────────────────

    private void handleTransactionClick(Player player, ShopTransactionHolder holder,
                                         InventoryClickEvent event) {
        // The shop is read from the holder once, up front; the custom-quantity reopen and the buy
        // and sell calls all use that reference.
        int slot = event.getRawSlot();
        ChestShop shop = holder.getShop();

        switch (slot) {
            // Minus buttons
            case ShopTransactionGui.SLOT_DEC_64 -> {
                // Each step button changes the quantity by its amount and redraws the same
                // inventory in place; any clamping of the result is left to the holder.
                holder.adjustQuantity(-64);
                ShopTransactionGui.refresh(holder, plugin);
            }
            case ShopTransactionGui.SLOT_DEC_16 -> {
                holder.adjustQuantity(-16);
                ShopTransactionGui.refresh(holder, plugin);
            }
            case ShopTransactionGui.SLOT_DEC_1 -> {
                holder.adjustQuantity(-1);
                ShopTransactionGui.refresh(holder, plugin);
            }
            // Plus buttons
            case ShopTransactionGui.SLOT_INC_1 -> {
                holder.adjustQuantity(1);
                ShopTransactionGui.refresh(holder, plugin);
            }
            case ShopTransactionGui.SLOT_INC_16 -> {
                holder.adjustQuantity(16);
                ShopTransactionGui.refresh(holder, plugin);
            }
            case ShopTransactionGui.SLOT_INC_64 -> {
                holder.adjustQuantity(64);
                ShopTransactionGui.refresh(holder, plugin);
            }
            // Set quantity via sign
            case ShopTransactionGui.SLOT_CUSTOM -> {
                // Text is trimmed before parsing, so a padded entry such as " 32 " parses as 32.
                SignInputUtil.requestInput(player, plugin,
                    Messages.get("sign-quantity"),
                    Messages.get("sign-quantity-hint"),
                    input -> {
                        try {
                            int qty = Integer.parseInt(input.trim());
                            // The accepted range is 1 to 2304 inclusive; 0, negatives and 2305 are
                            // rejected. Non-numeric text gets the same message. A rejected amount
                            // (or "cancel") keeps the quantity and still reopens the screen below.
                            if (qty < 1 || qty > 2304) {
                                Messages.sendMessage(player, "chestshop-invalid-quantity");
                            } else {
                                holder.setQuantity(qty);
                            }
                        } catch (NumberFormatException e) {
                            Messages.sendMessage(player, "chestshop-invalid-quantity");
                        }
                        // Small delay before reopening after the sign closes
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (!player.isOnline()) return;
                            // Recreate the inventory with the updated quantity
                            Inventory inv = Bukkit.createInventory(holder, 27,
                                Messages.comp("chestshop-gui-transaction-title",
                                    "{owner}", shop.getOwnerName()));
                            holder.setInventory(inv);
                            ShopTransactionGui.refresh(holder, plugin);
                            player.openInventory(inv);
                        }, 2L);
                    }
                );
            }
            // Confirm Buy/Sell
            case ShopTransactionGui.SLOT_BUY -> {
                // The screen is closed and the stored quantity is passed to the manager, which
                // carries out the trade; buy and sell differ only in the manager method called.
                SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                manager.executeBuy(player, shop, holder.getQuantity());
            }
            case ShopTransactionGui.SLOT_SELL -> {
                SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                manager.executeSell(player, shop, holder.getQuantity());
            }
        }
    }

    // ── Edit GUI ────────────────────────────────────────────────────────

    /**
     * An edited price keeps to the bounds that setup enforces. One outside them is refused and the
     * editor reopens.
     */
    private boolean editedPriceOutOfRange(Player player, ChestShop shop, BigDecimal price) {
        BigDecimal minPrice = plugin.getShopConfig().getChestShopMinPrice();
        BigDecimal maxPrice = plugin.getShopConfig().getChestShopMaxPrice();
        // Returns false when the price lies within the inclusive bounds; otherwise it reports the
        // range and reopens the editor itself, so callers only need to return when it yields true.
        if (price.compareTo(minPrice) >= 0 && price.compareTo(maxPrice) <= 0) return false;
        Messages.sendMessage(player, "chestshop-price-out-of-range",
            "{min}", MoneyUtil.format(minPrice),
            "{max}", MoneyUtil.format(maxPrice));
        ShopEditGui.open(player, plugin, shop);
        return true;
    }

    private void handleEditClick(Player player, ShopEditHolder holder,
                                  InventoryClickEvent event) {
        int slot = event.getRawSlot();
        ChestShop shop = holder.getShop();
        // The pro flag selects between two slot layouts, so every slot lookup below asks the
        // editor for its position under the current flag; the stock-alert slot is reachable only
        // when pro is true.
        boolean pro = plugin.getProFeatures().isPro();

        if (slot == ShopEditGui.getBuyPriceSlot(pro)) {
            // Edit buy price
            String currentPrice = shop.hasBuyPrice() ? shop.getBuyPrice().toPlainString() : "0.00";
            SignInputUtil.requestInput(player, plugin,
                Messages.get("sign-buy-price"),
                Messages.get("sign-buy-price-hint", "{value}", currentPrice),
                input -> {
                    BigDecimal price = ChestShopManager.parsePrice(input);
                    if (price == null) {
                        Messages.sendMessage(player, "chestshop-invalid-price");
                        ShopEditGui.open(player, plugin, shop);
                        return;
                    }
                    if (editedPriceOutOfRange(player, shop, price)) return;
                    // The shop object is changed before the write so the async storage update sees
                    // the new price; the sign text and editor are refreshed only after that write
                    // returns, two ticks later and scheduled against the player.
                    shop.setBuyPrice(price);
                    SchedulerUtil.runAsync(plugin, () -> {
                        plugin.getStorage().updateChestShop(shop);
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) {
                                manager.updateShopSign(shop);
                                ShopEditGui.open(player, plugin, shop);
                            }
                        }, 2L);
                    });
                }
            );

        } else if (slot == ShopEditGui.getSellPriceSlot(pro)) {
            // Edit sell price
            SignInputUtil.requestInput(player, plugin,
                Messages.get("sign-sell-price"),
                Messages.get("sign-sell-price-optional"),
                input -> {
                    // An empty entry makes the shop buy-only and is saved like any other change.
                    if (input == null || input.isEmpty()) {
                        shop.setSellPrice(null);
                    } else {
                        BigDecimal price = ChestShopManager.parsePrice(input);
                        if (price == null) {
                            Messages.sendMessage(player, "chestshop-invalid-price");
                            ShopEditGui.open(player, plugin, shop);
                            return;
                        }
                        if (editedPriceOutOfRange(player, shop, price)) return;
                        shop.setSellPrice(price);
                    }
                    SchedulerUtil.runAsync(plugin, () -> {
                        plugin.getStorage().updateChestShop(shop);
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) {
                                manager.updateShopSign(shop);
                                ShopEditGui.open(player, plugin, shop);
                            }
                        }, 2L);
                    });
                }
            );

        } else if (pro && slot == ShopEditGui.getStockAlertSlot()) {
            // PRO — Set stock alert threshold
            String current = shop.getStockAlertThreshold() > 0
                ? String.valueOf(shop.getStockAlertThreshold())
                : "0";
            // The hint reads 0 both when no threshold is set and when it is zero.
            SignInputUtil.requestInput(player, plugin,
                Messages.get("sign-stock-alert"),
                Messages.get("sign-stock-alert-hint", "{value}", current),
                input -> {
                    int threshold;
                    try {
                        threshold = Integer.parseInt(input.trim());
                        // Negative entries are raised to 0, so -5 stores a threshold of 0; text
                        // that is not a whole number is refused with the quantity message and
                        // leaves the threshold as it was.
                        if (threshold < 0) threshold = 0;
                    } catch (NumberFormatException e) {
                        Messages.sendMessage(player, "chestshop-invalid-quantity");
                        return;
                    }
                    shop.setStockAlertThreshold(threshold);
                    SchedulerUtil.runAsync(plugin, () -> {
                        plugin.getStorage().updateChestShop(shop);
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) {
                                ShopEditGui.open(player, plugin, shop);
                            }
                        }, 2L);
                    });
                }
            );

        } else if (slot == ShopEditGui.getRestockSlot(pro)) {
            // Open the chest inventory
            SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
            // The chest opens one tick after the editor closes; nothing opens if the shop's world
            // is not loaded or the stored location no longer holds a chest.
            SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                if (!player.isOnline()) return;
                World world = Bukkit.getWorld(shop.getWorld());
                if (world == null) return;
                Block chestBlock = world.getBlockAt(
                    shop.getChestX(), shop.getChestY(), shop.getChestZ());
                if (chestBlock.getState() instanceof Chest chest) {
                    player.openInventory(chest.getInventory());
                }
            }, 1L);

        } else if (slot == ShopEditGui.getCloseSlot()) {
            SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
        }
    }
}
