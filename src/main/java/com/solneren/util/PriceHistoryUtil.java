package com.solneren.util;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item names for players and the keys price history is stored under. The key functions read only
 * the item's type, so they are safe in async tasks.
 */
public final class PriceHistoryUtil {

    private PriceHistoryUtil() {}

    /**
     * Plain text for messages, GUI names and sign lines: the item's own display name when it has
     * one, otherwise its material in words. A null item, which a shop item whose data no longer
     * deserializes gives, reads "Unknown", as the chest shop sign and list already show it.
     */
    public static String getDisplayName(ItemStack item) {
        if (item == null) return "Unknown";
        // hasItemMeta first, so a plain item is not given a meta just to be asked for a name.
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                return PlainTextComponentSerializer.plainText().serialize(meta.displayName());
            }
        }
        return formatMaterialName(item.getType());
    }

    /**
     * The key is the material's alone, whatever the item's name or other data. The admin shop
     * records a buy with the display item's key and a sale of the same shop item with its
     * material's key, and the chart reads the display item's key; the two only meet if an item's
     * key is its material's key.
     */
    public static String keyFromItem(ItemStack item) {
        return keyFromMaterial(item.getType());
    }

    public static String keyFromMaterial(Material material) {
        return material.name();
    }

    /**
     * DIAMOND_SWORD becomes "Diamond Sword". Empty segments (a doubled underscore) are skipped
     * rather than failing.
     */
    private static String formatMaterialName(Material material) {
        StringBuilder sb = new StringBuilder();
        for (String word : material.name().toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
