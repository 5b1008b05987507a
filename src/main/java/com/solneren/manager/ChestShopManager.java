/*
 * Runs player-owned chest shops: creating and removing them, writing their signs, and carrying out
 * buy and sell trades against the chest's contents. createShop saves the new record off the main
 * thread, then returns to the owner's thread to set the id, cache the shop, spawn its display and
 * write its sign. executeBuy and executeSell hold the same per-shop lock, re-read the shop from
 * the cache, check world, chunk, chest and item, and compute price and tax. They then fire a
 * cancellable event, move money through EconomyProvider with refunds when a deposit fails, move
 * items, and log the trade asynchronously. Every stock and item count matches stacks with
 * isSimilar against the shop's cached item.
 */
package com.solneren.manager;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.display.DisplayService;
import com.solneren.display.ShopDisplayKeys;
import com.solneren.economy.EconomyProvider;
import com.solneren.event.ChestShopTransactionEvent;
import com.solneren.model.ChestShop;
import com.solneren.model.ChestShopTransaction;
import com.solneren.model.TransactionType;
import com.solneren.util.GuiSecurity;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;
import com.solneren.util.TransactionLock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-trade state of its own; shop state lives in the cache, and trades are serialized by
 * TransactionLock rather than by this object.
 */
public class ChestShopManager {

    /**
     * Accepts one or more digits, optionally followed by a dot and at least one digit: "12" and
     * "12.5" pass, while ".5", "12.", "-3" and "1,5" fail.
     */
    private static final Pattern PRICE_PATTERN = Pattern.compile("^\\d+(\\.\\d+)?$");
    private final SolneRenPlugin plugin;
    /**
     * The cache is the record both trade methods re-read under the lock. removeShop drops shops
     * from it before their storage row is deleted.
     */
    private final ChestShopCache cache;
    /**
     * Spawns and despawns the floating item shown for each shop.
     */
    private final DisplayService displayManager;

    public ChestShopManager(SolneRenPlugin plugin, ChestShopCache cache, DisplayService displayManager) {
        this.plugin = plugin;
        this.cache = cache;
        this.displayManager = displayManager;
    }

    // ── Shop Lifecycle ──────────────────────────────────────────

