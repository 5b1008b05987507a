package com.solneren.model;

import org.bukkit.Material;

/**
 * A shop category. The slot starts at -1, which means "no fixed slot": the main menu places such a
 * category automatically, and the builder never sets one.
 */
public class ShopCategory {

    private int id;
    private String name;
    /** MiniMessage markup; null falls back to the name. */
    private String displayName;
    /** Null is shown as a chest. */
    private Material icon;
    /** Null or empty means every player may open the category. */
    private String permission;
    private int sortOrder;
    /** 0..53 is a fixed main-menu slot; anything else is placed automatically. */
    private int slot = -1;
    private boolean enabled;

    public ShopCategory() {}

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public Material getIcon() { return icon; }
    public String getPermission() { return permission; }
    public int getSortOrder() { return sortOrder; }
    public int getSlot() { return slot; }
    public boolean isEnabled() { return enabled; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setIcon(Material icon) { this.icon = icon; }
    public void setPermission(String permission) { this.permission = permission; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public void setSlot(int slot) { this.slot = slot; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Enabled by default, like ShopItem's builder. The id comes from storage after saving.
     */
    public static class Builder {
        private String name;
        private String displayName;
        private Material icon;
        private int sortOrder;
        private boolean enabled = true;

        public Builder() {}

        public Builder name(String name) { this.name = name; return this; }
        public Builder displayName(String displayName) { this.displayName = displayName; return this; }
        public Builder icon(Material icon) { this.icon = icon; return this; }
        public Builder sortOrder(int sortOrder) { this.sortOrder = sortOrder; return this; }
        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }

        public ShopCategory build() {
            ShopCategory category = new ShopCategory();
            category.setName(name);
            category.setDisplayName(displayName);
            category.setIcon(icon);
            category.setSortOrder(sortOrder);
            category.setEnabled(enabled);
            return category;
        }
    }
}
