/*
 * Keeps shop categories in an in-memory map keyed by id. loadAll fills the map from storage, reads
 * touch only the map, and changes are written to storage asynchronously. A new category enters the
 * map only after storage assigns its id. Updates and deletes change the map first and write later.
 * A delete also drops the category's items from the item manager.
 */
package com.solneren.manager;

import com.solneren.SolneRenPlugin;
import com.solneren.model.ShopCategory;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CategoryManager {

    private final SolneRenPlugin plugin;
    private final Map<Integer, ShopCategory> cache = new ConcurrentHashMap<>();

    public CategoryManager(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        List<ShopCategory> categories = plugin.getStorage().getAllCategories();
        // The map is cleared only after the storage read returns, so if that read throws, the
        // previous contents stay.
        cache.clear();
        for (ShopCategory c : categories) {
            cache.put(c.getId(), c);
        }
        plugin.getLogger().info("Loaded " + cache.size() + " shop categories.");
    }

    public ShopCategory getCategory(int id) {
        return cache.get(id);
    }

    public List<ShopCategory> getAllCategories() {
        return new ArrayList<>(cache.values());
    }

    public List<ShopCategory> getCategoriesSorted() {
        // Disabled categories are left out. The rest sort by sortOrder, then by name, so at equal
        // order "Armor" comes before "Tools".
        return cache.values().stream()
                .filter(ShopCategory::isEnabled)
                .sorted(Comparator.comparingInt(ShopCategory::getSortOrder)
                        .thenComparing(ShopCategory::getName))
                .collect(Collectors.toList());
    }

    public void createCategory(ShopCategory category) {
        // Until the async save returns, the category has no id and is not in the map, so looking
        // it up right after creating it finds nothing.
        SchedulerUtil.runAsync(plugin, () -> {
            int id = plugin.getStorage().saveCategory(category);
            category.setId(id);
            cache.put(id, category);
        });
    }

    public void updateCategory(ShopCategory category) {
        cache.put(category.getId(), category);
        SchedulerUtil.runAsync(plugin, () -> plugin.getStorage().updateCategory(category));
    }

    public void deleteCategory(int id) {
        cache.remove(id);
        plugin.getShopItemManager().removeItemsByCategory(id);
        // Items are soft-deleted before the category row is deleted.
        SchedulerUtil.runAsync(plugin, () -> {
            plugin.getStorage().softDeleteItemsByCategory(id);
            plugin.getStorage().deleteCategory(id);
        });
    }

    public int size() {
        return cache.size();
    }
}