    public void createShop(Player owner, Block signBlock, Block chestBlock,
                           ItemStack canonicalItem, BigDecimal buyPrice, BigDecimal sellPrice) {
        // Creative players are turned away before any record is built, so no storage row or cache
        // entry is ever made for them.
        if (owner.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(owner, "chestshop-creative-blocked");
            return;
        }
        // The serialized bytes are what storage keeps. The clone set as the cached item is the
        // in-memory copy that every later isSimilar comparison uses.
        byte[] itemData = canonicalItem.serializeAsBytes();

        ChestShop shop = new ChestShop();
        shop.setOwnerUuid(owner.getUniqueId());
        shop.setOwnerName(owner.getName());
        shop.setWorld(signBlock.getWorld().getName());
        shop.setSignX(signBlock.getX());
        shop.setSignY(signBlock.getY());
        shop.setSignZ(signBlock.getZ());
        shop.setChestX(chestBlock.getX());
        shop.setChestY(chestBlock.getY());
        shop.setChestZ(chestBlock.getZ());
        shop.setItemData(itemData);
        shop.setBuyPrice(buyPrice);
        shop.setSellPrice(sellPrice);
        shop.setEnabled(true);
        shop.setStockAlertThreshold(0);
        shop.setCreatedAt(System.currentTimeMillis());
        shop.setCachedItem(canonicalItem.clone());

        // The id exists only after saveChestShop returns, so caching, the display and the sign
        // update wait for it. They are scheduled back onto the owner's thread. Until then, trades
        // looking the shop up by id find nothing.
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                int id = plugin.getStorage().saveChestShop(shop);
                SchedulerUtil.runOnEntity(plugin, owner, () -> {
                    // If the owner went offline during the save, none of the steps below run: no
                    // id is set, and the shop is not cached, displayed or signed.
                    if (!owner.isOnline()) return;
                    shop.setId(id);
                    cache.add(shop);
                    // Show floating display item
                    displayManager.spawnDisplay(shop);
                    // updateShopSign reads the cached item and prices set above, so it must come
                    // after the shop is fully filled in.
                    updateShopSign(shop);
                    // A null sell price marks a buy-only shop, shown here as "N/A".
                    Messages.sendMessage(owner, "chestshop-created",
                            "{item}", PriceHistoryUtil.getDisplayName(canonicalItem),
                            "{buy_price}", MoneyUtil.format(buyPrice),
                            "{sell_price}", sellPrice != null ? MoneyUtil.format(sellPrice) : "N/A");
                });
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save chest shop to DB", e);
                // The failure message is also sent on the owner's thread, and only if the owner is
                // still online.
                SchedulerUtil.runOnEntity(plugin, owner, () -> {
                    if (owner.isOnline()) Messages.sendMessage(owner, "chestshop-create-failed");
                });
            }
        });
    }

    /**
     * Works in a fixed order: despawn the display, sweep the chunk for stray displays, drop the
     * shop from the cache, delete the row asynchronously, hand out the chest contents, then clear
     * both blocks. remover may be null, in which case no message is sent.
     */
    public void removeShop(ChestShop shop, Player remover) {
        // Always cleanup display
        displayManager.despawnDisplay(shop);
        // Also scan and remove any orphan display entities in the chest's chunk
        World cleanupWorld = Bukkit.getWorld(shop.getWorld());
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
        // negative infinity: x 37 gives chunk 2, and x -1 gives chunk -1. Only an already loaded
        // chunk is scanned.
        if (cleanupWorld != null && cleanupWorld.isChunkLoaded(shop.getChestX() >> 4, shop.getChestZ() >> 4)) {
            for (Entity e : cleanupWorld.getChunkAt(shop.getChestX() >> 4, shop.getChestZ() >> 4).getEntities()) {
                if (e instanceof ItemDisplay d) {
                    // Displays carry their shop id in persistent data. Untagged displays and
                    // displays of other shops are left in place.
                    Integer id = d.getPersistentDataContainer().get(ShopDisplayKeys.getShopIdKey(), PersistentDataType.INTEGER);
                    if (id != null && id == shop.getId()) d.remove();
                }
            }
        }
        // Removing from the cache before the async delete means any trade that re-reads the cache
        // sees "not found" at once.
        cache.remove(shop.getId());

        final int shopId = shop.getId();
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                plugin.getStorage().deleteChestShop(shopId);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete chest shop " + shopId + " from DB", e);
            }
        });

        // Break the physical sign and chest for cleanup
        World world = Bukkit.getWorld(shop.getWorld());
        if (world != null) {
            Block signBlock = world.getBlockAt(shop.getSignX(), shop.getSignY(), shop.getSignZ());
            Block chestBlock = world.getBlockAt(shop.getChestX(), shop.getChestY(), shop.getChestZ());

            // Return items to owner (or drop)
            if (chestBlock.getState() instanceof Chest chestState) {
                Inventory chestInv = chestState.getInventory();
                // getPlayer yields null for an offline owner. Their items are then dropped above
                // the chest instead of going to their inventory.
                Player owner = Bukkit.getPlayer(shop.getOwnerUuid());
                for (ItemStack stack : chestInv.getContents()) {
                    if (stack != null && stack.getType() != Material.AIR) {
                        if (owner != null && owner.isOnline()) {
                            // addItem returns whatever did not fit, keyed by argument index. Those
                            // leftovers are dropped at the owner's position.
                            HashMap<Integer, ItemStack> overflow = owner.getInventory().addItem(stack.clone());
                            for (ItemStack leftover : overflow.values()) {
                                GuiSecurity.dropSafely(owner.getLocation(), leftover);
                            }
                        } else {
                            // The offset of 0.5, 1, 0.5 puts the drop over the centre of the
                            // chest's top face.
                            Location dropLoc = chestBlock.getLocation().add(0.5, 1, 0.5);
                            GuiSecurity.dropSafely(dropLoc, stack);
                        }
                    }
                }
                // The chest is emptied after everything was handed out, so its contents are not
                // left in it when the block is replaced.
                chestInv.clear();
            }

            signBlock.setType(Material.AIR);
            chestBlock.setType(Material.AIR);
        }

        if (remover != null && remover.isOnline()) {
            Messages.sendMessage(remover, "chestshop-removed");
        }
    }

    /**
     * Rewrites all four front lines from the shop's current data. It returns without change if the
     * world is not loaded or the block is no longer a sign.
     */
    public void updateShopSign(ChestShop shop) {
        World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return;
        Block signBlock = world.getBlockAt(shop.getSignX(), shop.getSignY(), shop.getSignZ());
        if (!(signBlock.getState() instanceof Sign sign)) return;

        ItemStack canonical = shop.getCachedItem();
        String itemName = canonical != null ? PriceHistoryUtil.getDisplayName(canonical) : "Unknown";
        // Trim item name to fit sign line
        if (itemName.length() > 15) {
            itemName = itemName.substring(0, 14) + "…";
        }

        SignSide side = sign.getSide(Side.FRONT);
        side.line(0, Messages.comp("chestshop-sign-header"));
        side.line(1, Component.text(itemName).color(NamedTextColor.WHITE));
        // Sign lines are Components — must pass a Component, not a plain String
        side.line(2, Messages.comp("chestshop-sign-buy",
                "{price}", MoneyUtil.format(shop.getBuyPrice())));
        // hasSellPrice picks between the sell-price line and the buy-only text.
        side.line(3, shop.hasSellPrice()
                ? Messages.comp("chestshop-sign-sell",
                        "{price}", MoneyUtil.format(shop.getSellPrice()))
                : Messages.comp("chestshop-sign-buy-only"));
        // The line edits are made on a block-state snapshot; update() writes them back to the
        // world.
        sign.update();
    }

    /**
     * Splits the enum name on underscores and capitalizes each word: DIAMOND_SWORD gives "Diamond
     * Sword".
     */
    private static String formatMaterialName(Material material) {
        String[] words = material.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(Character.toUpperCase(words[i].charAt(0)));
            sb.append(words[i].substring(1));
        }
        return sb.toString();
    }

    // ── Transactions ────────────────────────────────────────────

    /**
     * Player buys from this chest shop.
     * Shop sells items → player pays money.
     */
    public void executeBuy(Player buyer, ChestShop shop, int quantity) {
        if (buyer.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(buyer, "chestshop-creative-blocked");
            return;
        }
        // Owners cannot trade with their own shop.
        if (shop.getOwnerUuid().equals(buyer.getUniqueId())) {
            Messages.sendMessage(buyer, "chestshop-self-trade");
            return;
        }

        // The lock is keyed by shop id and shared with executeSell, so at most one trade per shop
        // runs under it at a time. If it cannot be taken within the timeout, the buyer is told the
        // shop is busy instead of waiting. The finally block below releases it on every return
        // path.
        ReentrantLock lock = TransactionLock.getPlayerShopLock(shop.getId());
        if (!TransactionLock.tryLockWithTimeout(lock)) {
            Messages.sendMessage(buyer, "chestshop-busy");
            return;
        }
        try {
            // ── Re-read shop from cache to prevent TOCTOU (stale checks between GUI open and click) ──
            ChestShop freshShop = cache.getById(shop.getId());
            if (freshShop == null) {
                Messages.sendMessage(buyer, "chestshop-not-found");
                return;
            }
            if (!freshShop.isEnabled()) {
                Messages.sendMessage(buyer, "chestshop-disabled");
                return;
            }
            if (!freshShop.hasBuyPrice()) {
                Messages.sendMessage(buyer, "chestshop-no-buy-price");
                return;
            }

            // ── Validate chest exists and chunk is loaded ──
            World world = Bukkit.getWorld(freshShop.getWorld());
            if (world == null) {
                Messages.sendMessage(buyer, "chestshop-world-not-loaded");
                return;
            }
            Block chestBlock = world.getBlockAt(freshShop.getChestX(), freshShop.getChestY(), freshShop.getChestZ());
            // Check chunk is loaded before accessing block state
            if (!world.isChunkLoaded(freshShop.getChestX() >> 4, freshShop.getChestZ() >> 4)) {
                Messages.sendMessage(buyer, "chestshop-chunk-not-loaded");
                return;
            }
            if (!(chestBlock.getState() instanceof Chest chestState)) {
                Messages.sendMessage(buyer, "chestshop-chest-missing");
                // Disabling changes only the cached object; nothing here writes it to storage.
                freshShop.setEnabled(false); // Auto-disable
                return;
            }
            Inventory chestInventory = chestState.getInventory();
            // Double-chest support: ensure both halves are loaded
            if (chestState.getInventory().getHolder() instanceof DoubleChest doubleChest) {
                var leftChest = (Chest) doubleChest.getLeftSide();
                var rightChest = (Chest) doubleChest.getRightSide();
                if (leftChest != null && !leftChest.getChunk().isLoaded()) {
                    Messages.sendMessage(buyer, "chestshop-chunk-not-loaded");
                    return;
                }
                if (rightChest != null && !rightChest.getChunk().isLoaded()) {
                    Messages.sendMessage(buyer, "chestshop-chunk-not-loaded");
                    return;
                }
            }

            // ── Validate cached item exists ──
            ItemStack canonical = freshShop.getCachedItem();
            if (canonical == null) {
                Messages.sendMessage(buyer, "chestshop-item-corrupted");
                freshShop.setEnabled(false);
                return;
            }

            // ── Validate chest contents match the shop item (anti-tamper) ──
            if (!validateChestContents(freshShop, chestState)) {
                Messages.sendMessage(buyer, "chestshop-item-mismatch");
                return;
            }

            // ── Check stock ──
            int stock = countStock(freshShop, chestState);
            if (stock < quantity) {
                Messages.sendMessage(buyer, "chestshop-insufficient-stock",
                        "{stock}", String.valueOf(stock));
                return;
            }

            // ── Calculate price ──
            BigDecimal unitPrice = freshShop.getBuyPrice();
            // The total is the unit price times quantity, rounded by MoneyUtil: 2.50 x 3 gives
            // 7.50. The tax rate is the configured percent over 100, so 5 gives 0.05. It is 0 when
            // the sales-tax module is off.
            BigDecimal totalPrice = MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(quantity)));
            double taxRate = plugin.getShopConfig().isModuleEnabled("sales-tax") ? plugin.getShopConfig().getChestShopTaxPercent() / 100.0 : 0;
            BigDecimal tax = MoneyUtil.tax(totalPrice, BigDecimal.valueOf(taxRate));

            // ── Fire Bukkit event (allows other plugins to cancel) ──
            var event = new ChestShopTransactionEvent(buyer, freshShop, TransactionType.BUY, quantity, totalPrice);
            // callEvent returns false if a listener cancelled the event. A listener may also
            // change the price, and that price is what gets withdrawn, logged and shown.
            if (!event.callEvent()) {
                Messages.sendMessage(buyer, "chestshop-transaction-cancelled");
                return;
            }
            totalPrice = event.getPrice(); // allow plugins to modify price

            // ── Withdraw from buyer ──
            EconomyProvider economy = plugin.getEconomyProvider();
            // The same double is used for the refund below, so a refunded buyer gets back exactly
            // what was withdrawn.
            double totalDouble = MoneyUtil.toDouble(totalPrice);
            if (!economy.withdraw(buyer, totalDouble)) {
                Messages.sendMessage(buyer, "chestshop-insufficient-funds",
                        "{amount}", MoneyUtil.format(totalPrice));
                return;
            }

            // ── Deposit to shop owner minus sales tax ──
            BigDecimal sellerReceives = MoneyUtil.sellerReceives(totalPrice, tax);
            OfflinePlayer ownerOffline = Bukkit.getOfflinePlayer(freshShop.getOwnerUuid());
            // The buyer is charged before the owner is paid. If paying the owner fails, the buyer
            // gets a full refund and no items have moved yet.
            if (!economy.deposit(ownerOffline, MoneyUtil.toDouble(sellerReceives))) {
                // ── Rollback: owner deposit failed, refund the buyer ──
                plugin.getLogger().warning("Failed to deposit to shop owner " + freshShop.getOwnerName()
                        + " for shop " + freshShop.getId() + ". Refunding buyer.");
                if (!economy.deposit(buyer, totalDouble)) {
                    // Last resort: money is lost — log critical error for manual intervention
                    plugin.getLogger().severe("[CRITICAL] Failed to refund buyer " + buyer.getName()
                            + " after failed owner deposit. Amount lost: " + MoneyUtil.format(totalDouble));
                }
                Messages.sendMessage(buyer, "chestshop-deposit-failed");
                return;
            }

            // ── Log transaction ──
            final ChestShopTransaction txRecord = new ChestShopTransaction();
            txRecord.setShopId(freshShop.getId());
            txRecord.setCustomerUuid(buyer.getUniqueId());
            txRecord.setCustomerName(buyer.getName());
            txRecord.setQuantity(quantity);
            txRecord.setUnitPrice(unitPrice);
            txRecord.setTotalPrice(totalPrice);
            txRecord.setTax(tax);
            txRecord.setType(TransactionType.BUY);
            txRecord.setTimestamp(System.currentTimeMillis());

            // Storage writes and price history run off the main thread. A failure there is only
            // logged; the completed trade is not undone.
            SchedulerUtil.runAsync(plugin, () -> {
                try {
                    plugin.getStorage().saveChestShopTransaction(txRecord);
                    // Record price history for trend tracking
                    if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                        String itemKey = PriceHistoryUtil.keyFromItem(canonical);
                        plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(unitPrice));
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to log chest shop transaction", e);
                }
            });

            // ── Deliver items to buyer ──
            int remaining = quantity;
            // Takes the quantity from the chest, lowest slot first. With 64 in one slot, 10 in a
            // later one and a quantity of 70, the first slot is cleared and the second drops to 4.
            for (int i = 0; i < chestInventory.getSize() && remaining > 0; i++) {
                ItemStack stack = chestInventory.getItem(i);
                if (stack != null && stack.isSimilar(canonical)) {
                    int take = Math.min(remaining, stack.getAmount());
                    if (take >= stack.getAmount()) {
                        chestInventory.setItem(i, null);
                    } else {
                        stack.setAmount(stack.getAmount() - take);
                    }
                    remaining -= take;
                }
            }

            // The buyer gets a fresh clone of the cached item, not the chest's own stacks.
            // Anything that does not fit in their inventory is dropped at their feet.
            ItemStack toGive = canonical.clone();
            toGive.setAmount(quantity);
            HashMap<Integer, ItemStack> overflow = buyer.getInventory().addItem(toGive);
            if (!overflow.isEmpty()) {
                Location dropLoc = buyer.getLocation();
                for (ItemStack leftover : overflow.values()) {
                    GuiSecurity.dropSafely(dropLoc, leftover);
                }
            }

            Messages.sendMessage(buyer, "chestshop-bought",
                    "{qty}", String.valueOf(quantity),
                    "{item}", PriceHistoryUtil.getDisplayName(canonical),
                    "{total}", MoneyUtil.format(totalPrice));

            // ── Pro feature: shop owner notification ──
            plugin.getProFeatures().notifyOwnerOfShopBuy(freshShop, buyer, quantity, sellerReceives, canonical);

            // ── Pro feature: low stock warning ──
            int remainingStock = countStock(freshShop, chestState);
            plugin.getProFeatures().notifyOwnerOfLowStock(freshShop, remainingStock);
        } finally {
            // cleanupPlayerShop runs after unlock so that the per-shop lock entry can be released.
            lock.unlock();
            TransactionLock.cleanupPlayerShop(shop.getId());
        }
    }

    /**
     * Player sells to this chest shop.
     * Shop buys items from player → pays money from shop owner's balance.
     */
    public void executeSell(Player seller, ChestShop shop, int quantity) {
        if (seller.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(seller, "chestshop-creative-blocked");
            return;
        }
        if (shop.getOwnerUuid().equals(seller.getUniqueId())) {
            Messages.sendMessage(seller, "chestshop-self-trade");
            return;
        }

        ReentrantLock lock = TransactionLock.getPlayerShopLock(shop.getId());
        if (!TransactionLock.tryLockWithTimeout(lock)) {
            Messages.sendMessage(seller, "chestshop-busy");
            return;
        }
        try {
            // ── Re-read shop from cache to prevent TOCTOU ──
            ChestShop freshShop = cache.getById(shop.getId());
            if (freshShop == null) {
                Messages.sendMessage(seller, "chestshop-not-found");
                return;
            }
            if (!freshShop.isEnabled()) {
                Messages.sendMessage(seller, "chestshop-disabled");
                return;
            }
            // Without a sell price the shop does not buy from players.
            if (!freshShop.hasSellPrice()) {
                Messages.sendMessage(seller, "chestshop-no-sell-price");
                return;
            }

            // ── Validate cached item ──
            ItemStack canonical = freshShop.getCachedItem();
            if (canonical == null) {
                Messages.sendMessage(seller, "chestshop-item-corrupted");
                freshShop.setEnabled(false);
                return;
            }

            // ── Check seller inventory ──
            int sellerHas = countPlayerItems(seller, canonical);
            if (sellerHas < quantity) {
                Messages.sendMessage(seller, "chestshop-insufficient-items",
                        "{qty}", String.valueOf(quantity));
                return;
            }

            // ── Validate chest exists and chunk is loaded ──
            World world = Bukkit.getWorld(freshShop.getWorld());
            if (world == null) {
                Messages.sendMessage(seller, "chestshop-world-not-loaded");
                return;
            }
            Block chestBlock = world.getBlockAt(freshShop.getChestX(), freshShop.getChestY(), freshShop.getChestZ());
            if (!world.isChunkLoaded(freshShop.getChestX() >> 4, freshShop.getChestZ() >> 4)) {
                Messages.sendMessage(seller, "chestshop-chunk-not-loaded");
                return;
            }
            if (!(chestBlock.getState() instanceof Chest chestState)) {
                Messages.sendMessage(seller, "chestshop-chest-missing");
                freshShop.setEnabled(false);
                return;
            }
            Inventory chestInventory = chestState.getInventory();
            // Double-chest support: ensure both halves are loaded
            if (chestState.getInventory().getHolder() instanceof DoubleChest doubleChest) {
                var leftChest = (Chest) doubleChest.getLeftSide();
                var rightChest = (Chest) doubleChest.getRightSide();
                if (leftChest != null && !leftChest.getChunk().isLoaded()) {
                    Messages.sendMessage(seller, "chestshop-chunk-not-loaded");
                    return;
                }
                if (rightChest != null && !rightChest.getChunk().isLoaded()) {
                    Messages.sendMessage(seller, "chestshop-chunk-not-loaded");
                    return;
                }
            }

            // ── Calculate price ──
            BigDecimal unitPrice = freshShop.getSellPrice();
            BigDecimal totalPrice = MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(quantity)));
            double taxRate = plugin.getShopConfig().isModuleEnabled("sales-tax") ? plugin.getShopConfig().getChestShopTaxPercent() / 100.0 : 0;
            BigDecimal tax = MoneyUtil.tax(totalPrice, BigDecimal.valueOf(taxRate));

            // ── Fire Bukkit event ──
            var event = new ChestShopTransactionEvent(seller, freshShop, TransactionType.SELL, quantity, totalPrice);
            if (!event.callEvent()) {
                Messages.sendMessage(seller, "chestshop-transaction-cancelled");
                return;
            }
            totalPrice = event.getPrice();

            // ── Withdraw from shop owner's balance ──
            EconomyProvider economy = plugin.getEconomyProvider();
            OfflinePlayer ownerOffline = Bukkit.getOfflinePlayer(freshShop.getOwnerUuid());
            double totalDouble = MoneyUtil.toDouble(totalPrice);
            // The owner pays first; if the owner's balance falls short, nothing else has changed
            // yet.
            if (!economy.withdraw(ownerOffline, totalDouble)) {
                Messages.sendMessage(seller, "chestshop-owner-insufficient-funds");
                return;
            }

            // ── Deduct items from seller and verify the removed amount ──
            int countBefore = countPlayerItems(seller, canonical);
            ItemStack toRemove = canonical.clone();
            toRemove.setAmount(quantity);
            seller.getInventory().removeItemAnySlot(toRemove);
            int countAfter = countPlayerItems(seller, canonical);
            int actualRemoved = countBefore - countAfter;
            if (actualRemoved != quantity) {
                plugin.getLogger().warning("[DUPE DETECTION] Player " + seller.getName()
                        + " sell delta mismatch: expected=" + quantity + " actual=" + actualRemoved
                        + " for shop " + freshShop.getId());
                // Rollback owner withdraw
                economy.deposit(ownerOffline, totalDouble);
                // Return any removed items to player
                if (actualRemoved > 0) {
                    ItemStack returnItem = canonical.clone();
                    returnItem.setAmount(actualRemoved);
                    HashMap<Integer, ItemStack> overflow = seller.getInventory().addItem(returnItem);
                    for (ItemStack leftover : overflow.values()) {
                        GuiSecurity.dropSafely(seller.getLocation(), leftover);
                    }
                }
                Messages.sendMessage(seller, "chestshop-transaction-failed");
                return;
            }

            // ── Add to chest ──
            ItemStack toAdd = canonical.clone();
            toAdd.setAmount(quantity);
            // The items count as sold even when the chest is full; overflow is dropped above the
            // chest.
            HashMap<Integer, ItemStack> chestOverflow = chestInventory.addItem(toAdd);
            if (!chestOverflow.isEmpty()) {
                // Chest full — drop the overflow above the chest
                Location dropLoc = chestBlock.getLocation().add(0.5, 1, 0.5);
                for (ItemStack leftover : chestOverflow.values()) {
                    GuiSecurity.dropSafely(dropLoc, leftover);
                }
            }

            // ── Deposit to seller minus sales tax ──
            BigDecimal sellerReceives = MoneyUtil.sellerReceives(totalPrice, tax);
            // The seller is paid last, after the items reach the chest. On failure, the owner is
            // refunded, and what reached the chest is taken back out and returned to the seller;
            // overflow dropped above the chest stays there.
            if (!economy.deposit(seller, MoneyUtil.toDouble(sellerReceives))) {
                // ── Rollback: seller deposit failed, reverse everything ──
                // 1. Return owner's money
                plugin.getLogger().warning("Failed to deposit to seller " + seller.getName()
                        + " for shop " + freshShop.getId() + ". Rolling back.");
                if (!economy.deposit(ownerOffline, totalDouble)) {
                    plugin.getLogger().severe("[CRITICAL] Failed to refund owner " + freshShop.getOwnerName()
                            + " after failed seller deposit. Amount lost: " + MoneyUtil.format(totalDouble));
                }
                // 2. Return items to seller
                int inChest = quantity - chestOverflow.values().stream().mapToInt(ItemStack::getAmount).sum();
                if (inChest > 0) {
                    ItemStack returnItem = canonical.clone();
                    returnItem.setAmount(inChest);
                    HashMap<Integer, ItemStack> overflow = seller.getInventory().addItem(returnItem);
                    for (ItemStack leftover : overflow.values()) {
                        GuiSecurity.dropSafely(seller.getLocation(), leftover);
                    }
                }
                // 3. Remove items from chest
                removeItemsFromInventory(chestInventory, canonical, inChest);
                Messages.sendMessage(seller, "chestshop-deposit-failed");
                return;
            }

            // ── Log transaction ──
            final ChestShopTransaction txRecord = new ChestShopTransaction();
            txRecord.setShopId(freshShop.getId());
            txRecord.setCustomerUuid(seller.getUniqueId());
            txRecord.setCustomerName(seller.getName());
            txRecord.setQuantity(quantity);
            txRecord.setUnitPrice(unitPrice);
            txRecord.setTotalPrice(totalPrice);
            txRecord.setTax(tax);
            txRecord.setType(TransactionType.SELL);
            txRecord.setTimestamp(System.currentTimeMillis());

            SchedulerUtil.runAsync(plugin, () -> {
                try {
                    plugin.getStorage().saveChestShopTransaction(txRecord);
                    // Record price history for trend tracking
                    if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                        String itemKey = PriceHistoryUtil.keyFromItem(canonical);
                        plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(unitPrice));
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to log chest shop sell transaction", e);
                }
            });

            // The seller's message shows the net amount after tax, while the owner notification
            // below gets the gross total.
            Messages.sendMessage(seller, "chestshop-sold",
                    "{qty}", String.valueOf(quantity),
                    "{item}", PriceHistoryUtil.getDisplayName(canonical),
                    "{total}", MoneyUtil.format(sellerReceives));

            // ── Pro feature: shop owner notification for sell ──
            plugin.getProFeatures().notifyOwnerOfShopSell(freshShop, seller, quantity, totalPrice, canonical);
        } finally {
            lock.unlock();
            TransactionLock.cleanupPlayerShop(shop.getId());
        }
    }

    // ── Price Parsing ───────────────────────────────────────────

    public static BigDecimal parsePrice(String raw) {
        // An empty or null input gives null. A trimmed blank string fails the pattern and also
        // gives null.
        if (raw == null || raw.isEmpty()) return null;
        raw = raw.trim();
        // Reject scientific notation
        if (raw.contains("E") || raw.contains("e")) return null;
        // Reject NaN, Infinity, negative
        if (raw.equalsIgnoreCase("NaN") || raw.contains("Infinity") || raw.startsWith("-")) return null;
        // Only digits with optional decimal point
        if (!PRICE_PATTERN.matcher(raw).matches()) return null;
        try {
            // Rounded to two places, half up: "1.005" gives 1.01. "0.004" rounds to 0.00 and is
            // then rejected, because only values above zero are returned.
            BigDecimal value = new BigDecimal(raw).setScale(2, RoundingMode.HALF_UP);
            if (value.compareTo(BigDecimal.ZERO) <= 0) return null;
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Stock Checking ──────────────────────────────────────────

    public int countStock(ChestShop shop, Chest chestState) {
        ItemStack canonical = shop.getCachedItem();
        if (canonical == null) return 0;
        Inventory inv = chestState.getInventory();
        int count = 0;
        for (ItemStack stack : inv.getContents()) {
            if (stack != null && stack.isSimilar(canonical)) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /**
     * Check that the chest is either empty or contains at least one stack of the shop item.
     */
    public boolean validateChestContents(ChestShop shop, Chest chestState) {
        ItemStack canonical = shop.getCachedItem();
        if (canonical == null) return false;
        Inventory inv = chestState.getInventory();
        boolean hasAnyItems = false;
        boolean hasMatchingItems = false;
        for (ItemStack stack : inv.getContents()) {
            if (stack != null && stack.getType() != Material.AIR) {
                hasAnyItems = true;
                if (stack.isSimilar(canonical)) {
                    hasMatchingItems = true;
                }
            }
        }
        if (!hasAnyItems) return true; // Empty chest = valid
        return hasMatchingItems; // Must contain the shop item
    }

    // ── Helpers ──────────────────────────────────────────────────

    private int countPlayerItems(Player player, ItemStack canonical) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.isSimilar(canonical)) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /**
     * Takes from the lowest matching slots first and stops when the amount is met or the slots run
     * out. A quantity of zero or less changes nothing.
     */
    private void removeItemsFromInventory(Inventory inventory, ItemStack canonical, int quantity) {
        int remaining = quantity;
        for (int i = 0; i < inventory.getSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack != null && stack.isSimilar(canonical)) {
                int take = Math.min(remaining, stack.getAmount());
                if (take >= stack.getAmount()) {
                    inventory.setItem(i, null);
                } else {
                    stack.setAmount(stack.getAmount() - take);
                }
                remaining -= take;
            }
        }
    }

}
