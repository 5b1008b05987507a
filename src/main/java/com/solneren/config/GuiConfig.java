/*
 * Wraps one loaded GUI YAML definition and turns its keys into an inventory size, titles, filler
 * items, named item stacks and slot arrays, with a fixed default for each missing or invalid
 * value. All configured text (titles, item names, lore) goes through parseText, which scans each
 * string to pick MiniMessage, section-sign legacy or ampersand legacy parsing. Slot settings go
 * through parseSlotRange, which accepts single numbers, inclusive ranges and comma lists. Each
 * instance reads only the configuration it was given.
 */
package com.solneren.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Holds a loaded GUI YAML config file and provides easy access to its values.
 * Handles both MiniMessage and legacy color formats automatically.
 */
public class GuiConfig {

    /**
     * Shared instance over a blank configuration, so every getter returns its default, such as
     * size 54 and title "Shop".
     */
    public static final GuiConfig EMPTY = new GuiConfig(new YamlConfiguration());

    private final YamlConfiguration config;

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_AMP = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    /**
     * Matches an ampersand followed by a hex digit, a format letter k-o, r or x, in either case.
     */
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    /**
     * Matches '<' followed by a letter, underscore, slash, '!' or '#', up to the next '>', so
     * "<red>" counts as a tag but "a < b > c" does not.
     */
    private static final Pattern MINIMESSAGE_PATTERN = Pattern.compile("<[a-zA-Z_/!#][^>]*>");

    public GuiConfig(YamlConfiguration config) {
        this.config = config;
    }

    public int getSize() {
        return config.getInt("size", 54);
    }

    public String getTitle() {
        return config.getString("title", "Shop");
    }

