/*
 * Holds the state of one item picker menu: its target shop category, page, chosen subcategory,
 * cached material list, search query, mode and icon-picker callbacks. ItemPickerGui writes these
 * fields before building a view and reads them while drawing, and the inventory stored here is the
 * one rebuild redraws. A null subcategory means the category view is showing.
 */
package com.solneren.gui.admin;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ItemPickerHolder implements InventoryHolder {

    private Inventory inventory;
    /**
     * Fixed for the life of the holder; the icon picker uses -1.
     */
    private final int targetCategoryId;
    /**
     * May be set out of range; the browse view clamps it and writes the clamped value back.
     */
    private int page;

    private ItemPickerSubCategory currentSubCategory;
    /**
     * Null until openBrowse fills it; the setter stores the given list itself.
     */
    private List<Material> cachedMaterials;
    private String searchQuery;

    public enum PickerMode {
        ADD_TO_CATEGORY, PICK_ICON
    }

    /**
     * Stays ADD_TO_CATEGORY unless the icon picker entry point switches it.
     */
    private PickerMode pickerMode = PickerMode.ADD_TO_CATEGORY;
    private java.util.function.Consumer<Material> onIconPicked;
    private Runnable onIconPickerCancel;

    public ItemPickerHolder(int targetCategoryId) {
        this.targetCategoryId = targetCategoryId;
        this.page = 0;
        this.currentSubCategory = null;
        this.searchQuery = null;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public int getTargetCategoryId() {
        return targetCategoryId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public ItemPickerSubCategory getCurrentSubCategory() {
        return currentSubCategory;
    }

    public void setCurrentSubCategory(ItemPickerSubCategory cat) {
        this.currentSubCategory = cat;
    }

    public List<Material> getCachedMaterials() {
        return cachedMaterials;
    }

    public void setCachedMaterials(List<Material> mats) {
        this.cachedMaterials = mats;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String q) {
        this.searchQuery = q;
    }

    /**
     * Any set subcategory, including CUSTOM_ITEMS, counts as browse mode.
     */
    public boolean isCategoryMode() {
        return currentSubCategory == null;
    }

    public PickerMode getPickerMode() {
        return pickerMode;
    }

    public void setPickerMode(PickerMode mode) {
        this.pickerMode = mode;
    }

    public java.util.function.Consumer<Material> getOnIconPicked() {
        return onIconPicked;
    }

    public void setOnIconPicked(java.util.function.Consumer<Material> callback) {
        this.onIconPicked = callback;
    }

    public boolean isIconPickerMode() {
        return pickerMode == PickerMode.PICK_ICON;
    }

    public Runnable getOnIconPickerCancel() {
        return onIconPickerCancel;
    }

    public void setOnIconPickerCancel(Runnable cancel) {
        this.onIconPickerCancel = cancel;
    }
}
