/*
 * Sorts every item material into one of the picker's sub-categories by its constant name, each
 * sub-category also carrying a grid icon and a label. classifyAll hands out one map built on first
 * use by scanning Material.values() and running each name through classify. classify tries its
 * name rules in a fixed order and returns at the first match, so the tables below only make sense
 * together with that order. startsWithAny and endsWithAny are the shared prefix and suffix tests
 * those rules call.
 */
package com.solneren.gui.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * The item picker's sub-categories. Declaration order is the order of the picker's grid, which has
 * 11 slots, so only the first 11 constants can be shown or clicked.
 */
public enum ItemPickerSubCategory {
    BUILDING_BLOCKS(Material.BRICKS, "Building Blocks"),
    WOOD(Material.OAK_LOG, "Wood"),
    NATURE(Material.GRASS_BLOCK, "Nature"),
    COLORED_BLOCKS(Material.WHITE_WOOL, "Colored Blocks"),
    ORES_AND_MINERALS(Material.DIAMOND, "Ores & Minerals"),
    TOOLS_AND_COMBAT(Material.DIAMOND_SWORD, "Tools & Combat"),
    FOOD_AND_FARMING(Material.BREAD, "Food & Farming"),
    REDSTONE(Material.REDSTONE, "Redstone"),
    MOB_DROPS(Material.BONE, "Mob Drops"),
    /** Takes every item no other sub-category claims. */
    MISCELLANEOUS(Material.CHEST, "Miscellaneous"),
    /** Lists no materials: its view adds the item held in hand instead. */
    CUSTOM_ITEMS(Material.NAME_TAG, "Custom Items");

    private final Material icon;
    private final String displayName;

    ItemPickerSubCategory(Material icon, String displayName) {
        this.icon = icon;
        this.displayName = displayName;
    }