    public String getTitle(String... placeholders) {
        String title = getTitle();
        // Placeholders come in key/value pairs, and an odd trailing key is ignored. With
        // {"{page}", "2"}, both "{page}" and "%page%" in the title become "2".
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            title = title.replace(placeholders[i], placeholders[i + 1]);
            // Support both {placeholder} and %placeholder% formats
            String key = placeholders[i];
            if (key.startsWith("{") && key.endsWith("}")) {
                title = title.replace("%" + key.substring(1, key.length() - 1) + "%", placeholders[i + 1]);
            } else if (key.startsWith("%") && key.endsWith("%")) {
                title = title.replace("{" + key.substring(1, key.length() - 1) + "}", placeholders[i + 1]);
            }
        }
        return title;
    }

    public Component getTitleComponent(String... placeholders) {
        String title = getTitle(placeholders);
        return parseText(title);
    }

    /**
     * Parse a string to a Component, auto-detecting legacy vs MiniMessage format.
     */
    public static Component parseText(String text) {
        if (text == null || text.isEmpty()) return Component.empty();

        boolean hasMiniTags = MINIMESSAGE_PATTERN.matcher(text).find();
        boolean hasLegacyAmp = LEGACY_PATTERN.matcher(text).find();
        boolean hasSectionSign = text.indexOf('\u00A7') >= 0;

        // MiniMessage wins whenever a tag is present. Legacy codes are removed first so they do
        // not show up as literal text: "<red>&lHi" is parsed as "<red>Hi".
        if (hasMiniTags) {
            // Strip old legacy formatting before MiniMessage parsing
            if (hasSectionSign) {
                text = text.replaceAll("\u00A7[0-9a-fk-orxA-FK-ORX]", "");
            }
            if (hasLegacyAmp) {
                text = text.replaceAll("&([0-9a-fk-orxA-FK-ORX])", "");
            }
            return MM.deserialize(text);
        }
        // Section signs are checked before ampersands, so a string holding both is parsed only as
        // section-sign legacy, and its ampersand codes stay literal.
        if (hasSectionSign) return LEGACY_SECTION.deserialize(text);
        if (hasLegacyAmp) return LEGACY_AMP.deserialize(text);
        // Text with no recognised formatting is used as is and is never run through a parser.
        return Component.text(text);
    }

    // ===== FILLER =====

    public boolean isFillerEnabled() {
        return config.getBoolean("filler.enabled", true);
    }

    public Material getFillerMaterial() {
        try {
            // valueOf needs the exact upper-case enum constant name. Any unknown name falls back
            // to black glass pane.
            return Material.valueOf(config.getString("filler.material", "BLACK_STAINED_GLASS_PANE"));
        } catch (IllegalArgumentException e) {
            return Material.BLACK_STAINED_GLASS_PANE;
        }
    }

    public String getFillerName() {
        return config.getString("filler.name", " ");
    }

    public ItemStack getFillerItem() {
        ItemStack item = new ItemStack(getFillerMaterial());
        // The filler name is wrapped as plain text and not parsed, so colour codes in it appear
        // literally. Italic is switched off because Minecraft shows custom item names in italics
        // by default.
        item.editMeta(meta -> meta.displayName(
                Component.text(getFillerName()).decoration(
                        net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
        return item;
    }

    public int[] getFillerSlots() {
        // The default 45-53 is the bottom row of the default 54-slot inventory.
        String slotsStr = config.getString("filler.slots", "45-53");
        return parseSlotRange(slotsStr);
    }

    // ===== ITEM SLOTS =====

    /** Get a named item's slot. Returns -1 if not found. */
    public int getSlot(String itemName) {
        // -1 is the not-configured sentinel that callers must check before placing the item.
        return config.getInt("items." + itemName + ".slot", -1);
    }

    /** Get a named item's material. */
    public Material getItemMaterial(String itemName) {
        try {
            return Material.valueOf(config.getString("items." + itemName + ".material", "STONE"));
        } catch (IllegalArgumentException e) {
            return Material.STONE;
        }
    }

    /** Get item display name (raw, with placeholders). */
    public String getItemName(String itemName) {
        return config.getString("items." + itemName + ".name", itemName);
    }

    /** Get item lore (raw lines, with placeholders). */
    public List<String> getItemLore(String itemName) {
        // Bukkit returns an empty list for a missing key, which leads buildItem to leave the lore
        // unset.
        return config.getStringList("items." + itemName + ".lore");
    }

    /** Check if an item should be hidden when unavailable. */
    public boolean isItemHiddenWhenUnavailable(String itemName) {
        return config.getBoolean("items." + itemName + ".hidden-when-unavailable", false);
    }

    /**
     * Build an ItemStack from a named item definition with placeholder replacements.
     * Handles Material, display name, and lore.
     */
    public ItemStack buildItem(String itemName, String... placeholders) {
        Material mat = getItemMaterial(itemName);
        ItemStack item = new ItemStack(mat);

        String name = getItemName(itemName);
        List<String> lore = getItemLore(itemName);

        // Apply placeholders
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            name = name.replace(placeholders[i], placeholders[i + 1]);
        }

        final String finalName = name;
        final List<String> finalLore = new java.util.ArrayList<>();
        for (String line : lore) {
            String processed = line;
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                processed = processed.replace(placeholders[i], placeholders[i + 1]);
            }
            finalLore.add(processed);
        }

        item.editMeta(meta -> {
            meta.displayName(parseText(finalName).decoration(
                    net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            List<Component> loreComponents = new java.util.ArrayList<>();
            for (String line : finalLore) {
                loreComponents.add(parseText(line).decoration(
                        net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            }
            // Lore is only written when at least one line exists, so items without lore keep their
            // material's default.
            if (!loreComponents.isEmpty()) {
                meta.lore(loreComponents);
            }
        });

        return item;
    }

    // ===== LISTING SLOTS =====

    /** Get the slots used for content listings (items, categories, etc). */
    public int[] getListingSlots() {
        // The default 0-44 fills the rows above the default filler row.
        String slotsStr = config.getString("listing-slots", "0-44");
        return parseSlotRange(slotsStr);
    }

    // ===== HELPERS =====

    /** Parse a slot range like "0-44" or "[0,1,2,45,46]" or "10-16,19-25" into int array. */
    private static int[] parseSlotRange(String slotsStr) {
        List<Integer> slots = new java.util.ArrayList<>();

        // Clean up: remove brackets and double quotes
        String cleaned = slotsStr.replace("[", "").replace("]", "")
                .replace("\"", "");

        // Split on commas for multiple ranges/values
        for (String part : cleaned.split(",")) {
            part = part.trim();
            if (part.contains("-")) {
                // Parts with a dash are inclusive ranges: "[10-12, 20]" yields 10, 11, 12, 20. A
                // start greater than its end adds nothing, and unparsable parts are skipped
                // silently.
                String[] range = part.split("-");
                try {
                    int start = Integer.parseInt(range[0].trim());
                    int end = Integer.parseInt(range[1].trim());
                    for (int i = start; i <= end; i++) slots.add(i);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {}
            } else if (!part.isEmpty()) {
                try {
                    slots.add(Integer.parseInt(part));
                } catch (NumberFormatException ignored) {}
            }
        }

        // Order and duplicates from the input are kept. Nothing is checked against the inventory
        // size.
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
