/*
 * Routes player clicks and drags in the shop's chest menus to one handler per menu, chosen by the
 * type of the top inventory's holder. Each handler reads the raw slot and click type. It then
 * reopens or refreshes a menu, asks for sign input, or runs a purchase, sale or admin edit through
 * the plugin's managers. Buys take a per-item lock, deduct stock, then schedule the withdrawal and
 * delivery on the player. Sells remove items, deposit money and log asynchronously. Holders carry
 * per-menu state such as page, quantity, cached items and swap selection, and the only state kept
 * here is the pending category-delete map.
 */
package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.event.ShopBuyEvent;
import com.solneren.gui.admin.AdminCategoryEditorGui;
import com.solneren.gui.admin.AdminCategoryEditorHolder;
import com.solneren.gui.admin.AdminItemEditorGui;
import com.solneren.gui.admin.AdminItemEditorHolder;
import com.solneren.gui.admin.AdminShopEditorGui;
import com.solneren.gui.admin.AdminShopEditorHolder;
import com.solneren.gui.admin.CategoryConfigGui;
import com.solneren.gui.admin.CategoryConfigHolder;
import com.solneren.gui.admin.CategoryIconPickerGui;
import com.solneren.gui.admin.CategoryIconPickerHolder;
import com.solneren.gui.admin.ItemPickerGui;
import com.solneren.gui.admin.ItemPickerHolder;
import com.solneren.gui.admin.ItemPickerSubCategory;
import com.solneren.gui.shop.BuyConfirmationGui;
import com.solneren.gui.shop.BuyConfirmationHolder;
import com.solneren.gui.shop.CategoryBrowseGui;
import com.solneren.gui.shop.CategoryBrowseHolder;
import com.solneren.gui.shop.MainShopGui;
import com.solneren.gui.shop.MainShopHolder;
import com.solneren.gui.shop.PriceHistoryGui;
import com.solneren.gui.shop.PriceHistoryGuiHolder;
import com.solneren.gui.shop.SellConfirmationGui;
import com.solneren.gui.shop.SellConfirmationHolder;
import com.solneren.gui.shop.SellToShopGui;
import com.solneren.gui.shop.SellToShopHolder;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.ShopTransaction;
import com.solneren.model.StockMode;
import com.solneren.model.TransactionType;
import com.solneren.util.GuiSecurity;
import com.solneren.util.ItemSerializer;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;
import com.solneren.util.SignInputUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public class GuiListener implements Listener {

    /**
     * Entry point to config, managers, pricing, storage, economy and the Pro module; every handler
     * reaches shared services only through it.
     */
    private final SolneRenPlugin plugin;
    /** Two-step admin delete confirmation: playerUuid -> [categoryId, expiryMs]. */
    private final Map<UUID, long[]> pendingCategoryDeletes = new ConcurrentHashMap<>();
    /**
     * Ten seconds: a second shift-click on the same category must land within this time after the
     * first, or it is treated as a fresh request.
     */
    private static final long DELETE_CONFIRM_WINDOW_MS = 10_000L;

    public GuiListener(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority runs after LOWEST, LOW and NORMAL listeners, so the cancellation set here
     * overrides any un-cancel those earlier listeners made.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled; the pattern binding hands the typed player to every handler
        // below.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Menus are recognised by the holder of the top inventory, so a view whose top inventory
        // has any other holder falls through untouched.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        boolean isPluginGui = holder instanceof MainShopHolder
                || holder instanceof CategoryBrowseHolder
                || holder instanceof BuyConfirmationHolder
                || holder instanceof SellToShopHolder
                || holder instanceof AdminShopEditorHolder
                || holder instanceof AdminCategoryEditorHolder
                || holder instanceof AdminItemEditorHolder
                || holder instanceof ItemPickerHolder
                || holder instanceof CategoryIconPickerHolder
                || holder instanceof CategoryConfigHolder
                || holder instanceof PriceHistoryGuiHolder
                || holder instanceof SellConfirmationHolder;
        // Holders defined by the Pro module are recognised only through isProGui, and they end in
        // the else branch of the dispatch below.
        if (!isPluginGui && plugin.getProFeatures().isProGui(holder)) {
            isPluginGui = true;
        }
        if (!isPluginGui) return;

        // Bottom inventory clicks are left untouched in ItemPickerGui (for browsing).
        boolean isBottomClick = event.getRawSlot() >= event.getView().getTopInventory().getSize();
        // Raw slots number the top inventory first: with a 54-slot menu, raw slot 54 is the first
        // player slot. In the item picker such clicks return before cancellation, so the player's
        // own items stay movable there.
        if (isBottomClick && holder instanceof ItemPickerHolder) return;

        // Cancel all other plugin GUI clicks first — prevents item movement
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);

        // Per-player GUI click rate limiting
        if (GuiSecurity.isRateLimited(player.getUniqueId())) return;

        // Bottom inventory clicks need no further handling
        if (isBottomClick) return;

        // Creative players may not use the GUIs when blocked in the config
        if (plugin.getShopConfig().isBlockCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // Dispatch to the appropriate handler
        if (holder instanceof MainShopHolder mainShop) {
            // Any holder that passed the isPluginGui test but matches none of these types is a Pro
            // holder, which is why the final else forwards to the Pro module.
            handleMainShopClick(player, mainShop, event);
        } else if (holder instanceof CategoryBrowseHolder categoryBrowse) {
            handleCategoryBrowseClick(player, categoryBrowse, event);
        } else if (holder instanceof BuyConfirmationHolder buyConfirm) {
            handleBuyConfirmationClick(player, buyConfirm, event);
        } else if (holder instanceof SellToShopHolder sellToShop) {
            handleSellToShopClick(player, sellToShop, event);
        } else if (holder instanceof AdminShopEditorHolder adminShopEditor) {
            handleAdminShopEditorClick(player, adminShopEditor, event);
        } else if (holder instanceof AdminCategoryEditorHolder adminCategoryEditor) {
            handleAdminCategoryEditorClick(player, adminCategoryEditor, event);
        } else if (holder instanceof AdminItemEditorHolder adminItemEditor) {
            handleAdminItemEditorClick(player, adminItemEditor, event);
        } else if (holder instanceof ItemPickerHolder itemPicker) {
            handleItemPickerClick(player, itemPicker, event);
        } else if (holder instanceof CategoryIconPickerHolder categoryIconPicker) {
            handleCategoryIconPickerClick(player, categoryIconPicker, event);
        } else if (holder instanceof CategoryConfigHolder categoryConfig) {
            handleCategoryConfigClick(player, categoryConfig, event);
        } else if (holder instanceof SellConfirmationHolder sellConfirm) {
            handleSellConfirmationClick(player, sellConfirm, event);
        } else if (holder instanceof PriceHistoryGuiHolder priceHistory) {
            handlePriceHistoryClick(player, priceHistory, event);
        } else {
            // Pro-only GUIs — delegate to the Pro module
            plugin.getProFeatures().handleGuiClick(player, holder, event, plugin);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Uses the same holder test as the click handler, with the Pro check folded into the
        // expression.
        if (!(event.getWhoClicked() instanceof Player)) return;
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        boolean isPluginGui = holder instanceof MainShopHolder
                || holder instanceof CategoryBrowseHolder
                || holder instanceof BuyConfirmationHolder
                || holder instanceof SellToShopHolder
                || holder instanceof AdminShopEditorHolder
                || holder instanceof AdminCategoryEditorHolder
                || holder instanceof AdminItemEditorHolder
                || holder instanceof ItemPickerHolder
                || holder instanceof CategoryIconPickerHolder
                || holder instanceof CategoryConfigHolder
                || holder instanceof PriceHistoryGuiHolder
                || holder instanceof SellConfirmationHolder
                || plugin.getProFeatures().isProGui(holder);
        if (!isPluginGui) return;

        // A drag is cancelled as a whole as soon as one of its raw slots lies in the top
        // inventory. A drag spread only across the player's own slots is allowed, also in the item
        // picker.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < event.getView().getTopInventory().getSize()) {
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
                return;
            }
        }
    }

    // ========== Main Shop GUI ==========

    private void handleMainShopClick(Player player, MainShopHolder holder, InventoryClickEvent event) {
        // Slots 47 and 49 both open the sell menu and do nothing when the sell-to-shop module is
        // off. Slot 51 opens page 0 of the transaction history only with Pro; otherwise it falls
        // through to category matching.
        int slot = event.getRawSlot();
        // Bottom row navigation (fixed positions)
        if (slot == 47 || slot == 49) { // sell-to-shop
            if (plugin.getShopConfig().isModuleEnabled("sell-to-shop")) {
                SellToShopGui.open(player, plugin);
            }
            return;
        }
        if (slot == 51 && plugin.getProFeatures().isPro()) { // transactions (Pro only)
            plugin.getProFeatures().openTransactionHistory(player, 0);
            return;
        }

        // Category navigation via slot mapping
        for (ShopCategory cat : holder.getCachedCategories()) {
            // A category matches when the click lands on its configured slot or, for categories
            // without one, on the slot the holder assigned when the menu was built. The first
            // match wins and opens its page 0.
            int catSlot = cat.getSlot();
            // Determine display position: explicit slot or auto-assigned
            if (catSlot == slot || findAutoSlot(holder, cat) == slot) {
                CategoryBrowseGui.open(player, plugin, cat.getId(), 0);
                return;
            }
        }
    }

    /**
     * Returns the explicit slot when it is zero or more. A negative slot means the category is
     * auto-placed, so the holder's mapping is asked: slot -1 with a mapping of 12 gives 12.
     */
    private int findAutoSlot(MainShopHolder holder, ShopCategory cat) {
        if (cat.getSlot() >= 0) return cat.getSlot();
        // Fall back to the pre-computed auto-slot mapping
        return holder.getMappedSlot(cat.getId());
    }

    // ========== Category Browse GUI ==========

    private void handleCategoryBrowseClick(Player player, CategoryBrowseHolder holder, InventoryClickEvent event) {
        // Slots 45, 49 and 53 form the navigation row; paging passes the holder's page minus or
        // plus one.
        int slot = event.getRawSlot();

        if (slot == 49) { // back
            MainShopGui.open(player, plugin);
            return;
        }

        if (slot == 45) { // prev page
            CategoryBrowseGui.open(player, plugin, holder.getCategoryId(), holder.getPage() - 1);
            return;
        }

        if (slot == 53) { // next page
            CategoryBrowseGui.open(player, plugin, holder.getCategoryId(), holder.getPage() + 1);
            return;
        }

        // Item slot
        int pageIndex = holder.getItemIndex(slot);
        // getItemIndex gives the position inside the page, or a negative value for slots that are
        // not item slots.
        if (pageIndex < 0) return;

        // Pages hold 45 items, so on page 2 item index 3 maps to cached item 93. Clicks past the
        // end of the list on the last page are ignored.
        int dataIndex = holder.getPage() * 45 + pageIndex;
        if (dataIndex >= holder.getCachedItems().size()) return;

        ShopItem item = holder.getCachedItems().get(dataIndex);

        // Shift+Left click for price history
        if (event.getClick() == ClickType.SHIFT_LEFT && plugin.getShopConfig().isModuleEnabled("price-history")) {
            PriceHistoryGui.open(player, plugin, item.getDisplayItem()); // pass ItemStack
            return;
        }

        // Counts every stack of the same material in the inventory contents, whatever its name or
        // meta, and offers the full count in the sell confirmation.
        if (event.isRightClick()) {
            // Right click: sell what the player holds of this material
            int count = 0;
            for (ItemStack s : player.getInventory().getContents()) {
                if (s != null && s.getType() == item.getMaterial()) {
                    count += s.getAmount();
                }
            }
            if (count > 0) {
                // Open confirmation via the bulk-sell screen
                SellConfirmationGui.open(player, plugin, item.getId(), count);
            } else {
                Messages.sendMessage(player, "shop-sell-fail-no-items");
            }
        } else {
            // Pre-check: ensure item is purchasable before opening confirmation GUI
            double displayBuyMult = plugin.getPricingService()
                    .getMultiplier(item.getMaterial().name());
            // Uses the material's current multiplier without a quantity. A price of zero or less
            // means not buyable, so the confirmation never opens for it; the real price is
            // recomputed at confirm time.
            BigDecimal displayBuyPrice = item.getEffectiveBuyPrice(player, displayBuyMult);
            if (displayBuyPrice.compareTo(BigDecimal.ZERO) <= 0) {
                Messages.sendMessage(player, "shop-buy-fail-not-buyable");
                return;
            }
            // Left click: open buy confirmation
            BuyConfirmationGui.open(player, plugin, item.getId());
        }
    }

    // ========== Buy Confirmation GUI ==========

    private void handleBuyConfirmationClick(Player player, BuyConfirmationHolder holder, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        ShopItem item = holder.getCachedItem();
        if (item == null) return;

        // Slots 3 to 5 lower the quantity and slots 21 to 23 raise it, by 64, 10 and 1; bounds are
        // left to the holder. Quantity changes fall through to the refresh below, while confirm,
        // cancel and other slots return first.
        switch (slot) {
            case 3 -> holder.adjustQuantity(-64);
            case 4 -> holder.adjustQuantity(-10);
            case 5 -> holder.adjustQuantity(-1);
            case 21 -> holder.adjustQuantity(1);
            case 22 -> holder.adjustQuantity(10);
            case 23 -> holder.adjustQuantity(64);
            case 15 -> { // confirm — execute purchase
                executeBuy(player, holder);
                return;
            }
            case 17 -> { // cancel — ensure close is on the player's main thread
                SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                return;
            }
            default -> { return; }
        }

        // Re-render the buy GUI with updated quantity
        BuyConfirmationGui.refresh(holder.getInventory(), holder, plugin);
    }

    /**
     * Runs in this order: clamp the quantity, price it, apply the discount, fire the cancellable
     * ShopBuyEvent, check inventory room and close the menu. Then, in an async task, it locks the
     * item, deducts stock and schedules the withdrawal and delivery on the player. Every failure
     * after the stock deduction puts the stock back.
     */
    private void executeBuy(Player player, BuyConfirmationHolder holder) {
        ShopItem item = holder.getCachedItem();
        int quantity = holder.getQuantity();

        // The quantity comes from the holder; zero or less does nothing and sends no message.
        if (quantity <= 0) return;

        // Protect last item for dynamic pricing
        if (item.getStockMode() == StockMode.FINITE && item.isDynamicPricing()) {
            // With finite stock and dynamic pricing, the last unit is never sold: the cap is
            // current stock minus one. Stock 5 and a request for 10 buys 4. At stock 1, the code
            // either sends the last-item message when protection is on, or leaves a cap of 0,
            // which returns silently.
            if (plugin.getShopConfig().isProtectLastItem() && item.getCurrentStock() <= 1) {
                Messages.sendMessage(player, "shop-buy-last-item");
                return;
            }
            int maxBuyable = item.getCurrentStock() - 1;
            if (quantity > maxBuyable) {
                quantity = maxBuyable;
            }
            if (quantity <= 0) return;
        }

        // Compute dynamic multiplier based on REMAINING stock and quantity being bought
        double multiplier;
        // Finite dynamic items are priced from their stock level and the quantity; all other items
        // use the material-wide multiplier for that quantity.
        if (item.getStockMode() == StockMode.FINITE && item.isDynamicPricing()) {
            multiplier = plugin.getPricingService().getFiniteBuyMultiplier(
                    item.getCurrentStock(), item.getMaxStock(), quantity);
        } else {
            multiplier = plugin.getPricingService().getBuyMultiplier(
                    item.getMaterial().name(), quantity);
        }

        // Copied for the lambdas below: quantity is reassigned by the clamp above, so Java would
        // not let the async tasks capture it.
        final int finalQuantity = quantity;
        BigDecimal unitPrice = item.getEffectiveBuyPrice(player, multiplier);

        if (unitPrice.compareTo(BigDecimal.ZERO) <= 0) {
            Messages.sendMessage(player, "shop-buy-fail-not-buyable");
            return;
        }

        // The total is rounded once before the discount and once after; a unit price of 12.50
        // times 16 gives 200.00.
        BigDecimal totalPrice = MoneyUtil.round(unitPrice.multiply(BigDecimal.valueOf(finalQuantity)));

        // Apply LuckPerms discount
        double discountPct = plugin.getProFeatures().getLuckPermsDiscount(player);
        if (discountPct > 0) {
            // A 15 percent discount gives a multiplier of 0.85, so 200.00 becomes 170.00; a
            // discount of zero or less skips this step.
            BigDecimal discountMult = BigDecimal.valueOf(1.0 - (discountPct / 100.0));
            totalPrice = MoneyUtil.round(totalPrice.multiply(discountMult));
        }

        // Captured for the same reason as finalQuantity, since the discount may have reassigned
        // totalPrice.
        var finalTotalPrice = totalPrice;

        ShopBuyEvent buyEvent = new ShopBuyEvent(player, item, quantity, finalTotalPrice);
        // callEvent returns false when another listener cancels the purchase; nothing has been
        // changed or sent at this point.
        if (!buyEvent.callEvent()) return;

        // Check inventory space
        if (!hasInventorySpace(player, item, finalQuantity)) {
            Messages.sendMessage(player, "shop-buy-fail-inventory");
            return;
        }

        // Close the menu IMMEDIATELY for responsiveness
        SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);

        // Run transaction asynchronously
        SchedulerUtil.runAsync(plugin, () -> {
            // The lock is per shop item id. Failing to get it within the timeout ends the buy with
            // a busy message and no stock or money change.
            var buyLock = com.solneren.util.TransactionLock.getShopBuyLock(item.getId());
            if (!com.solneren.util.TransactionLock.tryLockWithTimeout(buyLock)) {
                // Ensure message is on the player's main thread
                SchedulerUtil.runOnEntity(plugin, player, () -> Messages.sendMessage(player, "shop-busy"));
                return;
            }

            try {
                // Try to deduct stock
                boolean stockOk = plugin.getStockManager().deductStock(item.getId(), finalQuantity);
                // deductStock is the first change made. A false result means the shop could not
                // supply the quantity, and the message quotes the stock as the cached item reports
                // it.
                if (!stockOk) {
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        if (player.isOnline()) Messages.sendMessage(player, "shop-buy-fail-stock", "{stock}", String.valueOf(item.getCurrentStock()));
                    });
                    return;
                }

                // Deduct economy money on the player's main thread
                SchedulerUtil.runOnEntity(plugin, player, () -> {
                    // The player may have logged off between the async step and this one, so the
                    // reserved stock is put back and nothing else happens.
                    if (!player.isOnline()) {
                        plugin.getStockManager().restoreStock(item.getId(), finalQuantity);
                        return;
                    }

                    // Money is withdrawn only after stock is reserved. If the withdrawal fails,
                    // the reserved stock is restored and the player is told the price, quantity
                    // and item.
                    if (!plugin.getEconomyProvider().withdraw(player, MoneyUtil.toDouble(finalTotalPrice))) {
                        Messages.sendMessage(player, "shop-buy-fail-money", "{price}", MoneyUtil.format(finalTotalPrice), "{qty}", String.valueOf(finalQuantity), "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()));
                        plugin.getStockManager().restoreStock(item.getId(), finalQuantity);
                        return;
                    }

                    // Give item to player
                    ItemStack giveItem = item.getDisplayItem();
                    // The display item serves as the template for what the player receives.
                    // addItem returns whatever did not fit, and each leftover stack is dropped at
                    // the player's location.
                    giveItem.setAmount(finalQuantity);
                    var overflow = player.getInventory().addItem(giveItem);
                    if (!overflow.isEmpty()) {
                        for (ItemStack left : overflow.values()) {
                            GuiSecurity.dropSafely(player.getLocation(), left);
                        }
                    }

                    // Send on player's main thread
                    Messages.sendMessage(player, "shop-buy-success", "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()), "{qty}", String.valueOf(finalQuantity), "{price}", plugin.getEconomyProvider().format(MoneyUtil.toDouble(finalTotalPrice)));

                    // DB saves — safe to run on async thread
                    SchedulerUtil.runAsync(plugin, () -> {
                        // Logging, demand tracking and the price-history point run after delivery.
                        // Tax is recorded as zero for buys, and the history key is built from the
                        // display item.
                        plugin.getTransactionManager().logTransaction(
                                new ShopTransaction.Builder()
                                        .type(TransactionType.BUY)
                                        .playerUuid(player.getUniqueId())
                                        .playerName(player.getName())
                                        .material(item.getMaterial().name())
                                        .itemName(item.getMaterial().name())
                                        .quantity(finalQuantity)
                                        .unitPrice(unitPrice)
                                        .totalPrice(finalTotalPrice)
                                        .tax(BigDecimal.ZERO)
                                        .timestamp(System.currentTimeMillis())
                                        .build()
                        );
                        plugin.getPricingService().recordBuy(item.getMaterial().name(), finalQuantity);
                        if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                            String itemKey = PriceHistoryUtil.keyFromItem(item.getDisplayItem());
                            plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(unitPrice));
                        }
                    });
                });
            } finally {
                // Released in finally so an exception during the deduction still frees the item's
                // lock, after which the lock entry for this id is cleaned up.
                buyLock.unlock();
                com.solneren.util.TransactionLock.cleanupShopBuy(item.getId());
            }
        });
    }

    /**
     * Checks only the 36 main slots, counting a full stack for each empty slot and the free room
     * in each stack similar to the shop item. With max 64 and quantity 100: slot 0 holding 40
     * similar leaves 76, slot 1 empty leaves 12, and slot 2 empty drops below zero and returns
     * true.
     */
    private static boolean hasInventorySpace(Player player, ShopItem item, int quantity) {
        ItemStack template = item.getDisplayItem();
        int maxStack = template.getMaxStackSize();
        int needed = quantity;

        // Count room in empty slots and in partial stacks of the same item (36 main slots)
        for (int i = 0; i < 36; i++) {
            ItemStack slot = player.getInventory().getItem(i);
            // isSimilar ignores amount but compares meta, so a renamed stack of the same material
            // is not counted as room.
            if (slot == null || slot.getType().isAir()) {
                needed -= maxStack;
            } else if (slot.isSimilar(template)) {
                int free = maxStack - slot.getAmount();
                if (free > 0) {
                    needed -= free;
                }
            }
            if (needed <= 0) return true;
        }
        return needed <= 0;
    }

    // ========== Quick Sell ==========

    private void handleQuickSell(Player player, ShopItem item) {
        // Sells every unit of the material the player holds, capped by shop room for finite stock.
        // Order: price pre-check, count, cap, price, tax, removal with a before/after count check,
        // deposit, then async logging and stock increase. A missing or air material ends it at
        // once.
        if (item.getMaterial() == null || item.getMaterial().isAir()) return;

        // Pre-check: ensure item is sellable before scanning inventory
        double displayMult = plugin.getPricingService().getSellMultiplier(item.getMaterial().name());
        // The pre-check uses the material multiplier without a quantity, so a zero price stops the
        // sale before any item is touched.
        BigDecimal displaySellPrice = item.getEffectiveSellPrice(player, displayMult);
        if (displaySellPrice.compareTo(BigDecimal.ZERO) <= 0) {
            Messages.sendMessage(player, "shop-sell-fail-not-sellable");
            return;
        }

        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && !stack.getType().isAir() && stack.getType() == item.getMaterial()) {
                count += stack.getAmount();
            }
        }
        if (count == 0) {
            Messages.sendMessage(player, "shop-sell-fail-no-items");
            return;
        }

        int sellQty = count;
        // Cap sell quantity by available buy space for finite stock items
        if (item.getStockMode() == StockMode.FINITE) {
            // Room is max stock minus current stock: max 100, current 70 and 50 held sells 30. A
            // full shop sends shop-full and sells nothing.
            int roomInShop = item.getMaxStock() - item.getCurrentStock();
            if (roomInShop <= 0) {
                Messages.sendMessage(player, "shop-sell-shop-full");
                return;
            }
            sellQty = Math.min(sellQty, roomInShop);
        }

        final int finalSellQty = sellQty;
        double sellMult;
        if (item.getStockMode() == StockMode.FINITE && item.isDynamicPricing()) {
            // Check shop can actually accept more stock
            if (item.getCurrentStock() >= item.getMaxStock()) {
                Messages.sendMessage(player, "shop-sell-shop-full");
                return;
            }
            // Finite dynamic items are priced from stock level and sale size; all others use the
            // material-wide sell multiplier for that quantity.
            sellMult = plugin.getPricingService().getFiniteSellMultiplier(
                    item.getCurrentStock(), item.getMaxStock(), finalSellQty);
        } else {
            sellMult = plugin.getPricingService().getSellMultiplier(item.getMaterial().name(), finalSellQty);
        }
        BigDecimal sellPrice = item.getEffectiveSellPrice(player, sellMult);

        BigDecimal totalBeforeTax = MoneyUtil.round(sellPrice.multiply(BigDecimal.valueOf(finalSellQty)));
        // The config value is a percentage, so a sales tax of 5 becomes a rate of 0.05, and with
        // the sales-tax module off the rate is 0. MoneyUtil then derives the tax and the seller's
        // share from the pre-tax total.
        double taxRate = plugin.getShopConfig().isModuleEnabled("sales-tax")
                ? plugin.getShopConfig().getSalesTax() / 100.0 : 0.0;
        BigDecimal tax = MoneyUtil.tax(totalBeforeTax, BigDecimal.valueOf(taxRate));
        BigDecimal totalAfterTax = MoneyUtil.sellerReceives(totalBeforeTax, tax);

        // Delta-based inventory removal with dupe detection
        int countBefore = 0;
        for (ItemStack s : player.getInventory().getContents()) {
            if (s != null && s.getType() == item.getMaterial()) countBefore += s.getAmount();
        }

        int remaining = finalSellQty;
        // Removes from the lowest inventory index upward, lowering each matching stack in place
        // until the sale quantity is taken.
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack == null || stack.getType() != item.getMaterial()) continue;
            int take = Math.min(stack.getAmount(), remaining);
            stack.setAmount(stack.getAmount() - take);
            remaining -= take;
        }

        int countAfter = 0;
        for (ItemStack s : player.getInventory().getContents()) {
            if (s != null && s.getType() == item.getMaterial()) countAfter += s.getAmount();
        }
        // The before/after difference must equal the sale quantity. On a mismatch, whatever was
        // really taken is given back as plain stacks of the material, the warning is logged and
        // nothing is paid.
        int actualRemoved = countBefore - countAfter;
        if (actualRemoved != finalSellQty) {
            plugin.getLogger().warning("[DUPE DETECTION] QuickSell delta mismatch: expected=" + finalSellQty + " actual=" + actualRemoved + " for player " + player.getName());
            if (actualRemoved > 0) {
                ItemStack returnItem = new ItemStack(item.getMaterial(), actualRemoved);
                player.getInventory().addItem(returnItem);
            }
            return;
        }

        // Pay the seller; return the items if the deposit fails
        if (!plugin.getEconomyProvider().deposit(player, MoneyUtil.toDouble(totalAfterTax))) {
            // A failed deposit gives back the full sale quantity as plain stacks of the material
            // and sends the economy-failed message; no log or stock change follows.
            plugin.getLogger().warning("Economy deposit failed for QuickSell by " + player.getName());
            ItemStack returnItem = new ItemStack(item.getMaterial(), finalSellQty);
            player.getInventory().addItem(returnItem);
            Messages.sendMessage(player, "gui-error-economy-failed");
            return;
        }

        Messages.sendMessage(player, "shop-sell-success", "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()), "{qty}", String.valueOf(finalSellQty), "{price}", plugin.getEconomyProvider().format(MoneyUtil.toDouble(totalAfterTax)));

        // Money + inventory confirmed — now log the sale and update pricing and stock
        SchedulerUtil.runAsync(plugin, () -> {
            // The shop's stock grows by the sold amount only here, after payment, and the
            // price-history key is taken from the material.
            plugin.getTransactionManager().logTransaction(new ShopTransaction.Builder().type(TransactionType.SELL).playerUuid(player.getUniqueId()).playerName(player.getName()).material(item.getMaterial().name()).itemName(item.getMaterial().name()).quantity(finalSellQty).unitPrice(sellPrice).totalPrice(totalAfterTax).tax(tax).timestamp(System.currentTimeMillis()).build());
            plugin.getPricingService().recordSell(item.getMaterial().name(), finalSellQty);
            plugin.getStockManager().addStock(item.getId(), finalSellQty);
            if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                String itemKey = PriceHistoryUtil.keyFromMaterial(item.getMaterial());
                plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(sellPrice));
            }
        });
    }

    // ========== Sell Confirmation GUI ==========

    private void handleSellConfirmationClick(Player player, SellConfirmationHolder holder, InventoryClickEvent event) {
        // Same slot layout as the buy confirmation: slots 3 to 5 lower and 21 to 23 raise by 64,
        // 10 and 1, slot 15 confirms and slot 17 cancels.
        int slot = event.getRawSlot();
        ShopItem item = holder.getCachedItem();
        if (item == null) return;

        switch (slot) {
            case 3 -> holder.adjustQuantity(-64);
            case 4 -> holder.adjustQuantity(-10);
            case 5 -> holder.adjustQuantity(-1);
            case 21 -> holder.adjustQuantity(1);
            case 22 -> holder.adjustQuantity(10);
            case 23 -> holder.adjustQuantity(64);
            case 15 -> { // confirm — execute sell
                executeSell(player, holder);
                return;
            }
            case 17 -> { // cancel — ensure close is on the player's main thread
                SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                return;
            }
            default -> { return; }
        }

        // Re-render sell confirmation GUI
        SellConfirmationGui.refresh(holder.getInventory(), holder, plugin);
    }

    /**
     * Unlike the quick sell, this takes the per-item sell lock on the calling thread before
     * touching the inventory. It holds the lock through removal and deposit, and queues the async
     * logging task before releasing it.
     */
    private void executeSell(Player player, SellConfirmationHolder holder) {
        ShopItem item = holder.getCachedItem();
        if (item == null || item.getMaterial() == null || item.getMaterial().isAir()) return;

        int quantity = holder.getQuantity();
        if (quantity <= 0) return;

        // Cap by available space
        if (item.getStockMode() == StockMode.FINITE) {
            // A max of 64 with a current stock of 60 caps a requested 10 at 4.
            int room = item.getMaxStock() - item.getCurrentStock();
            if (room <= 0) {
                Messages.sendMessage(player, "shop-sell-shop-full");
                return;
            }
            quantity = Math.min(quantity, room);
        }

        // Verify player still has enough items
        int count = 0;
        for (ItemStack s : player.getInventory().getContents()) {
            if (s != null && s.getType() == item.getMaterial()) {
                count += s.getAmount();
            }
        }
        // The count is checked again at confirm time because the inventory may have changed since
        // the menu opened. Holding fewer than the capped quantity cancels the sale rather than
        // shrinking it.
        if (count < quantity) {
            Messages.sendMessage(player, "shop-sell-fail-no-items");
            return;
        }

        final int finalQty = quantity;
        double sellMult;
        if (item.getStockMode() == StockMode.FINITE && item.isDynamicPricing()) {
            sellMult = plugin.getPricingService().getFiniteSellMultiplier(
                    item.getCurrentStock(), item.getMaxStock(), finalQty);
        } else {
            sellMult = plugin.getPricingService().getSellMultiplier(item.getMaterial().name(), finalQty);
        }
        BigDecimal sellPrice = item.getEffectiveSellPrice(player, sellMult);

        // Here the zero check uses the quantity-based price, unlike the quick sell's pre-check.
        if (sellPrice.compareTo(BigDecimal.ZERO) <= 0) {
            Messages.sendMessage(player, "shop-sell-fail-not-sellable");
            return;
        }

        BigDecimal totalBeforeTax = MoneyUtil.round(sellPrice.multiply(BigDecimal.valueOf(finalQty)));
        double taxRate = plugin.getShopConfig().isModuleEnabled("sales-tax")
                ? plugin.getShopConfig().getSalesTax() / 100.0 : 0.0;
        BigDecimal tax = MoneyUtil.tax(totalBeforeTax, BigDecimal.valueOf(taxRate));
        BigDecimal totalAfterTax = MoneyUtil.sellerReceives(totalBeforeTax, tax);

        // Pre-execution lock check to prevent item/money loss
        var sellLock = com.solneren.util.TransactionLock.getShopSellLock(item.getId());
        // Failing to get the lock returns before the menu closes or any item is removed.
        if (!com.solneren.util.TransactionLock.tryLockWithTimeout(sellLock)) {
            Messages.sendMessage(player, "shop-busy");
            return;
        }

        try {
            // Close GUI immediately for non-blocking feel
            SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);

            // Delta-based inventory removal with dupe detection
            int countBefore = 0;
            for (ItemStack s : player.getInventory().getContents()) {
                if (s != null && s.getType() == item.getMaterial()) countBefore += s.getAmount();
            }

            int remaining = finalQty;
            // Same in-place removal as the quick sell, from the lowest index upward.
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack == null || stack.getType() != item.getMaterial()) continue;
                int take = Math.min(stack.getAmount(), remaining);
                stack.setAmount(stack.getAmount() - take);
                remaining -= take;
            }

            int countAfter = 0;
            for (ItemStack s : player.getInventory().getContents()) {
                if (s != null && s.getType() == item.getMaterial()) countAfter += s.getAmount();
            }
            int actualRemoved = countBefore - countAfter;
            // A mismatch returns what was really removed as plain stacks of the material and pays
            // nothing; the finally block still releases the lock.
            if (actualRemoved != finalQty) {
                plugin.getLogger().warning("[DUPE DETECTION] Sell delta mismatch: expected=" + finalQty + " actual=" + actualRemoved + " for player " + player.getName());
                if (actualRemoved > 0) {
                    ItemStack returnItem = new ItemStack(item.getMaterial(), actualRemoved);
                    player.getInventory().addItem(returnItem);
                }
                return;
            }

            // Pay the seller; return the items if the deposit fails
            if (!plugin.getEconomyProvider().deposit(player, MoneyUtil.toDouble(totalAfterTax))) {
                plugin.getLogger().warning("Economy deposit failed for sell by " + player.getName());
                ItemStack returnItem = new ItemStack(item.getMaterial(), finalQty);
                player.getInventory().addItem(returnItem);
                Messages.sendMessage(player, "gui-error-economy-failed");
                return;
            }

            Messages.sendMessage(player, "shop-sell-success", "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()), "{qty}", String.valueOf(finalQty), "{price}", plugin.getEconomyProvider().format(MoneyUtil.toDouble(totalAfterTax)));

            // Fire async DB operations
            SchedulerUtil.runAsync(plugin, () -> {
                plugin.getTransactionManager().logTransaction(new ShopTransaction.Builder().type(TransactionType.SELL).playerUuid(player.getUniqueId()).playerName(player.getName()).material(item.getMaterial().name()).itemName(item.getMaterial().name()).quantity(finalQty).unitPrice(sellPrice).totalPrice(totalAfterTax).tax(tax).timestamp(System.currentTimeMillis()).build());
                plugin.getPricingService().recordSell(item.getMaterial().name(), finalQty);
                plugin.getStockManager().addStock(item.getId(), finalQty);
                if (plugin.getShopConfig().isModuleEnabled("price-history")) {
                    String itemKey = PriceHistoryUtil.keyFromMaterial(item.getMaterial());
                    plugin.getStorage().savePriceHistory(itemKey, MoneyUtil.toDouble(sellPrice));
                }
            });
        } finally {
            // Released whether the sale finished, was refused or threw, followed by cleanup of the
            // lock entry for this id.
            sellLock.unlock();
            com.solneren.util.TransactionLock.cleanupShopSell(item.getId());
        }
    }

    // ========== Sell to Shop GUI ==========

    private void handleSellToShopClick(Player player, SellToShopHolder holder, InventoryClickEvent event) {
        // Slot 47 goes back to the main menu and slot 51 sells every cached material that is not
        // excluded.
        int slot = event.getRawSlot();
        if (slot == 47) { // back
            MainShopGui.open(player, plugin);
            return;
        }

        if (slot == 51) { // sell all — use cached sellable items, respect exclusions
            // Each material goes through the quick sell on its own, so each sends its own success
            // or failure message. Materials without a shop item are skipped, and the menu closes
            // afterward.
            for (var entry : holder.getCachedSellableItems().values()) {
                if (holder.isExcluded(entry.material())) continue;
                ShopItem item = plugin.getShopItemManager().getItemByMaterial(entry.material());
                if (item != null) {
                    handleQuickSell(player, item);
                }
            }
            SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
            return;
        }

        // Item slots: right-click toggles exclusion, other clicks sell
        if (slot >= 0 && slot < 45) {
            // Use cached sellable items with index mapping
            var entries = new java.util.ArrayList<>(holder.getCachedSellableItems().entrySet());
            // The slot indexes the cached map's entry list in iteration order, so the menu's item
            // layout has to follow that same order. Slots past the end of the list do nothing.
            if (slot < entries.size()) {
                var entry = entries.get(slot);
                Material mat = entry.getKey();
                // Right click flips the exclusion, redraws only that icon in place and saves the
                // new set; it never reaches the sale paths.
                if (event.isRightClick()) {
                    // Toggle exclusion
                    holder.toggleExcluded(mat);
                    // Update the item display
                    ItemStack display = event.getInventory().getItem(slot);
                    if (display != null) {
                        boolean excluded = holder.isExcluded(mat);
                        display.editMeta(meta -> {
                            // Excluded icons lose the glow enchant and gain one lore line.
                            // Included icons get the glow back and drop their last lore line.
                            if (excluded) {
                                meta.removeEnchant(Enchantment.UNBREAKING);
                                List<net.kyori.adventure.text.Component> lore = meta.hasLore() ? new java.util.ArrayList<>(meta.lore()) : new java.util.ArrayList<>();
                                lore.add(Messages.lore("gui-lore-excluded"));
                                meta.lore(lore);
                            } else {
                                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                                if (meta.hasLore() && !meta.lore().isEmpty()) {
                                    List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>(meta.lore());
                                    lore.removeLast();
                                    meta.lore(lore);
                                }
                            }
                        });
                        event.getInventory().setItem(slot, display);
                    }
                    // Persist exclusions to storage
                    String csv = holder.getExcluded().stream()
                            .map(Enum::name)
                            .collect(java.util.stream.Collectors.joining(","));
                    // Exclusions are stored as enum names joined by commas, for example
                    // STONE,DIRT, under the sell_exclusions key. The UUID and string are captured
                    // before the async save.
                    var uuid = player.getUniqueId();
                    SchedulerUtil.runAsync(plugin, () ->
                            plugin.getStorage().savePlayerData(uuid, "sell_exclusions", csv));
                    return;
                }

                // Left-click or shift-click: sell the item
                ShopItem shopItem = plugin.getShopItemManager().getItemByMaterial(mat);
                if (shopItem == null) return;

                SellToShopHolder.SellInfo info = entry.getValue();
                // Shift-click opens the bulk confirmation with the quantity cached for this
                // material; a plain left click sells all of it at once and closes the menu.
                if (event.isShiftClick()) {
                    // Open bulk-sell confirmation
                    SellConfirmationGui.open(player, plugin, shopItem.getId(), info.getQuantity());
                } else {
                    // Left-click: sell all of this material
                    handleQuickSell(player, shopItem);
                    SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                }
            }
        }
    }

    // ========== Admin Shop Editor ==========

    private void handleAdminShopEditorClick(Player player, AdminShopEditorHolder holder, InventoryClickEvent event) {
        // Admin menus ignore clicks from players without solneren.admin without a message; the
        // click was already cancelled upstream.
        if (!player.hasPermission("solneren.admin")) return;

        int slot = event.getRawSlot();

        // Slots 45 and 53 page back and forward, and slot 49 asks for a new category name on a
        // sign.
        if (slot == 45) {
            AdminShopEditorGui.open(player, plugin, holder.getPage() - 1);
            return;
        }
        if (slot == 53) {
            AdminShopEditorGui.open(player, plugin, holder.getPage() + 1);
            return;
        }
        if (slot == 49) { // create
            SignInputUtil.requestInput(player, plugin, Messages.get("sign-category-name"), Messages.get("sign-category-name-hint"), input -> {
                // Empty input (cancel or a timeout) creates nothing and goes back to the editor.
                if (input == null || input.isEmpty()) {
                    AdminShopEditorGui.open(player, plugin, holder.getPage());
                    return;
                }
                // The internal name is the input lower-cased with spaces turned into underscores,
                // so Rare Ores becomes rare_ores. The sort order is the current category count,
                // which places the new category last; it starts enabled with a chest icon.
                ShopCategory newCategory = new ShopCategory.Builder().name(input.toLowerCase().replace(" ", "_")).displayName(input).icon(Material.CHEST).sortOrder(plugin.getCategoryManager().size()).enabled(true).build();
                plugin.getCategoryManager().createCategory(newCategory);
                // Return to GUI on player's main thread
                SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                    if (player.isOnline()) {
                        Messages.sendMessage(player, "category-created", "{name}", input);
                        AdminShopEditorGui.open(player, plugin, 0);
                    }
                }, 2L);
            });
            return;
        }

        // Category slot
        int pageIndex = holder.getItemIndex(slot);
        if (pageIndex < 0) return;

        // Same 45-per-page index as the category browse, so page 1, index 0 is cached category 45.
        int idx = holder.getPage() * 45 + pageIndex;
        if (idx < holder.getCachedCategories().size()) {
            ShopCategory cat = holder.getCachedCategories().get(idx);

            // Right click is tested first, so shift right opens the config and only shift left
            // reaches delete.
            if (event.isRightClick()) { // Config
                CategoryConfigGui.open(player, plugin, cat.getId());
            } else if (event.isShiftClick()) { // Delete
                String catName = cat.getDisplayName() != null ? cat.getDisplayName() : cat.getName();
                long[] pending = pendingCategoryDeletes.get(player.getUniqueId());
                // A delete is confirmed only when the stored entry names the same category and its
                // expiry is still ahead. A shift click at time t stores t + 10000. A second shift
                // click on that category before then deletes it, while one on another category, or
                // after expiry, just restarts the request.
                boolean confirmed = pending != null
                        && pending[0] == cat.getId()
                        && System.currentTimeMillis() < pending[1];
                if (!confirmed) {
                    pendingCategoryDeletes.put(player.getUniqueId(),
                            new long[]{cat.getId(), System.currentTimeMillis() + DELETE_CONFIRM_WINDOW_MS});
                    Messages.sendMessage(player, "category-delete-confirm", "{name}", catName);
                    return;
                }
                // The entry is removed before deleting, so a later shift click starts a new
                // confirmation.
                pendingCategoryDeletes.remove(player.getUniqueId());
                plugin.getCategoryManager().deleteCategory(cat.getId());
                Messages.sendMessage(player, "category-deleted", "{name}", catName);
                AdminShopEditorGui.open(player, plugin, holder.getPage());
            } else { // Edit items
                AdminCategoryEditorGui.open(player, plugin, cat.getId(), 0);
            }
        }
    }

    // ========== Admin Category Editor ==========

    private void handleAdminCategoryEditorClick(Player player, AdminCategoryEditorHolder holder, InventoryClickEvent event) {
        // Slot 48 returns to page 0 of the shop editor, slots 45 and 53 page within this category,
        // and slot 49 opens the item picker for adding items.
        if (!player.hasPermission("solneren.admin")) return;

        int slot = event.getRawSlot();

        if (slot == 48) { // back
            AdminShopEditorGui.open(player, plugin, 0);
            return;
        }
        if (slot == 45) { // prev page
            AdminCategoryEditorGui.open(player, plugin, holder.getCategoryId(), holder.getPage() - 1);
            return;
        }
        if (slot == 53) { // next page
            AdminCategoryEditorGui.open(player, plugin, holder.getCategoryId(), holder.getPage() + 1);
            return;
        }
        if (slot == 49) { // add item
            ItemPickerGui.open(player, plugin, holder.getCategoryId());
            return;
        }

        // Item slot
        int pageIndex = holder.getItemIndex(slot);
        if (pageIndex < 0) return;

        int idx = holder.getPage() * 45 + pageIndex;
        if (idx < holder.getCachedItems().size()) {
            ShopItem item = holder.getCachedItems().get(idx);

            // Click types are tested from most to least specific: shift right deletes, shift left
            // selects or swaps, right toggles enabled, and left opens the item editor.
            if (event.isShiftClick() && event.isRightClick()) { // Delete item
                plugin.getShopItemManager().deleteItem(item.getId());
                Messages.sendMessage(player, "admin-item-removed", "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()), "{category}", String.valueOf(holder.getCategoryId()));
                AdminCategoryEditorGui.open(player, plugin, holder.getCategoryId(), holder.getPage());
            } else if (event.isShiftClick()) { // Swap sort order
                // The first shift left click stores the absolute list index on the holder and
                // makes that icon glow without redrawing the menu.
                if (!holder.hasSelectedSwap()) {
                    holder.setSelectedSwapIndex(idx);
                    Messages.sendMessage(player, "admin-item-swap-selected", "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()));
                    // Glow the selected item
                    ItemStack display = event.getInventory().getItem(slot);
                    if (display != null) {
                        display.editMeta(meta -> {
                            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        });
                    }
                } else {
                    int firstIdx = holder.getSelectedSwapIndex();
                    // Shift left clicking the selected item again clears the selection and redraws
                    // the page to drop the glow.
                    if (firstIdx == idx) { // Deselect
                        holder.setSelectedSwapIndex(-1);
                        AdminCategoryEditorGui.open(player, plugin, holder.getCategoryId(), holder.getPage());
                        return;
                    }

                    // Swap sort orders
                    ShopItem firstItem = holder.getCachedItems().get(firstIdx);
                    ShopItem secondItem = item;
                    // Swaps sort order values, not list positions: orders 2 and 5 become 5 and 2.
                    // Both items are saved, the selection is cleared and the page is redrawn.
                    int tempOrder = firstItem.getSortOrder();
                    firstItem.setSortOrder(secondItem.getSortOrder());
                    secondItem.setSortOrder(tempOrder);

                    plugin.getShopItemManager().updateItem(firstItem);
                    plugin.getShopItemManager().updateItem(secondItem);

                    holder.setSelectedSwapIndex(-1);
                    Messages.sendMessage(player, "admin-item-swapped", "{item1}", PriceHistoryUtil.getDisplayName(firstItem.getDisplayItem()), "{item2}", PriceHistoryUtil.getDisplayName(secondItem.getDisplayItem()));
                    AdminCategoryEditorGui.open(player, plugin, holder.getCategoryId(), holder.getPage());
                }
            } else if (event.isRightClick()) { // Toggle enabled
                // Flips enabled, saves the item and redraws the same page.
                item.setEnabled(!item.isEnabled());
                plugin.getShopItemManager().updateItem(item);
                AdminCategoryEditorGui.open(player, plugin, holder.getCategoryId(), holder.getPage());
            } else { // Edit item
                AdminItemEditorGui.open(player, plugin, item.getId());
            }
        }
    }

    // ========== Admin Item Editor ==========

    private void handleAdminItemEditorClick(Player player, AdminItemEditorHolder holder, InventoryClickEvent event) {
        // Each case mutates the holder's cached item and saves it through the item manager, except
        // current stock, which is written to storage directly.
        if (!player.hasPermission("solneren.admin")) return;

        ShopItem item = holder.getCachedItem();
        if (item == null) return;
        int slot = event.getRawSlot();

        switch (slot) {
            case 10 -> { // buy price
                // The sign hint shows the current price. Input containing a percent sign is kept
                // as a buy price formula; other input must parse to zero or more, and anything
                // else leaves the price as it was. In every case the editor reopens two ticks
                // later.
                SignInputUtil.requestInput(player, plugin, Messages.get("sign-buy-price"), Messages.get("sign-buy-price-hint", "{value}", String.valueOf(item.getBuyPrice())), input -> {
                    String trimmed = input == null ? "" : input.trim();
                    if (trimmed.contains("%")) {
                        // Formula: store the expression
                        item.setBuyPriceExpr(trimmed);
                        // When the item had no buy price, zero is stored beside the formula.
                        if (item.getBuyPrice() == null) {
                            item.setBuyPrice(BigDecimal.ZERO);
                        }
                        plugin.getShopItemManager().updateItem(item);
                        Messages.sendMessage(player, "admin-price-set", "{type}", "Buy", "{price}", trimmed, "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()));
                    } else {
                        BigDecimal price = MoneyUtil.parse(input);
                        if (price != null && price.compareTo(BigDecimal.ZERO) >= 0) {
                            item.setBuyPrice(price);
                            item.setBuyPriceExpr(null); // clear any previous formula
                            // With dynamic pricing on, the typed price also replaces the dynamic
                            // buy base.
                            if (item.isDynamicPricing()) {
                                item.setDynamicBuyBase(price);
                            }
                            plugin.getShopItemManager().updateItem(item);
                            Messages.sendMessage(player, "admin-price-set", "{type}", "Buy", "{price}", MoneyUtil.format(price), "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()));
                        }
                    }
                    // Return to GUI on player's main thread
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> AdminItemEditorGui.open(player, plugin, item.getId()), 2L);
                });
            }

            case 11 -> { // sell price
                // Mirrors the buy price case for the sell price, its formula and its dynamic sell
                // base.
                SignInputUtil.requestInput(player, plugin, Messages.get("sign-sell-price"), Messages.get("sign-sell-price-hint", "{value}", String.valueOf(item.getSellPrice())), input -> {
                    String trimmed = input == null ? "" : input.trim();
                    if (trimmed.contains("%")) {
                        // Formula: store the expression
                        item.setSellPriceExpr(trimmed);
                        if (item.getSellPrice() == null) {
                            item.setSellPrice(BigDecimal.ZERO);
                        }
                        plugin.getShopItemManager().updateItem(item);
                        Messages.sendMessage(player, "admin-price-set", "{type}", "Sell", "{price}", trimmed, "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()));
                    } else {
                        BigDecimal price = MoneyUtil.parse(input);
                        if (price != null && price.compareTo(BigDecimal.ZERO) >= 0) {
                            item.setSellPrice(price);
                            item.setSellPriceExpr(null); // clear any previous formula
                            if (item.isDynamicPricing()) {
                                item.setDynamicSellBase(price);
                            }
                            plugin.getShopItemManager().updateItem(item);
                            Messages.sendMessage(player, "admin-price-set", "{type}", "Sell", "{price}", MoneyUtil.format(price), "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()));
                        }
                    }
                    // Return to GUI on player's main thread
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> AdminItemEditorGui.open(player, plugin, item.getId()), 2L);
                });
            }

            case 12 -> { // stock mode toggle
                // Switches INFINITE to FINITE; every other mode becomes INFINITE.
                item.setStockMode(item.getStockMode() == StockMode.INFINITE ? StockMode.FINITE : StockMode.INFINITE);
                plugin.getShopItemManager().updateItem(item);
                AdminItemEditorGui.open(player, plugin, item.getId());
            }

            case 13 -> { // max stock / current stock
                // Right click edits current stock; any other click edits max stock.
                if (event.isRightClick()) {
                    // Set current stock (cap at max)
                    SignInputUtil.requestInput(player, plugin, Messages.get("sign-current-stock"), Messages.get("sign-current-stock-hint", "{value}", String.valueOf(item.getCurrentStock())), input -> {
                        try {
                            int val = Integer.parseInt(input.trim());
                            if (val >= 0) {
                                // Negative input is ignored, and larger values are clamped to max
                                // stock, so 500 with a max of 200 stores 200. Only the stock value
                                // is written, through storage.updateStock rather than a full item
                                // update.
                                item.setCurrentStock(Math.min(val, item.getMaxStock()));
                                // Persist the new stock off the main thread
                                SchedulerUtil.runAsync(plugin, () ->
                                        plugin.getStorage().updateStock(item.getId(), item.getCurrentStock()));
                            }
                        } catch (NumberFormatException e) {
                            SchedulerUtil.runOnEntity(plugin, player, () -> Messages.sendMessage(player, "invalid-number"));
                        }
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> AdminItemEditorGui.open(player, plugin, item.getId()), 2L);
                    });
                } else {
                    // Set max stock
                    SignInputUtil.requestInput(player, plugin, Messages.get("sign-max-stock"), Messages.get("sign-max-stock-hint", "{value}", String.valueOf(item.getMaxStock())), input -> {
                        try {
                            int val = Integer.parseInt(input.trim());
                            // Max stock must be above zero; other input leaves it unchanged, and
                            // non-numbers also send invalid-number. Current stock is not lowered
                            // to the new max here.
                            if (val > 0) {
                                item.setMaxStock(val);
                                plugin.getShopItemManager().updateItem(item);
                            }
                        } catch (NumberFormatException e) {
                            SchedulerUtil.runOnEntity(plugin, player, () -> Messages.sendMessage(player, "invalid-number"));
                        }
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> AdminItemEditorGui.open(player, plugin, item.getId()), 2L);
                    });
                }
            }

            case 14 -> { // restock amount
                SignInputUtil.requestInput(player, plugin, Messages.get("sign-restock-amount"), Messages.get("sign-restock-amount-hint", "{value}", String.valueOf(item.getRestockAmount())), input -> {
                    try {
                        int val = Integer.parseInt(input.trim());
                        // Same rule as max stock: only positive integers are saved.
                        if (val > 0) {
                            item.setRestockAmount(val);
                            plugin.getShopItemManager().updateItem(item);
                        }
                    } catch (NumberFormatException e) {
                        SchedulerUtil.runOnEntity(plugin, player, () -> Messages.sendMessage(player, "invalid-number"));
                    }
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> AdminItemEditorGui.open(player, plugin, item.getId()), 2L);
                });
            }

            case 15 -> { // restock interval
                // Left and right add or remove an hour; shift left and shift right add or remove a
                // minute. Other click types change nothing but still reopen the editor.
                int delta = switch (event.getClick()) {
                    case LEFT -> 3600;
                    case RIGHT -> -3600;
                    case SHIFT_LEFT -> 60;
                    case SHIFT_RIGHT -> -60;
                    default -> 0;
                };
                if (delta != 0) {
                    int current = item.getRestockIntervalSeconds();
                    // Clamped at zero: 1800 seconds with a right click gives max(0, -1800), which
                    // is 0.
                    int newVal = Math.max(0, current + delta);
                    item.setRestockIntervalSeconds(newVal);
                    plugin.getShopItemManager().updateItem(item);
                }
                AdminItemEditorGui.open(player, plugin, item.getId());
            }

            case 16 -> { // dynamic pricing toggle
                // Dynamic pricing needs Pro; without it the item is left unchanged and the editor
                // is not reopened.
                if (!plugin.getProFeatures().isPro()) {
                    Messages.sendMessage(player, "pro-required");
                    return;
                }
                item.setDynamicPricing(!item.isDynamicPricing());
                // Turning it on copies the current buy and sell prices into the dynamic bases;
                // turning it off leaves the bases as they were.
                if (item.isDynamicPricing()) {
                    item.setDynamicBuyBase(item.getBuyPrice());
                    item.setDynamicSellBase(item.getSellPrice());
                }
                plugin.getShopItemManager().updateItem(item);
                AdminItemEditorGui.open(player, plugin, item.getId());
            }

            case 20 -> { // permission
                SignInputUtil.requestInput(player, plugin, Messages.get("sign-permission"), Messages.get("sign-permission-hint"), input -> {
                    // Empty input clears the permission; other input is stored trimmed, and the
                    // item is saved in both cases.
                    if (input != null && !input.isEmpty()) {
                        item.setPermission(input.trim());
                    } else {
                        item.setPermission(null);
                    }
                    plugin.getShopItemManager().updateItem(item);
                    // Reopen the editor if the player is still online
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                        if (player.isOnline()) {
                            Messages.sendMessage(player, "admin-item-updated", "{item}", PriceHistoryUtil.getDisplayName(item.getDisplayItem()), "{category}", "");
                            AdminItemEditorGui.open(player, plugin, item.getId());
                        }
                    }, 2L);
                });
            }

            case 22 -> { // back
                // Back opens the item's own category at page 0, not the page the admin came from.
                AdminCategoryEditorGui.open(player, plugin, item.getCategoryId(), 0);
            }
            default -> {}
        }
    }

    // ========== Item Picker GUI ==========

    private void handleItemPickerClick(Player player, ItemPickerHolder holder, InventoryClickEvent event) {
        // In icon-picker mode the admin permission is not checked here; in normal mode it is
        // required.
        if (!holder.isIconPickerMode() && !player.hasPermission("solneren.admin")) return;

        int slot = event.getRawSlot();

        // The holder's mode decides whether the click chooses a sub-category or a material from
        // the list.
        if (holder.isCategoryMode()) {
            handleItemPickerCategoryMode(player, holder, slot);
        } else {
            handleItemPickerBrowseMode(player, holder, event, slot);
        }
    }

    // ── Category Selection Mode ────────────────────────────────────────────────

    private void handleItemPickerCategoryMode(Player player, ItemPickerHolder holder, int slot) {
        // Back button
        if (slot == 48) {
            // In icon-picker mode, back runs the cancel callback the opener supplied, or just
            // closes when there is none. Otherwise it returns to the target category's editor.
            if (holder.isIconPickerMode()) {
                Runnable cancel = holder.getOnIconPickerCancel();
                if (cancel != null) {
                    SchedulerUtil.runOnEntity(plugin, player, cancel);
                } else {
                    SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
                }
            } else {
                AdminCategoryEditorGui.open(player, plugin, holder.getTargetCategoryId(), 0);
            }
            return;
        }

        // Search button — open sign for a search query, then show results in browse mode
        if (slot == 49) {
            SignInputUtil.requestInput(player, plugin,
                    Messages.get("sign-search"), Messages.get("sign-search-hint"), input -> {
                // Blank input in category mode goes back to the picker. A query opens browse mode
                // under MISCELLANEOUS.
                if (input == null || input.isEmpty()) {
                    player.openInventory(holder.getInventory());
                    return;
                }
                SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                    if (player.isOnline()) {
                        ItemPickerGui.openBrowse(player, plugin, holder,
                                ItemPickerSubCategory.MISCELLANEOUS, 0, input.trim());
                    }
                }, 2L);
            });
            return;
        }

        // Sub-category slots: 10 12 14 16 19 21 23 25 29 31 33
        int[] categorySlots = ItemPickerGui.CATEGORY_SLOTS;
        ItemPickerSubCategory[] cats = ItemPickerSubCategory.values();
        // Slots and sub-categories are paired by index, CATEGORY_SLOTS[i] to the i-th enum
        // constant in declaration order, and the loop stops at the shorter of the two arrays.
        for (int i = 0; i < categorySlots.length && i < cats.length; i++) {
            if (slot == categorySlots[i]) {
                ItemPickerSubCategory cat = cats[i];
                if (cat == ItemPickerSubCategory.CUSTOM_ITEMS) {
                    // Custom items have no predefined list — transition directly to browse
                    // where the player can hold an item in hand and press the add button
                    holder.setCurrentSubCategory(cat);
                    holder.setCachedMaterials(List.of());
                    holder.setSearchQuery(null);
                    holder.setPage(0);
                    ItemPickerGui.rebuild(holder, plugin);
                    return;
                }
                // classifyAll runs on each click and only the chosen group is kept; a group with
                // no entry yields an empty list. The new ArrayList is a mutable copy held by the
                // holder.
                Map<ItemPickerSubCategory, List<Material>> classified =
                        ItemPickerSubCategory.classifyAll();
                List<Material> mats = classified.getOrDefault(cat, List.of());
                holder.setCurrentSubCategory(cat);
                holder.setCachedMaterials(new ArrayList<>(mats));
                holder.setSearchQuery(null);
                holder.setPage(0);
                ItemPickerGui.rebuild(holder, plugin);
                return;
            }
        }
    }

    /**
     * A picked item goes after the category's last item: a sort order of its own is what the
     * editor's swap exchanges.
     */
    private int nextSortOrder(int categoryId) {
        // Existing orders 0, 3 and 7 give 8; an empty category gives -1 + 1, which is 0.
        return plugin.getShopItemManager().getAllItemsByCategory(categoryId)
                .stream().mapToInt(ShopItem::getSortOrder).max().orElse(-1) + 1;
    }

    // ── Browse Mode ───────────────────────────────────────────────────────────

    private void handleItemPickerBrowseMode(Player player, ItemPickerHolder holder,
                                             InventoryClickEvent event, int slot) {
        // Back button — return to category selection
        if (slot == 48) {
            // All four fields are reset so nothing from this browse, including the search, carries
            // over.
            holder.setCurrentSubCategory(null);
            holder.setCachedMaterials(null);
            holder.setSearchQuery(null);
            holder.setPage(0);
            ItemPickerGui.rebuild(holder, plugin);
            return;
        }

        // Prev button
        if (slot == 45) {
            // Previous does nothing on page 0, and next adds one to the page.
            if (holder.getPage() > 0) {
                holder.setPage(holder.getPage() - 1);
                ItemPickerGui.rebuild(holder, plugin);
            }
            return;
        }

        // Next button
        if (slot == 53) {
            holder.setPage(holder.getPage() + 1);
            ItemPickerGui.rebuild(holder, plugin);
            return;
        }

        // Search button — update query on the existing holder, stay in browse mode
        if (slot == 49) {
            SignInputUtil.requestInput(player, plugin,
                    Messages.get("sign-search"), Messages.get("sign-search-hint"), input -> {
                // A null result ends here without reopening anything. Blank text clears the
                // filter; any other text becomes the query for page 0 of the current sub-category.
                if (input == null) return;
                String searchQuery = input.trim().isEmpty() ? null : input.trim();
                SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                    if (player.isOnline()) {
                        ItemPickerGui.openBrowse(player, plugin, holder,
                                holder.getCurrentSubCategory(), 0, searchQuery);
                    }
                }, 2L);
            });
            return;
        }

        // CUSTOM_ITEMS add-held-item button at slot 22
        if (holder.getCurrentSubCategory() == ItemPickerSubCategory.CUSTOM_ITEMS && slot == 22) {
            // An empty hand sends a hint and adds nothing. The whole held stack is serialized into
            // the item data, while the material comes from its type.
            ItemStack inHand = player.getInventory().getItemInMainHand();
            if (inHand.getType().isAir()) {
                Messages.sendMessage(player, "admin-hold-item");
                return;
            }
            // Serialize the held item so it is stored as-is
            String serialized = ItemSerializer.serialize(inHand);
            // New entries start at buy 10 and sell 5, with the configured default stock mode and
            // zero stock, restock amount and interval. They are enabled and sort last in the
            // category.
            ShopItem newItem = new ShopItem.Builder()
                    .categoryId(holder.getTargetCategoryId())
                    .material(inHand.getType())
                    .itemData(serialized)
                    .buyPrice(BigDecimal.TEN)
                    .sellPrice(BigDecimal.valueOf(5))
                    .stockMode(StockMode.fromString(plugin.getShopConfig().getDefaultStockMode()))
                    .maxStock(0)
                    .restockAmount(0)
                    .restockIntervalSeconds(0)
                    .sortOrder(nextSortOrder(holder.getTargetCategoryId()))
                    .enabled(true)
                    .build();
            // createItem reports through the callback whether an earlier entry was restored, which
            // selects the message. The picker is redrawn two ticks later if the player is still
            // online.
            plugin.getShopItemManager().createItem(newItem, restored ->
                SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    Messages.sendMessage(player,
                            restored ? "admin-item-restored" : "admin-item-added",
                            "{item}", PriceHistoryUtil.getDisplayName(inHand),
                            "{category}", String.valueOf(holder.getTargetCategoryId()));
                    ItemPickerGui.rebuild(holder, plugin);
                }, 2L)
            );
            return;
        }

        // Content row — toggle item add/remove or pick icon
        if (slot < 0 || slot >= ItemPickerGui.ITEMS_PER_PAGE) return;

        // Content slots run from 0 to ITEMS_PER_PAGE - 1. A null material list means no
        // sub-category is loaded, and the click is ignored.
        List<Material> materials = holder.getCachedMaterials();
        if (materials == null) return;

        // Apply search filter if active
        List<Material> filtered = materials;
        // The query is upper-cased and matched anywhere in the enum name, so iron matches
        // IRON_INGOT and RAW_IRON; the index below counts within this filtered list.
        if (holder.getSearchQuery() != null && !holder.getSearchQuery().isEmpty()) {
            String query = holder.getSearchQuery().toUpperCase();
            filtered = materials.stream()
                    .filter(m -> m.name().contains(query))
                    .collect(Collectors.toList());
        }

        // Page 2, slot 5 selects filtered entry 2 × ITEMS_PER_PAGE + 5; slots past the list end
        // are ignored.
        int dataIndex = holder.getPage() * ItemPickerGui.ITEMS_PER_PAGE + slot;
        if (dataIndex >= filtered.size()) return;

        Material clickedMat = filtered.get(dataIndex);

        // Icon picker mode: single click fires the callback with the chosen material
        if (holder.isIconPickerMode() && holder.getOnIconPicked() != null) {
            // Icon picking skips the air and blacklist check below: the close is scheduled and the
            // callback receives the material at once.
            SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
            holder.getOnIconPicked().accept(clickedMat);
            return;
        }

        // Air and blacklisted materials can be neither added nor removed in normal mode.
        if (clickedMat.isAir() || plugin.getShopConfig().isBlacklisted(clickedMat)) return;

        // Normal item-toggle mode: single-click toggles the item in the shop catalog
        ShopItem existing = plugin.getShopItemManager()
                .getItemByMaterialAndCategory(clickedMat, holder.getTargetCategoryId());

        // A click on a material already in the target category removes that entry. A click on one
        // not there creates it with the same defaults as a held custom item, without item data.
        if (existing != null) {
            plugin.getShopItemManager().deleteItem(existing.getId());
            SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                if (player.isOnline()) {
                    Messages.sendMessage(player, "admin-item-removed",
                            "{item}", PriceHistoryUtil.getDisplayName(new ItemStack(clickedMat)),
                            "{category}", String.valueOf(holder.getTargetCategoryId()));
                    ItemPickerGui.rebuild(holder, plugin);
                }
            }, 2L);
        } else {
            ShopItem newItem = new ShopItem.Builder()
                    .categoryId(holder.getTargetCategoryId())
                    .material(clickedMat)
                    .buyPrice(BigDecimal.TEN)
                    .sellPrice(BigDecimal.valueOf(5))
                    .stockMode(StockMode.fromString(plugin.getShopConfig().getDefaultStockMode()))
                    .maxStock(0)
                    .restockAmount(0)
                    .restockIntervalSeconds(0)
                    .sortOrder(nextSortOrder(holder.getTargetCategoryId()))
                    .enabled(true)
                    .build();
            plugin.getShopItemManager().createItem(newItem, restored ->
                SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    Messages.sendMessage(player,
                            restored ? "admin-item-restored" : "admin-item-added",
                            "{item}", PriceHistoryUtil.getDisplayName(new ItemStack(clickedMat)),
                            "{category}", String.valueOf(holder.getTargetCategoryId()));
                    ItemPickerGui.rebuild(holder, plugin);
                }, 2L)
            );
        }
    }

    // ========== Category Icon Picker GUI ==========

    private void handleCategoryIconPickerClick(Player player, CategoryIconPickerHolder holder, InventoryClickEvent event) {
        // The first 16 slots pick from PRESETS by slot index, so PRESETS needs at least 16
        // entries.
        if (!player.hasPermission("solneren.admin")) return;
        int slot = event.getRawSlot();
        int categoryId = holder.getCategoryId();

        // Preset icon slots (0–15)
        if (slot >= 0 && slot < 16) {
            Material chosen = CategoryIconPickerGui.PRESETS[slot];
            setCategoryIcon(player, categoryId, chosen);
            return;
        }

        // Search by name — open sign
        if (slot == CategoryIconPickerGui.SLOT_SEARCH) {
            SignInputUtil.requestInput(player, plugin,
                    Messages.get("sign-material"), Messages.get("sign-material-hint"), input -> {
                if (input == null || input.isEmpty()) {
                    CategoryIconPickerGui.open(player, plugin, categoryId);
                    return;
                }
                try {
                    // Input is trimmed and upper-cased to match an enum name, so oak_log finds
                    // OAK_LOG while oak log fails. An unknown name sends an error and reopens the
                    // icon picker.
                    Material mat = Material.valueOf(input.trim().toUpperCase());
                    setCategoryIcon(player, categoryId, mat);
                } catch (IllegalArgumentException e) {
                    Messages.sendMessage(player, "admin-invalid-material");
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                        if (player.isOnline()) CategoryIconPickerGui.open(player, plugin, categoryId);
                    }, 2L);
                }
            });
            return;
        }

        // Back to config
        if (slot == CategoryIconPickerGui.SLOT_BACK) {
            CategoryConfigGui.open(player, plugin, categoryId);
        }
    }

    /** Sets the category icon, saves it, and returns to CategoryConfigGui. */
    private void setCategoryIcon(Player player, int categoryId, Material icon) {
        // If the category no longer exists, nothing is saved and no menu opens.
        ShopCategory cat = plugin.getCategoryManager().getCategory(categoryId);
        if (cat == null) return;
        cat.setIcon(icon);
        plugin.getCategoryManager().updateCategory(cat);
        CategoryConfigGui.open(player, plugin, categoryId);
    }

    // ========== Category Config GUI ==========

    private void handleCategoryConfigClick(Player player, CategoryConfigHolder holder, InventoryClickEvent event) {
        if (!player.hasPermission("solneren.admin")) return;
        int slot = event.getRawSlot();
        int categoryId = holder.getCategoryId();

        // Slots 10 to 14 edit name, icon, permission, sort order and enabled; slot 22 goes back,
        // and other slots do nothing.
        switch (slot) {
            case 10 -> { // Display name — sign
                SignInputUtil.requestInput(player, plugin,
                        Messages.get("sign-category-name"), Messages.get("sign-category-name-hint"), input -> {
                    // Renaming rebuilds the internal name the same way as creation, so Iron Tools
                    // becomes iron_tools. A missing category returns without reopening the config
                    // menu.
                    if (input != null && !input.isEmpty()) {
                        ShopCategory category = plugin.getCategoryManager().getCategory(categoryId);
                        if (category == null) return;
                        category.setName(input.toLowerCase().replace(" ", "_"));
                        category.setDisplayName(input);
                        plugin.getCategoryManager().updateCategory(category);
                    }
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                        if (player.isOnline()) CategoryConfigGui.open(player, plugin, categoryId);
                    }, 2L);
                });
            }
            case 11 -> { // Icon — open the item picker in icon mode
                // The general item picker is reused for icons. The first callback saves the chosen
                // material and reopens this menu two ticks later; the second runs when the
                // picker's back button is used.
                ItemPickerGui.openAsIconPicker(player, plugin,
                    mat -> {
                        ShopCategory category = plugin.getCategoryManager().getCategory(categoryId);
                        if (category != null) {
                            category.setIcon(mat);
                            plugin.getCategoryManager().updateCategory(category);
                        }
                        SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                            if (player.isOnline()) CategoryConfigGui.open(player, plugin, categoryId);
                        }, 2L);
                    },
                    () -> CategoryConfigGui.open(player, plugin, categoryId)
                );
            }
            case 12 -> { // Permission — sign
                SignInputUtil.requestInput(player, plugin,
                        Messages.get("sign-permission"), Messages.get("sign-permission-hint"), input -> {
                    ShopCategory category = plugin.getCategoryManager().getCategory(categoryId);
                    if (category != null) {
                        // Blank input clears the permission; otherwise it is stored trimmed.
                        if (input == null || input.trim().isEmpty()) {
                            category.setPermission(null);
                        } else {
                            category.setPermission(input.trim());
                        }
                        plugin.getCategoryManager().updateCategory(category);
                    }
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                        if (player.isOnline()) CategoryConfigGui.open(player, plugin, categoryId);
                    }, 2L);
                });
            }
            case 13 -> { // Sort order — sign
                SignInputUtil.requestInput(player, plugin,
                        Messages.get("sign-sort-order"), Messages.get("sign-sort-order-hint"), input -> {
                    ShopCategory category = plugin.getCategoryManager().getCategory(categoryId);
                    if (category != null && input != null && !input.trim().isEmpty()) {
                        try {
                            // Any integer, negative included, is accepted as the sort order;
                            // non-numbers send invalid-number.
                            int order = Integer.parseInt(input.trim());
                            category.setSortOrder(order);
                            plugin.getCategoryManager().updateCategory(category);
                        } catch (NumberFormatException e) {
                            SchedulerUtil.runOnEntity(plugin, player, () -> Messages.sendMessage(player, "invalid-number"));
                        }
                    }
                    SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                        if (player.isOnline()) CategoryConfigGui.open(player, plugin, categoryId);
                    }, 2L);
                });
            }
            case 14 -> { // Enabled toggle
                ShopCategory cat = plugin.getCategoryManager().getCategory(categoryId);
                if (cat == null) return;
                // The toggle is redrawn in place from the updated category instead of reopening
                // the menu.
                cat.setEnabled(!cat.isEnabled());
                plugin.getCategoryManager().updateCategory(cat);
                holder.setCachedCategory(cat);
                CategoryConfigGui.refresh(holder);
            }
            case 22 -> AdminShopEditorGui.open(player, plugin, 0); // Back
        }
    }

    // ========== Price History GUI ==========

    private void handlePriceHistoryClick(Player player, PriceHistoryGuiHolder holder, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Back and close both close the menu; the three range slots switch between the range
        // modes.
        switch (slot) {
            case PriceHistoryGui.SLOT_BACK -> SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
            case PriceHistoryGui.SLOT_7D -> { // 7d
                // Range modes are 0 = 7d, 1 = 14d and 2 = 30d. A redraw happens only when
                // the mode actually changes.
                if (holder.getRangeMode() != 0) {
                    holder.setRangeMode(0);
                    PriceHistoryGui.refresh(player, plugin, holder);
                }
            }
            case PriceHistoryGui.SLOT_14D -> { // 14d
                if (holder.getRangeMode() != 1) {
                    holder.setRangeMode(1);
                    PriceHistoryGui.refresh(player, plugin, holder);
                }
            }
            case PriceHistoryGui.SLOT_30D -> { // 30d
                if (holder.getRangeMode() != 2) {
                    holder.setRangeMode(2);
                    PriceHistoryGui.refresh(player, plugin, holder);
                }
            }
            case PriceHistoryGui.SLOT_CLOSE -> SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
            default -> {}
        }
    }
}
