/*
 * Keeps an in-memory copy of shop items, keyed by id, plus a per-category list index, and mirrors
 * changes to storage on background tasks. loadAll fills both maps from storage and replaces
 * non-positive stock and restock settings with config defaults. Lookups read only the maps.
 * Create, update, delete and bulk price changes write the id map first and then rebuild the
 * affected category lists from it. Update, delete and bulk changes alter the cache on the calling
 * thread before the storage write runs, so callers see the new state before it is persisted.
 */
package com.solneren.manager;

import com.solneren.SolneRenPlugin;
import com.solneren.config.ShopConfig;
import com.solneren.model.ShopItem;
import com.solneren.util.MoneyUtil;
import com.solneren.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Material;

public class ShopItemManager {

    private final SolneRenPlugin plugin;
    /**
     * Keyed by item id; rebuildCategoryIndex derives category lists from this map, so it must be
     * updated first.
     */
    private final Map<Integer, ShopItem> itemCache = new ConcurrentHashMap<>();
    /**
     * Category id to its items, unsorted and including disabled ones; the getters sort and filter
     * on each read. rebuildCategoryIndex swaps in a new list rather than editing the old one,
     * while loadAll appends to fresh lists during the load.
     */
    private final Map<Integer, List<ShopItem>> categoryIndex = new ConcurrentHashMap<>();