    public Material getIcon() {
        return icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Every item material in exactly one sub-category, in the material's declaration order, so a
     * search merging all lists finds each material once. Air and legacy materials are left out,
     * since the picked material becomes a shop item or an icon. The map and its lists are
     * unmodifiable and shared; callers copy what they keep.
     */
    public static Map<ItemPickerSubCategory, List<Material>> classifyAll() {
        // Worked out on first use and kept: the grid calls this on every render.
        return Classified.ALL;
    }

    /**
     * The holder class defers the work to the first call and makes it thread-safe.
     */
    private static final class Classified {
        /**
         * Built once, the first time Classified is touched, by the JVM's class initialisation. If
         * compute throws, the class fails to initialise and later calls fail with
         * NoClassDefFoundError instead of retrying.
         */
        static final Map<ItemPickerSubCategory, List<Material>> ALL = compute();

        private static Map<ItemPickerSubCategory, List<Material>> compute() {
            Map<ItemPickerSubCategory, List<Material>> lists =
                    new EnumMap<>(ItemPickerSubCategory.class);
            // Each constant gets a list before the scan, so CUSTOM_ITEMS maps to an empty list
            // rather than being absent, and lists.get below never returns null.
            for (ItemPickerSubCategory cat : values()) lists.put(cat, new ArrayList<>());
            // Material.values() is in declaration order, which gives each list the order
            // classifyAll promises.
            for (Material material : Material.values()) {
                // The name test comes first: legacy constants are not asked anything else.
                if (material.name().startsWith("LEGACY_")) continue;
                // Block-only materials that can't be held are dropped here, so no list offers
                // something the picker could not use as an item.
                if (material.isAir() || !material.isItem()) continue;
                // Only the name is consulted. For example, OAK_PLANKS matches no tool, ore, food,
                // mob, redstone or colour rule, then starts with "OAK_" and ends with "_PLANKS",
                // so it goes to WOOD.
                lists.get(classify(material.name())).add(material);
            }
            Map<ItemPickerSubCategory, List<Material>> result =
                    new EnumMap<>(ItemPickerSubCategory.class);
            // EnumMap iterates in declaration order, and each list is wrapped only after filling
            // ends.
            for (Map.Entry<ItemPickerSubCategory, List<Material>> e : lists.entrySet()) {
                result.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
            }
            return Collections.unmodifiableMap(result);
        }
    }

    /**
     * Exact names only, for combat and utility items whose names follow no shared suffix.
     */
    private static final Set<String> TOOL_ITEMS = Set.of(
            "BOW", "CROSSBOW", "TRIDENT", "MACE", "SHIELD", "ARROW", "SPECTRAL_ARROW",
            "TIPPED_ARROW", "FISHING_ROD", "SHEARS", "FLINT_AND_STEEL", "CARROT_ON_A_STICK",
            "WARPED_FUNGUS_ON_A_STICK", "BRUSH", "SPYGLASS", "ELYTRA", "WOLF_ARMOR", "COMPASS",
            "RECOVERY_COMPASS", "CLOCK", "LEAD", "SADDLE", "TOTEM_OF_UNDYING", "FIREWORK_ROCKET",
            "WIND_CHARGE", "BUCKET", "WATER_BUCKET", "LAVA_BUCKET");
    /**
     * "_AXE" also matches "_PICKAXE", and either entry gives the same result. Tool names such as
     * NETHERITE_PICKAXE are claimed here before any later rule sees them.
     */
    private static final String[] TOOL_SUFFIXES = {
            "_SWORD", "_AXE", "_PICKAXE", "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE",
            "_LEGGINGS", "_BOOTS", "_HORSE_ARMOR"};

    /**
     * QUARTZ is listed here and also sits in BUILDING_PARTS. The item QUARTZ therefore becomes an
     * ore, while QUARTZ_BLOCK, absent here, falls through to BUILDING_BLOCKS.
     */
    private static final Set<String> ORE_ITEMS = Set.of(
            "DIAMOND", "EMERALD", "COAL", "CHARCOAL", "LAPIS_LAZULI", "QUARTZ", "AMETHYST_SHARD",
            "NETHERITE_SCRAP", "ANCIENT_DEBRIS", "DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK",
            "IRON_BLOCK", "COAL_BLOCK", "LAPIS_BLOCK", "NETHERITE_BLOCK", "COPPER_BLOCK",
            "AMETHYST_BLOCK", "GLOWSTONE_DUST", "FLINT");
    /**
     * Catches DEEPSLATE_DIAMOND_ORE here, before the "DEEPSLATE" building rule could.
     */
    private static final String[] ORE_SUFFIXES = {"_ORE", "_INGOT", "_NUGGET"};

    private static final Set<String> FOOD_ITEMS = Set.of(
            "APPLE", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE", "BREAD", "COOKIE", "CAKE",
            "PUMPKIN_PIE", "MELON_SLICE", "GLISTERING_MELON_SLICE", "CARROT", "GOLDEN_CARROT",
            "POTATO", "BAKED_POTATO", "POISONOUS_POTATO", "BEETROOT", "BEETROOT_SOUP",
            "MUSHROOM_STEW", "RABBIT_STEW", "SUSPICIOUS_STEW", "SWEET_BERRIES", "GLOW_BERRIES",
            "CHORUS_FRUIT", "DRIED_KELP", "DRIED_KELP_BLOCK", "HONEY_BOTTLE", "MILK_BUCKET",
            "BEEF", "PORKCHOP", "CHICKEN", "MUTTON", "RABBIT", "COD", "SALMON", "TROPICAL_FISH",
            "PUFFERFISH", "WHEAT", "SUGAR_CANE", "SUGAR", "EGG", "PUMPKIN", "CARVED_PUMPKIN",
            "MELON", "HAY_BLOCK", "COCOA_BEANS", "NETHER_WART");
    /**
     * COOKED_BEEF and the other cooked foods.
     */
    private static final String[] FOOD_PREFIXES = {"COOKED_"};
    /**
     * Covers WHEAT_SEEDS and every other seed name ending this way.
     */
    private static final String[] FOOD_SUFFIXES = {"_SEEDS"};

    /**
     * No patterns: a mob drop must be named here exactly.
     */
    private static final Set<String> MOB_DROP_ITEMS = Set.of(
            "BONE", "BONE_MEAL", "STRING", "SPIDER_EYE", "FERMENTED_SPIDER_EYE", "ROTTEN_FLESH",
            "GUNPOWDER", "ENDER_PEARL", "ENDER_EYE", "BLAZE_ROD", "BLAZE_POWDER", "GHAST_TEAR",
            "SLIME_BALL", "MAGMA_CREAM", "LEATHER", "RABBIT_HIDE", "RABBIT_FOOT", "FEATHER",
            "INK_SAC", "GLOW_INK_SAC", "PHANTOM_MEMBRANE", "PRISMARINE_SHARD",
            "PRISMARINE_CRYSTALS", "SHULKER_SHELL", "NAUTILUS_SHELL", "TURTLE_SCUTE",
            "ARMADILLO_SCUTE", "BREEZE_ROD", "NETHER_STAR", "HONEYCOMB", "DRAGON_BREATH",
            "ECHO_SHARD");

    private static final Set<String> REDSTONE_ITEMS = Set.of(
            "PISTON", "STICKY_PISTON", "OBSERVER", "HOPPER", "DROPPER", "DISPENSER", "REPEATER",
            "COMPARATOR", "LEVER", "TARGET", "DAYLIGHT_DETECTOR", "TRIPWIRE_HOOK", "TNT",
            "NOTE_BLOCK", "SLIME_BLOCK", "HONEY_BLOCK", "RAIL", "CRAFTER", "SCULK_SENSOR",
            "CALIBRATED_SCULK_SENSOR", "LIGHTNING_ROD", "TRAPPED_CHEST");
    /**
     * "MINECART" has no underscore, so both MINECART and HOPPER_MINECART match. "_DOOR" and
     * "_FENCE_GATE" put OAK_DOOR and OAK_FENCE_GATE here, while OAK_FENCE still reaches WOOD.
     */
    private static final String[] REDSTONE_SUFFIXES = {
            "_PRESSURE_PLATE", "_BUTTON", "_RAIL", "_DOOR", "_TRAPDOOR", "_FENCE_GATE", "MINECART"};

    /**
     * A colour prefix alone isn't enough. WHITE_TULIP has no colored suffix, so it falls through
     * to NATURE through "_TULIP".
     */
    private static final String[] DYE_COLORS = {
            "WHITE_", "ORANGE_", "MAGENTA_", "LIGHT_BLUE_", "YELLOW_", "LIME_", "PINK_", "GRAY_",
            "LIGHT_GRAY_", "CYAN_", "PURPLE_", "BLUE_", "BROWN_", "GREEN_", "RED_", "BLACK_"};
    /**
     * "_STAINED_GLASS_PANE" is listed separately because a pane name does not end with
     * "_STAINED_GLASS".
     */
    private static final String[] COLORED_SUFFIXES = {
            "_WOOL", "_CARPET", "_CONCRETE", "_CONCRETE_POWDER", "_TERRACOTTA", "_STAINED_GLASS",
            "_STAINED_GLASS_PANE", "_BED", "_BANNER", "_CANDLE", "_SHULKER_BOX", "_DYE"};
    /**
     * The undyed bases of the dyed families, matched by exact name.
     */
    private static final Set<String> COLORED_ITEMS = Set.of(
            "TERRACOTTA", "GLASS", "GLASS_PANE", "TINTED_GLASS", "CANDLE", "SHULKER_BOX");

    /**
     * "STRIPPED_" lets STRIPPED_OAK_LOG match through "_LOG". The trailing underscores keep plain
     * BAMBOO out, so it reaches NATURE, while BAMBOO_PLANKS comes here.
     */
    private static final String[] WOOD_TYPES = {
            "OAK_", "SPRUCE_", "BIRCH_", "JUNGLE_", "ACACIA_", "DARK_OAK_", "MANGROVE_",
            "CHERRY_", "PALE_OAK_", "BAMBOO_", "CRIMSON_", "WARPED_", "STRIPPED_"};
    /**
     * "_LEAVES" and "_SAPLING" are absent, so OAK_LEAVES passes WOOD and is caught by
     * NATURE_SUFFIXES.
     */
    private static final String[] WOOD_SUFFIXES = {
            "_LOG", "_WOOD", "_PLANKS", "_STAIRS", "_SLAB", "_FENCE", "_SIGN", "_BOAT", "_RAFT",
            "_STEM", "_HYPHAE", "_MOSAIC"};
    /**
     * BAMBOO_BLOCK ends with no wood suffix, so it and its stripped form need exact entries.
     */
    private static final Set<String> WOOD_ITEMS = Set.of(
            "STICK", "BOWL", "CRAFTING_TABLE", "BOOKSHELF", "LADDER", "BARREL", "BAMBOO_BLOCK",
            "STRIPPED_BAMBOO_BLOCK");

    /**
     * MUD is matched exactly here, whereas MUD_BRICKS misses this set and is caught by the "MUD"
     * building part.
     */
    private static final Set<String> NATURE_ITEMS = Set.of(
            "DIRT", "COARSE_DIRT", "ROOTED_DIRT", "GRASS_BLOCK", "PODZOL", "MYCELIUM", "MUD",
            "SAND", "RED_SAND", "GRAVEL", "CLAY", "CLAY_BALL", "SNOW", "SNOW_BLOCK", "SNOWBALL",
            "ICE", "PACKED_ICE", "BLUE_ICE", "CACTUS", "KELP", "SEAGRASS", "SHORT_GRASS",
            "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "LILY_PAD", "BAMBOO", "VINE",
            "GLOW_LICHEN", "MOSS_BLOCK", "MOSS_CARPET", "DANDELION", "POPPY", "BLUE_ORCHID",
            "ALLIUM", "AZURE_BLUET", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY",
            "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "TORCHFLOWER", "PITCHER_PLANT",
            "WITHER_ROSE", "SPORE_BLOSSOM", "SEA_PICKLE", "TURTLE_EGG", "HANGING_ROOTS",
            "BIG_DRIPLEAF", "SMALL_DRIPLEAF", "AZALEA", "FLOWERING_AZALEA", "NETHERRACK",
            "SOUL_SAND", "SOUL_SOIL", "MAGMA_BLOCK", "OBSIDIAN", "CRYING_OBSIDIAN", "SHROOMLIGHT",
            "NETHER_WART_BLOCK", "WARPED_WART_BLOCK", "BONE_BLOCK", "MUSHROOM_STEM",
            "TWISTING_VINES", "WEEPING_VINES");
    private static final String[] NATURE_SUFFIXES = {
            "_LEAVES", "_SAPLING", "_TULIP", "_MUSHROOM", "_MUSHROOM_BLOCK", "_FUNGUS", "_ROOTS",
            "_NYLIUM", "_CORAL", "_CORAL_BLOCK", "_CORAL_FAN", "_PROPAGULE", "_PETALS"};

    /**
     * These are substring tests anywhere in the name. GLOWSTONE and LODESTONE land here through
     * "STONE", while GLOWSTONE_DUST was already taken as an ore.
     */
    private static final String[] BUILDING_PARTS = {
            "STONE", "BRICK", "DEEPSLATE", "ANDESITE", "DIORITE", "GRANITE", "TUFF", "CALCITE",
            "BASALT", "BLACKSTONE", "QUARTZ", "PRISMARINE", "PURPUR", "SANDSTONE", "COPPER",
            "MUD", "_STAIRS", "_SLAB", "_WALL", "_TILES"};

    /**
     * The first matching rule wins, which is what makes the result a partition; the order of the
     * rules therefore differs from the grid order (an ore before redstone, redstone doors before
     * wood, stone tools before stone blocks).
     */
    private static ItemPickerSubCategory classify(String name) {
        if (TOOL_ITEMS.contains(name) || endsWithAny(name, TOOL_SUFFIXES)) return TOOLS_AND_COMBAT;
        // "RAW_" catches RAW_IRON as well as RAW_IRON_BLOCK.
        if (ORE_ITEMS.contains(name) || endsWithAny(name, ORE_SUFFIXES) || name.startsWith("RAW_")) {
            return ORES_AND_MINERALS;
        }
        if (FOOD_ITEMS.contains(name) || startsWithAny(name, FOOD_PREFIXES)
                || endsWithAny(name, FOOD_SUFFIXES)) {
            return FOOD_AND_FARMING;
        }
        if (MOB_DROP_ITEMS.contains(name)) return MOB_DROPS;
        // The substring test takes REDSTONE_TORCH and REDSTONE_BLOCK. REDSTONE_ORE never gets
        // here, because ore comes first.
        if (REDSTONE_ITEMS.contains(name) || name.contains("REDSTONE")
                || endsWithAny(name, REDSTONE_SUFFIXES)) {
            return REDSTONE;
        }
        if (COLORED_ITEMS.contains(name)
                || (startsWithAny(name, DYE_COLORS) && endsWithAny(name, COLORED_SUFFIXES))) {
            return COLORED_BLOCKS;
        }
        if (WOOD_ITEMS.contains(name)
                || (startsWithAny(name, WOOD_TYPES) && endsWithAny(name, WOOD_SUFFIXES))) {
            return WOOD;
        }
        if (NATURE_ITEMS.contains(name) || endsWithAny(name, NATURE_SUFFIXES)) return NATURE;
        // Any part is enough, and every match returns the same category, so the array's order does
        // not matter.
        for (String part : BUILDING_PARTS) {
            if (name.contains(part)) return BUILDING_BLOCKS;
        }
        // A name no rule claims, such as PAPER, ends here.
        return MISCELLANEOUS;
    }

    /**
     * An empty array gives false. Matching is case-sensitive against the upper-case constant
     * names.
     */
    private static boolean startsWithAny(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    private static boolean endsWithAny(String name, String[] suffixes) {
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) return true;
        }
        return false;
    }
}
