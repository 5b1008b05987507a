/*
 * Builds six-row chest menus that let a player pick a block or item type, either to add to a shop
 * category or to choose an icon for a callback. A fresh picker starts in the category view, which
 * shows one button per ItemPickerSubCategory with its material count, plus search and back
 * buttons. openBrowse switches to a paged list of the chosen subcategory's materials, optionally
 * filtered by a search query, and marks those already in the target category. All menu state lives
 * in the ItemPickerHolder attached to the inventory. rebuild redraws that same inventory, choosing
 * the view by whether a subcategory is set.
 */
package com.solneren.gui.admin;

import com.solneren.SolneRenPlugin;
import com.solneren.config.GuiConfig;
import com.solneren.model.ShopItem;
import com.solneren.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ItemPickerGui {

    /**
     * Materials fill slots 0–44, the top five rows; the bottom row, slots 45–53, is kept for
     * filler and navigation buttons.
     */
    public static final int ITEMS_PER_PAGE = 45;
    /**
     * Eleven slots: the i-th enum constant goes in the i-th slot, so any subcategory past the
     * eleventh gets no button.
     */
    public static final int[] CATEGORY_SLOTS = {10, 12, 14, 16, 19, 21, 23, 25, 29, 31, 33};

    private ItemPickerGui() {}

    /**
     * Same as the four-argument overload with no cancel callback.
     */
    public static void openAsIconPicker(Player player, SolneRenPlugin plugin, java.util.function.Consumer<Material> onPick) {
        openAsIconPicker(player, plugin, onPick, null);
    }

    public static void openAsIconPicker(Player player, SolneRenPlugin plugin, java.util.function.Consumer<Material> onPick, Runnable onCancel) {
        // The icon picker has no shop category, so the holder gets -1 as its target id; PICK_ICON
        // mode also picks the "Pick an Icon" title when browsing later.
        ItemPickerHolder holder = new ItemPickerHolder(-1);
        holder.setPickerMode(ItemPickerHolder.PickerMode.PICK_ICON);
        holder.setOnIconPicked(onPick);
        holder.setOnIconPickerCancel(onCancel);

        // 54 slots make six rows; passing the holder ties this inventory to the holder's state.
        Inventory inv = Bukkit.createInventory(holder, 54,
                GuiConfig.parseText("<dark_gray>Pick an Icon"));
        // rebuild later reads the inventory back from the holder, so it must be stored before
        // anything redraws it.
        holder.setInventory(inv);

        buildCategoryView(inv, holder, plugin);

        // The inventory is fully built before the open call is handed to SchedulerUtil.runOnEntity
        // for this player.
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    /**
     * Opens the category view in the default ADD_TO_CATEGORY mode, aimed at the given shop
     * category.
     */
    public static void open(Player player, SolneRenPlugin plugin, int targetCategoryId) {
        ItemPickerHolder holder = new ItemPickerHolder(targetCategoryId);

        Inventory inv = Bukkit.createInventory(holder, 54,
                GuiConfig.parseText("<dark_gray>Item Picker"));
        holder.setInventory(inv);

        buildCategoryView(inv, holder, plugin);

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    /**
     * Reuses the caller's holder, so mode, callbacks and target category carry over, but builds a
     * new inventory and replaces the holder's stored one.
     */
    public static void openBrowse(Player player, SolneRenPlugin plugin,
                                   ItemPickerHolder existing,
                                   ItemPickerSubCategory subCat, int page, String searchQuery) {
        existing.setCurrentSubCategory(subCat);
        existing.setPage(page);
        existing.setSearchQuery(searchQuery);

        ItemPickerHolder holder = existing;

        // With no subcategory the cached list is left as it was; CUSTOM_ITEMS gets an empty list
        // because its view shows a single button instead of materials.
        if (subCat == null || subCat == ItemPickerSubCategory.CUSTOM_ITEMS) {
            if (subCat == ItemPickerSubCategory.CUSTOM_ITEMS) {
                holder.setCachedMaterials(List.of());
            }
        } else if (searchQuery != null && !searchQuery.isEmpty() && subCat == ItemPickerSubCategory.MISCELLANEOUS) {
            // A search started from Miscellaneous runs over every classified material
            Map<ItemPickerSubCategory, List<Material>> classified = ItemPickerSubCategory.classifyAll();
            List<Material> allMats = new ArrayList<>();
            for (List<Material> list : classified.values()) {
                allMats.addAll(list);
            }
            // Sorting by enum name puts the merged lists into one alphabetical order instead of
            // grouping them by subcategory.
            allMats.sort(Comparator.comparing(Enum::name));
            holder.setCachedMaterials(allMats);
        } else {
            Map<ItemPickerSubCategory, List<Material>> classified = ItemPickerSubCategory.classifyAll();
            // A subcategory missing from the classification gets an empty list instead of null.
            holder.setCachedMaterials(new ArrayList<>(classified.getOrDefault(subCat, List.of())));
        }

        // The title follows the holder's mode, so an icon picker keeps its title after moving into
        // a subcategory.
        String title = holder.isIconPickerMode() ? "<dark_gray>Pick an Icon" : "<dark_gray>Item Picker";
        Inventory inv = Bukkit.createInventory(holder, 54, GuiConfig.parseText(title));
        holder.setInventory(inv);

        buildBrowseView(inv, holder, plugin);

        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    /**
     * Redraws in place without reopening, so the holder's inventory must already be set by one of
     * the open methods. The cached materials are not reloaded here; a changed query or page is
     * applied to the existing cache.
     */
    public static void rebuild(ItemPickerHolder holder, SolneRenPlugin plugin) {
        Inventory inv = holder.getInventory();
        inv.clear();

        if (holder.isCategoryMode()) {
            buildCategoryView(inv, holder, plugin);
        } else {
            buildBrowseView(inv, holder, plugin);
        }
    }

    private static void buildCategoryView(Inventory inv, ItemPickerHolder holder, SolneRenPlugin plugin) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(Component.empty()));
        // Every slot gets a nameless pane first; subcategory icons and buttons then overwrite
        // their own slots.
        for (int i = 0; i < 54; i++) inv.setItem(i, filler);

        ItemPickerSubCategory[] cats = ItemPickerSubCategory.values();
        // Used only here to show each subcategory's material count in its lore.
        Map<ItemPickerSubCategory, List<Material>> classified = ItemPickerSubCategory.classifyAll();

        for (int i = 0; i < cats.length && i < CATEGORY_SLOTS.length; i++) {
            ItemPickerSubCategory cat = cats[i];
            int count = classified.getOrDefault(cat, List.of()).size();

            ItemStack icon = new ItemStack(cat.getIcon());
            icon.editMeta(meta -> {
                meta.displayName(Component.text(cat.getDisplayName(),
                        net.kyori.adventure.text.format.NamedTextColor.YELLOW)
                        .decoration(TextDecoration.ITALIC, false));
                List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
                // Custom items come from the player's hand, so this button shows an instruction
                // instead of a count.
                if (cat == ItemPickerSubCategory.CUSTOM_ITEMS) {
                    lore.add(Component.text("Hold an item and click",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false));
                } else {
                    lore.add(Component.text(count + " items",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false));
                }
                lore.add(Component.text("Click to browse",
                        net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY)
                        .decoration(TextDecoration.ITALIC, false));
                meta.lore(lore);
            });
            inv.setItem(CATEGORY_SLOTS[i], icon);
        }

        ItemStack searchBtn = new ItemStack(Material.OAK_SIGN);
        searchBtn.editMeta(meta -> {
            meta.displayName(Component.text("Search Items",
                    net.kyori.adventure.text.format.NamedTextColor.GREEN)
                    .decoration(TextDecoration.ITALIC, false));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(Component.text("Click to search by name",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
        });
        // The search and back buttons sit in slots 49 and 48, the same slots the browse view's nav
        // bar uses.
        inv.setItem(49, searchBtn);

        ItemStack backBtn = new ItemStack(Material.SPECTRAL_ARROW);
        backBtn.editMeta(meta -> meta.displayName(Component.text("Back to Category Editor",
                net.kyori.adventure.text.format.NamedTextColor.RED)
                .decoration(TextDecoration.ITALIC, false)));
        inv.setItem(48, backBtn);
    }

    private static void buildBrowseView(Inventory inv, ItemPickerHolder holder, SolneRenPlugin plugin) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(Component.empty()));
        // Only the bottom row is filled; material slots start empty on a new inventory, and
        // rebuild clears them first.
        for (int i = 45; i < 54; i++) inv.setItem(i, filler);

        // Passing 0 of 0 pages makes both page checks in buildNavBar false, so no page arrows
        // appear.
        if (holder.getCurrentSubCategory() == ItemPickerSubCategory.CUSTOM_ITEMS) {
            buildCustomItemsView(inv, holder);
            buildNavBar(inv, holder, 0, 0);
            return;
        }

        List<Material> materials = holder.getCachedMaterials();
        // A holder whose cache was never set is shown as an empty list.
        if (materials == null) materials = List.of();

        List<Material> filtered = materials;
        if (holder.getSearchQuery() != null && !holder.getSearchQuery().isEmpty()) {
            // Matching is a case-insensitive substring test on the enum name: "oak" becomes "OAK"
            // and matches OAK_LOG and DARK_OAK_DOOR. A space is not turned into an underscore, so
            // "oak log" matches nothing.
            String query = holder.getSearchQuery().toUpperCase();
            filtered = materials.stream()
                    .filter(m -> m.name().contains(query))
                    .collect(java.util.stream.Collectors.toList());
        }

        // At least one page even when empty: 100 materials give ceil(100 / 45) = 3 pages, and 0
        // give 1.
        int totalPages = Math.max(1, (int) Math.ceil(filtered.size() / (double) ITEMS_PER_PAGE));
        // Clamps a stale or out-of-range page and stores it back; page 5 with 3 pages becomes 2,
        // and -1 becomes 0.
        int safePage = Math.max(0, Math.min(holder.getPage(), totalPages - 1));
        holder.setPage(safePage);

        // Page 2 covers indices 90 to 134, cut to 99 when there are 100 materials.
        int startIndex = safePage * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, filtered.size());

        // Materials already sold in the target category are collected once so each icon can be
        // checked in constant time.
        List<ShopItem> existingItems = plugin.getShopItemManager().getItemsByCategory(holder.getTargetCategoryId());
        Set<Material> existingMaterials = existingItems.stream()
                .map(ShopItem::getMaterial)
                .collect(java.util.stream.Collectors.toSet());

        for (int i = startIndex; i < endIndex; i++) {
            Material mat = filtered.get(i);
            // The offset within the page is the slot, so page 2 puts index 90 in slot 0.
            int slot = i - startIndex;

            ItemStack icon = new ItemStack(mat);
            boolean alreadyInShop = existingMaterials.contains(mat);
            icon.editMeta(meta -> {
                String prettyName = formatMaterialName(mat.name());
                meta.displayName(Component.text(prettyName,
                        alreadyInShop ? net.kyori.adventure.text.format.NamedTextColor.GREEN
                                : net.kyori.adventure.text.format.NamedTextColor.WHITE)
                        .decoration(TextDecoration.ITALIC, false));
                List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
                if (alreadyInShop) {
                    lore.add(Component.text("Already in shop",
                            net.kyori.adventure.text.format.NamedTextColor.GREEN)
                            .decoration(TextDecoration.ITALIC, false));
                    lore.add(Component.text("Click to remove",
                            net.kyori.adventure.text.format.NamedTextColor.RED)
                            .decoration(TextDecoration.ITALIC, false));
                    // Glint, green name and removal lore mark items already in the shop.
                    meta.setEnchantmentGlintOverride(true);
                } else {
                    lore.add(Component.text("Click to add to shop",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false));
                }
                meta.lore(lore);
            });
            inv.setItem(slot, icon);
        }

        buildNavBar(inv, holder, safePage, totalPages);
    }

    private static void buildCustomItemsView(Inventory inv, ItemPickerHolder holder) {
        ItemStack holdItem = new ItemStack(Material.CHEST);
        holdItem.editMeta(meta -> {
            meta.displayName(Component.text("Add Custom Item",
                    net.kyori.adventure.text.format.NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(Component.text("Hold an item in your hand",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("and click here to add it",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
        });
        inv.setItem(22, holdItem);
    }

    /**
     * Back goes in slot 48 and search in 49; the page arrows in 45 and 53 replace filler only when
     * there is a page in that direction.
     */
    private static void buildNavBar(Inventory inv, ItemPickerHolder holder, int currentPage, int totalPages) {
        ItemStack backBtn = new ItemStack(Material.SPECTRAL_ARROW);
        backBtn.editMeta(meta -> {
            meta.displayName(Component.text("Back",
                    net.kyori.adventure.text.format.NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(Component.text("Return to categories",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
        });
        inv.setItem(48, backBtn);

        ItemStack searchBtn = new ItemStack(Material.OAK_SIGN);
        searchBtn.editMeta(meta -> {
            meta.displayName(Component.text("Search",
                    net.kyori.adventure.text.format.NamedTextColor.GREEN)
                    .decoration(TextDecoration.ITALIC, false));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            // The current filter is shown for any non-null query, including an empty string.
            if (holder.getSearchQuery() != null) {
                lore.add(Component.text("Current: " + holder.getSearchQuery(),
                        net.kyori.adventure.text.format.NamedTextColor.YELLOW)
                        .decoration(TextDecoration.ITALIC, false));
                lore.add(Component.text("Click to change filter",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                lore.add(Component.text("Click to filter by name",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(lore);
        });
        inv.setItem(49, searchBtn);

        if (currentPage > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            prev.editMeta(meta -> meta.displayName(Component.text("Previous Page",
                    net.kyori.adventure.text.format.NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false)));
            inv.setItem(45, prev);
        }

        // With 3 pages, page 2 gets no next arrow and page 0 gets no previous arrow.
        if (currentPage < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            next.editMeta(meta -> meta.displayName(Component.text("Next Page",
                    net.kyori.adventure.text.format.NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false)));
            inv.setItem(53, next);
        }
    }

    /**
     * Turns an enum name into title case words: "DARK_OAK_LOG" becomes "Dark Oak Log". A space
     * goes before every part after the first, even an empty one from a double underscore.
     */
    private static String formatMaterialName(String name) {
        String[] parts = name.toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!sb.isEmpty()) sb.append(' ');
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0)));
                sb.append(part.substring(1));
            }
        }
        return sb.toString();
    }
}