    public ShopItemManager(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears both maps before refilling, so items storage no longer returns drop out on reload. A
     * max stock, restock amount or restock interval of zero or less is replaced with its config
     * default; for example, max stock 0 becomes getDefaultItemMaxStock().
     */
    public void loadAll() {
        List<ShopItem> items = plugin.getStorage().getAllEnabledItems();
        itemCache.clear();
        categoryIndex.clear();
        ShopConfig cfg = plugin.getShopConfig();
        for (ShopItem item : items) {
            if (item.getMaxStock() <= 0) {
                item.setMaxStock(cfg.getDefaultItemMaxStock());
            }
            if (item.getRestockAmount() <= 0) {
                item.setRestockAmount(cfg.getDefaultRestockAmount());
            }
            if (item.getRestockIntervalSeconds() <= 0) {
                item.setRestockIntervalSeconds(cfg.getDefaultRestockInterval());
            }
            itemCache.put(item.getId(), item);
            categoryIndex.computeIfAbsent(item.getCategoryId(), k -> new ArrayList<>()).add(item);
        }
        plugin.getLogger().info("Loaded " + itemCache.size() + " shop items.");
    }

    public ShopItem getItem(int id) {
        return itemCache.get(id);
    }

    /**
     * Returns a new list of enabled items in ascending sortOrder, so callers can change it without
     * touching the index; an unknown category yields an empty list.
     */
    public List<ShopItem> getItemsByCategory(int categoryId) {
        return categoryIndex.getOrDefault(categoryId, Collections.emptyList())
                .stream()
                .filter(ShopItem::isEnabled)
                .sorted(Comparator.comparingInt(ShopItem::getSortOrder))
                .collect(Collectors.toList());
    }

    /**
     * Same as getItemsByCategory but keeps disabled items.
     */
    public List<ShopItem> getAllItemsByCategory(int categoryId) {
        return categoryIndex.getOrDefault(categoryId, Collections.emptyList())
                .stream()
                .sorted(Comparator.comparingInt(ShopItem::getSortOrder))
                .collect(Collectors.toList());
    }

    /**
     * Picks the enabled item of this material with the highest sell price, among those whose
     * category the category manager still returns. A null sell price counts as zero, and ties go
     * to the lowest id. min over a descending comparator yields the highest price, so prices 5 (id
     * 9), 5 (id 3) and 2 resolve to id 3. Returns null when nothing matches.
     */
    public ShopItem getItemByMaterial(Material material) {
        Comparator<ShopItem> bySellPriceDesc = Comparator.comparing(
                (ShopItem i) -> i.getSellPrice() != null ? i.getSellPrice() : BigDecimal.ZERO,
                Comparator.reverseOrder()
        );
        Comparator<ShopItem> byIdAsc = Comparator.comparingInt(ShopItem::getId);
        return itemCache.values().stream()
                .filter(i -> i.isEnabled() && i.getMaterial() == material &&
                        plugin.getCategoryManager().getCategory(i.getCategoryId()) != null)
                .min(bySellPriceDesc.thenComparing(byIdAsc))
                .orElse(null);
    }

    /**
     * First enabled item of the material in the category's sortOrder, or null.
     */
    public ShopItem getItemByMaterialAndCategory(Material material, int categoryId) {
        return getItemsByCategory(categoryId).stream()
                .filter(i -> i.getMaterial() == material)
                .findFirst()
                .orElse(null);
    }

    /**
     * Same as the two-argument form, with no result callback.
     */
    public void createItem(ShopItem item) {
        createItem(item, null);
    }

    /**
     * Runs entirely on an async task, so the cache changes only after this returns, and the
     * callback runs on that async thread. If storage holds a soft-deleted item with the same
     * category and material, that row is restored and its object is cached instead of the given
     * one, and the callback gets true. Otherwise the given item is saved, takes the id storage
     * returns, and the callback gets false. A null material skips the soft-delete lookup.
     */
    public void createItem(ShopItem item, Consumer<Boolean> onResult) {
        SchedulerUtil.runAsync(plugin, () -> {
            String matName = item.getMaterial() != null ? item.getMaterial().name() : null;
            ShopItem soft = matName != null ? plugin.getStorage().findSoftDeletedItem(item.getCategoryId(), matName) : null;
            if (soft != null) {
                plugin.getStorage().restoreSoftDeletedItem(soft.getId());
                soft.setEnabled(true);
                itemCache.put(soft.getId(), soft);
                // Rebuilt, so the disabled object of the same id leaves the category's list.
                rebuildCategoryIndex(soft.getCategoryId());
                if (onResult != null) onResult.accept(true);
            } else {
                int id = plugin.getStorage().saveShopItem(item);
                // The id must be set before caching, because it is the cache key and later updates
                // look items up by it.
                item.setId(id);
                itemCache.put(id, item);
                // A new list replaces the old one, so readers on other threads never see it change.
                rebuildCategoryIndex(item.getCategoryId());
                if (onResult != null) onResult.accept(false);
            }
        });
    }

    /**
     * Updates the cache and index on the calling thread, then persists in the background.
     */
    public void updateItem(ShopItem item) {
        itemCache.put(item.getId(), item);
        // A changed category id leaves the item in its former category's list, so that is rebuilt too.
        categoryIndex.forEach((categoryId, items) -> {
            // categoryId is a boxed Integer, so != unboxes it and compares by value rather than by
            // reference.
            if (categoryId != item.getCategoryId() && items.stream().anyMatch(i -> i.getId() == item.getId())) {
                rebuildCategoryIndex(categoryId);
            }
        });
        rebuildCategoryIndex(item.getCategoryId());
        SchedulerUtil.runAsync(plugin, () -> plugin.getStorage().updateShopItem(item));
    }

    /**
     * An unknown id skips the rebuild but still sends the delete to storage.
     */
    public void deleteItem(int id) {
        ShopItem removed = itemCache.remove(id);
        if (removed != null) {
            rebuildCategoryIndex(removed.getCategoryId());
        }
        SchedulerUtil.runAsync(plugin, () -> plugin.getStorage().deleteShopItem(id));
    }

    /**
     * Drops the category's list and every cached item in it, editing the index directly instead of
     * rebuilding; no storage call is made here.
     */
    public void removeItemsByCategory(int categoryId) {
        categoryIndex.remove(categoryId);
        itemCache.values().removeIf(i -> i.getCategoryId() == categoryId);
    }

    /**
     * Rebuilt from the cache rather than patched. An empty category is dropped so lookups fall
     * back to the empty list. Rebuilds run one at a time, so the last one has seen every earlier
     * cache change, whichever thread made it.
     */
    private synchronized void rebuildCategoryIndex(int categoryId) {
        // Scans every cached item, so each rebuild costs time in proportion to the cache size.
        List<ShopItem> items = itemCache.values().stream()
                .filter(i -> i.getCategoryId() == categoryId)
                .collect(Collectors.toList());
        if (items.isEmpty()) {
            categoryIndex.remove(categoryId);
        } else {
            categoryIndex.put(categoryId, items);
        }
    }

    /**
     * Returns the live values view, not a copy: it reflects later changes, iteration is weakly
     * consistent, and removals through it edit the cache.
     */
    public Collection<ShopItem> getAllItems() {
        return itemCache.values();
    }

    /**
     * percentChange 10 gives factor 1.1, and -25 gives 0.75. Each selected non-null price is
     * multiplied, rounded by MoneyUtil.round, then clamped to the config min and max; for example,
     * a buy price of 20.00 at +10% becomes 22.00 unless that exceeds the max. Items are changed in
     * place. The count includes every item with a selected non-null price, even when clamping
     * leaves its value unchanged.
     */
    public int bulkAdjustPrices(double percentChange, boolean adjustBuy, boolean adjustSell) {
        // BigDecimal.valueOf uses the double's string form, so 1.1 stays exactly 1.1 rather than
        // its binary expansion.
        BigDecimal factor = BigDecimal.valueOf(1.0 + percentChange / 100.0);
        BigDecimal minPrice = plugin.getShopConfig().getMinPrice();
        BigDecimal maxPrice = plugin.getShopConfig().getMaxPrice();

        List<ShopItem> modified = new ArrayList<>();
        for (ShopItem item : getAllItems()) {
            boolean changed = false;
            if (adjustBuy && item.getBuyPrice() != null) {
                BigDecimal newBuy = MoneyUtil.round(item.getBuyPrice().multiply(factor));
                newBuy = newBuy.max(minPrice).min(maxPrice);
                item.setBuyPrice(newBuy);
                // A dynamically priced item with an existing base has that base reset to the new
                // price; a null base stays null.
                if (item.isDynamicPricing() && item.getDynamicBuyBase() != null) {
                    item.setDynamicBuyBase(newBuy);
                }
                changed = true;
            }
            if (adjustSell && item.getSellPrice() != null) {
                BigDecimal newSell = MoneyUtil.round(item.getSellPrice().multiply(factor));
                newSell = newSell.max(minPrice).min(maxPrice);
                item.setSellPrice(newSell);
                if (item.isDynamicPricing() && item.getDynamicSellBase() != null) {
                    item.setDynamicSellBase(newSell);
                }
                changed = true;
            }
            if (changed) {
                itemCache.put(item.getId(), item);
                modified.add(item);
            }
        }

        if (modified.isEmpty()) return 0;

        // Each affected category is rebuilt once, however many of its items changed.
        Set<Integer> affectedCategories = new HashSet<>();
        for (ShopItem item : modified) {
            affectedCategories.add(item.getCategoryId());
        }
        for (int catId : affectedCategories) {
            rebuildCategoryIndex(catId);
        }

        // A single batched storage write covers all modified items, and it runs after the cache
        // already shows the new prices.
        SchedulerUtil.runAsync(plugin, () -> plugin.getStorage().bulkUpdateShopItems(modified));
        return modified.size();
    }
}
