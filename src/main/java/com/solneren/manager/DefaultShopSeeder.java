/*
 * Fills an empty shop with a fixed starter catalogue the first time the plugin runs with no
 * categories. seedIfEmpty first checks the category count and a config flag. It then walks nine
 * hard-coded sections, calling cat once per section and add once per item row. cat saves the
 * category through plugin storage and returns its generated id, and each add passes that id so the
 * item is filed under the right category. Every item is saved enabled, with infinite stock, fixed
 * pricing and a sell price of half its buy price.
 */
package com.solneren.manager;

import com.solneren.SolneRenPlugin;
import com.solneren.model.ShopCategory;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;

import java.math.BigDecimal;

import org.bukkit.Material;

/**
 * Seeds a starter shop when no categories exist yet (first install).
 * Covers vanilla ore, mining, farming, and other common Minecraft resources.
 */
public final class DefaultShopSeeder {

    /**
     * The private constructor with no body keeps the class from being instantiated, so it is used
     * only through the static seedIfEmpty.
     */
    private DefaultShopSeeder() {
    }

    /** Seeds the default shop if no categories exist yet. */
    public static void seedIfEmpty(SolneRenPlugin plugin) {
        // Any existing category stops seeding at once, before the config flag is read. A normal
        // restart with a populated shop therefore returns silently and logs nothing. With zero
        // categories the method carries on to the config check.
        if (plugin.getCategoryManager().size() > 0) return;

        // When the flag is off, one info line is logged and nothing is written. The check comes
        // after the size test, so this message appears only on starts where no categories exist.
        if (!plugin.getShopConfig().isSeedDefaultShop()) {
            plugin.getLogger().info("Default-shop seeding disabled in config — skipping. "
                    + "Configure your shop manually via /shop admin edit.");
            return;
        }

        // Nothing has been saved yet at this point. Every save below goes through
        // plugin.getStorage() and not through the category manager checked above.
        plugin.getLogger().info("First install detected — seeding default shop...");

        // This counter sets each category's sortOrder through the post-increment at each cat call.
        // Ores gets 0, Building Blocks 1, and so on up to Dyes & Decoration at 8, which matches
        // the section order in this method.
        int catOrder = 0;

        // ============================================================
        // 1. Ores & Minerals
        // ============================================================
        int ores = cat(plugin, "ores", "<bold><gold>Ores & Minerals", Material.DIAMOND, catOrder++);
        // The item sort counter is per category. It starts at 0 here and is reset to 0 before each
        // later section, so every category numbers its own rows from 0. In this section COAL gets
        // 0 and AMETHYST_SHARD gets 19.
        int o = 0;
        // Argument order is buy price, then sell price, then sort order. Here a player pays 5 to
        // buy coal and gets 2.50 for selling one, half the buy price.
        add(plugin, ores, Material.COAL,           5,    2.50,  o++);
        add(plugin, ores, Material.COAL_BLOCK,     45,   22.50, o++);
        add(plugin, ores, Material.RAW_IRON,       15,   7.50,  o++);
        // Whole-number prices widen to double here. BigDecimal.valueOf then writes them through
        // Double.toString, so 10 is stored as 10.0 and 2.50 as 2.5.
        add(plugin, ores, Material.IRON_INGOT,     20,   10,    o++);
        // Block prices are nine times the single item. For example, IRON_BLOCK at 180/90 is 9 ×
        // IRON_INGOT's 20/10, and COAL_BLOCK at 45/22.50 is 9 × 5/2.50.
        add(plugin, ores, Material.IRON_BLOCK,     180,  90,    o++);
        add(plugin, ores, Material.RAW_GOLD,       40,   20,    o++);
        add(plugin, ores, Material.GOLD_INGOT,     50,   25,    o++);
        add(plugin, ores, Material.GOLD_BLOCK,     450,  225,   o++);
        add(plugin, ores, Material.RAW_COPPER,     8,    4,     o++);
        add(plugin, ores, Material.COPPER_INGOT,   10,   5,     o++);
        add(plugin, ores, Material.DIAMOND,        150,  75,    o++);
        add(plugin, ores, Material.DIAMOND_BLOCK,  1350, 675,   o++);
        add(plugin, ores, Material.EMERALD,        100,  50,    o++);
        add(plugin, ores, Material.EMERALD_BLOCK,  900,  450,   o++);
        add(plugin, ores, Material.LAPIS_LAZULI,   10,   5,     o++);
        add(plugin, ores, Material.LAPIS_BLOCK,    90,   45,    o++);
        add(plugin, ores, Material.REDSTONE,       5,    2.50,  o++);
        add(plugin, ores, Material.REDSTONE_BLOCK, 45,   22.50, o++);
        add(plugin, ores, Material.QUARTZ,         8,    4,     o++);
        add(plugin, ores, Material.AMETHYST_SHARD, 12,   6,     o++);

        // ============================================================
        // 2. Building Blocks
        // ============================================================
        int blocks = cat(plugin, "blocks", "<bold><green>Building Blocks", Material.BRICKS, catOrder++);
        // This resets the item order so that COBBLESTONE is row 0 of Building Blocks and not row
        // 20 after the ore rows.
        o = 0;
        add(plugin, blocks, Material.COBBLESTONE,       1,  0.50, o++);
        add(plugin, blocks, Material.STONE,             2,  1.00, o++);
        add(plugin, blocks, Material.SMOOTH_STONE,      3,  1.50, o++);
        add(plugin, blocks, Material.DEEPSLATE,         2,  1.00, o++);
        add(plugin, blocks, Material.COBBLED_DEEPSLATE, 2,  1.00, o++);
        add(plugin, blocks, Material.DIRT,              1,  0.50, o++);
        add(plugin, blocks, Material.GRASS_BLOCK,       3,  1.50, o++);
        add(plugin, blocks, Material.SAND,              2,  1.00, o++);
        add(plugin, blocks, Material.RED_SAND,          3,  1.50, o++);
        add(plugin, blocks, Material.GRAVEL,            2,  1.00, o++);
        // CLAY_BALL is the item here, not the clay block, so the price is per ball.
        add(plugin, blocks, Material.CLAY_BALL,         3,  1.50, o++);
        add(plugin, blocks, Material.BRICKS,            8,  4,    o++);
        add(plugin, blocks, Material.STONE_BRICKS,      3,   1.50, o++);
        add(plugin, blocks, Material.SANDSTONE,         4,   2,    o++);
        add(plugin, blocks, Material.OBSIDIAN,          15,  7.50, o++);
        add(plugin, blocks, Material.CRYING_OBSIDIAN,   20,  10,   o++);
        add(plugin, blocks, Material.GLASS,             3,   1.50, o++);
        add(plugin, blocks, Material.TINTED_GLASS,      15,  7.50, o++);
        add(plugin, blocks, Material.TERRACOTTA,        5,   2.50, o++);
        add(plugin, blocks, Material.PRISMARINE,        10,  5,    o++);
        add(plugin, blocks, Material.SEA_LANTERN,       15,  7.50, o++);
        add(plugin, blocks, Material.END_STONE,         8,   4,    o++);
        add(plugin, blocks, Material.PURPUR_BLOCK,      10,  5,    o++);
        add(plugin, blocks, Material.NETHERRACK,        1,   0.50, o++);
        add(plugin, blocks, Material.BLACKSTONE,        3,   1.50, o++);
        add(plugin, blocks, Material.BASALT,            3,   1.50, o++);
        add(plugin, blocks, Material.SOUL_SAND,         4,   2,    o++);
        add(plugin, blocks, Material.SOUL_SOIL,         4,   2,    o++);
        add(plugin, blocks, Material.MUD,               2,   1,    o++);
        add(plugin, blocks, Material.PACKED_MUD,        3,   1.50, o++);
        add(plugin, blocks, Material.MOSS_BLOCK,        5,   2.50, o++);
        add(plugin, blocks, Material.DRIPSTONE_BLOCK,   4,   2,    o++);
        add(plugin, blocks, Material.CALCITE,           5,   2.50, o++);
        add(plugin, blocks, Material.TUFF,              3,   1.50, o++);

        // ============================================================
        // 3. Wood & Nature
        // ============================================================
        int wood = cat(plugin, "wood", "<bold><dark_green>Wood & Nature", Material.OAK_LOG, catOrder++);
        o = 0;
        add(plugin, wood, Material.OAK_LOG,          5,  2.50, o++);
        add(plugin, wood, Material.SPRUCE_LOG,       5,  2.50, o++);
        add(plugin, wood, Material.BIRCH_LOG,        5,  2.50, o++);
        add(plugin, wood, Material.JUNGLE_LOG,       5,  2.50, o++);
        add(plugin, wood, Material.ACACIA_LOG,       5,  2.50, o++);
        add(plugin, wood, Material.DARK_OAK_LOG,     5,  2.50, o++);
        add(plugin, wood, Material.CHERRY_LOG,       6,  3,    o++);
        add(plugin, wood, Material.MANGROVE_LOG,     5,  2.50, o++);
        add(plugin, wood, Material.CRIMSON_STEM,     6,  3,    o++);
        add(plugin, wood, Material.WARPED_STEM,      6,  3,    o++);
        add(plugin, wood, Material.BAMBOO,           1,  0.50, o++);
        add(plugin, wood, Material.BAMBOO_BLOCK,     4,  2,    o++);
        add(plugin, wood, Material.CACTUS,           3,  1.50, o++);
        add(plugin, wood, Material.SUGAR_CANE,       3,  1.50, o++);
        add(plugin, wood, Material.VINE,             3,  1.50, o++);
        add(plugin, wood, Material.GLOW_LICHEN,      5,  2.50, o++);
        add(plugin, wood, Material.LILY_PAD,         5,  2.50, o++);
        add(plugin, wood, Material.SEA_PICKLE,       5,  2.50, o++);
        add(plugin, wood, Material.KELP,             2,  1,    o++);
        add(plugin, wood, Material.SHROOMLIGHT,      10, 5,    o++);

        // ============================================================
        // 4. Food & Farming
        // ============================================================
        int food = cat(plugin, "food", "<bold><red>Food & Farming", Material.COOKED_BEEF, catOrder++);
        o = 0;
        add(plugin, food, Material.WHEAT,              2,   1,    o++);
        add(plugin, food, Material.WHEAT_SEEDS,        1,   0.50, o++);
        add(plugin, food, Material.BREAD,              6,   3,    o++);
        add(plugin, food, Material.APPLE,              5,   2.50, o++);
        // The highest price in Food & Farming is GOLDEN_APPLE at 500 buy and 250 sell. The same
        // halving rule holds as for the cheapest rows, such as WHEAT_SEEDS at 1 and 0.50.
        add(plugin, food, Material.GOLDEN_APPLE,       500, 250,  o++);
        add(plugin, food, Material.CARROT,             3,   1.50, o++);
        add(plugin, food, Material.GOLDEN_CARROT,      50,  25,   o++);
        add(plugin, food, Material.POTATO,             3,   1.50, o++);
        add(plugin, food, Material.BEETROOT,           3,   1.50, o++);
        add(plugin, food, Material.BEETROOT_SEEDS,     1,   0.50, o++);
        add(plugin, food, Material.COOKED_BEEF,        10,  5,    o++);
        add(plugin, food, Material.COOKED_PORKCHOP,    10,  5,    o++);
        add(plugin, food, Material.COOKED_CHICKEN,     8,   4,    o++);
        add(plugin, food, Material.COOKED_MUTTON,      8,   4,    o++);
        add(plugin, food, Material.COOKED_RABBIT,      10,  5,    o++);
        add(plugin, food, Material.COOKED_COD,         8,   4,    o++);
        add(plugin, food, Material.COOKED_SALMON,      10,  5,    o++);
        add(plugin, food, Material.MELON_SLICE,        2,   1,    o++);
        add(plugin, food, Material.PUMPKIN,            5,   2.50, o++);
        add(plugin, food, Material.SWEET_BERRIES,      2,   1,    o++);
        add(plugin, food, Material.GLOW_BERRIES,       5,   2.50, o++);
        add(plugin, food, Material.COCOA_BEANS,        3,   1.50, o++);
        add(plugin, food, Material.COOKIE,             4,   2,    o++);
        add(plugin, food, Material.PUMPKIN_PIE,        12,  6,    o++);
        add(plugin, food, Material.HONEY_BOTTLE,       15,  7.50, o++);
        add(plugin, food, Material.HONEYCOMB,          8,   4,    o++);
        add(plugin, food, Material.EGG,                3,   1.50, o++);
        add(plugin, food, Material.MILK_BUCKET,        40,  20,   o++);

        // ============================================================
        // 5. Mob Drops
        // ============================================================
        int drops = cat(plugin, "mob_drops", "<bold><yellow>Mob Drops", Material.BONE, catOrder++);
        o = 0;
        add(plugin, drops, Material.BONE,              5,   2.50, o++);
        add(plugin, drops, Material.BONE_BLOCK,        45,  22.50, o++);
        add(plugin, drops, Material.STRING,            5,   2.50, o++);
        add(plugin, drops, Material.LEATHER,           15,  7.50, o++);
        add(plugin, drops, Material.FEATHER,           3,   1.50, o++);
        add(plugin, drops, Material.GUNPOWDER,         10,  5,    o++);
        add(plugin, drops, Material.SLIME_BALL,        20,  10,   o++);
        add(plugin, drops, Material.SLIME_BLOCK,       180, 90,   o++);
        add(plugin, drops, Material.ENDER_PEARL,       15,  7.50, o++);
        add(plugin, drops, Material.BLAZE_ROD,         40,  20,   o++);
        add(plugin, drops, Material.GHAST_TEAR,        100, 50,   o++);
        add(plugin, drops, Material.MAGMA_CREAM,       30,  15,   o++);
        add(plugin, drops, Material.SPIDER_EYE,        8,   4,    o++);
        add(plugin, drops, Material.PHANTOM_MEMBRANE,  25,  12.50, o++);
        add(plugin, drops, Material.ROTTEN_FLESH,      1,   0.50, o++);
        add(plugin, drops, Material.INK_SAC,           5,   2.50, o++);
        add(plugin, drops, Material.GLOW_INK_SAC,      10,  5,    o++);
        add(plugin, drops, Material.PRISMARINE_SHARD,  8,   4,    o++);
        // The extra space after the material name is only alignment. The row still saves as
        // PRISMARINE_CRYSTALS at 10 buy and 5 sell with the next sort order.
        add(plugin, drops, Material.PRISMARINE_CRYSTALS,10, 5,    o++);
        add(plugin, drops, Material.SHULKER_SHELL,     150, 75,   o++);
        add(plugin, drops, Material.RABBIT_HIDE,       8,   4,    o++);
        add(plugin, drops, Material.RABBIT_FOOT,       30,  15,   o++);

        // ============================================================
        // 6. Redstone
        // ============================================================
        int redstone = cat(plugin, "redstone", "<bold><dark_red>Redstone", Material.REDSTONE, catOrder++);
        o = 0;
        // REDSTONE and REDSTONE_BLOCK were already saved under the ores category. These calls save
        // separate items with the redstone category id, so the same material is listed in two
        // categories at the same prices.
        add(plugin, redstone, Material.REDSTONE,                5,   2.50, o++);
        add(plugin, redstone, Material.REDSTONE_BLOCK,         45,  22.50, o++);
        add(plugin, redstone, Material.REPEATER,               15,  7.50,  o++);
        add(plugin, redstone, Material.COMPARATOR,             20,  10,    o++);
        add(plugin, redstone, Material.PISTON,                 25,  12.50, o++);
        add(plugin, redstone, Material.STICKY_PISTON,          40,  20,    o++);
        add(plugin, redstone, Material.OBSERVER,               20,  10,    o++);
        add(plugin, redstone, Material.HOPPER,                 80,  40,    o++);
        add(plugin, redstone, Material.DISPENSER,              25,  12.50, o++);
        add(plugin, redstone, Material.DROPPER,                20,  10,    o++);
        add(plugin, redstone, Material.LEVER,                  2,   1,     o++);
        add(plugin, redstone, Material.STONE_BUTTON,           2,   1,     o++);
        add(plugin, redstone, Material.STONE_PRESSURE_PLATE,   4,   2,     o++);
        add(plugin, redstone, Material.REDSTONE_TORCH,         5,   2.50,  o++);
        add(plugin, redstone, Material.REDSTONE_LAMP,          25,  12.50, o++);
        add(plugin, redstone, Material.DAYLIGHT_DETECTOR,      30,  15,    o++);
        add(plugin, redstone, Material.TRIPWIRE_HOOK,          8,   4,     o++);
        add(plugin, redstone, Material.TNT,                    30,  15,    o++);
        add(plugin, redstone, Material.RAIL,                   8,   4,     o++);
        add(plugin, redstone, Material.POWERED_RAIL,           40,  20,    o++);
        add(plugin, redstone, Material.DETECTOR_RAIL,          15,  7.50,  o++);
        add(plugin, redstone, Material.ACTIVATOR_RAIL,         15,  7.50,  o++);
        add(plugin, redstone, Material.MINECART,               60,  30,    o++);
        add(plugin, redstone, Material.SCULK_SENSOR,           25,  12.50, o++);
        add(plugin, redstone, Material.CALIBRATED_SCULK_SENSOR,40,  20,    o++);
        add(plugin, redstone, Material.TARGET,                 20,  10,    o++);

        // ============================================================
        // 7. Potions & Brewing
        // ============================================================
        int brewing = cat(plugin, "brewing", "<bold><light_purple>Potions & Brewing", Material.BREWING_STAND, catOrder++);
        // Potions & Brewing lists ingredients and brewing blocks only. Every row is a plain
        // Material with no potion data, because add sets just material, prices, stock mode and
        // order.
        o = 0;
        add(plugin, brewing, Material.NETHER_WART,             5,   2.50, o++);
        add(plugin, brewing, Material.GLASS_BOTTLE,            3,   1.50, o++);
        add(plugin, brewing, Material.BREWING_STAND,           50,  25,   o++);
        add(plugin, brewing, Material.CAULDRON,                60,  30,   o++);
        add(plugin, brewing, Material.GLOWSTONE_DUST,          5,   2.50, o++);
        add(plugin, brewing, Material.GLOWSTONE,               20,  10,   o++);
        add(plugin, brewing, Material.FERMENTED_SPIDER_EYE,    15,  7.50, o++);
        add(plugin, brewing, Material.GLISTERING_MELON_SLICE,  40,  20,   o++);
        add(plugin, brewing, Material.BLAZE_POWDER,            25,  12.50, o++);
        add(plugin, brewing, Material.DRAGON_BREATH,           200, 100,  o++);
        add(plugin, brewing, Material.MAGMA_BLOCK,             15,  7.50, o++);
        add(plugin, brewing, Material.TURTLE_EGG,              100, 50,   o++);

        // ============================================================
        // 8. Miscellaneous
        // ============================================================
        int misc = cat(plugin, "misc", "<bold><aqua>Miscellaneous", Material.CHEST, catOrder++);
        o = 0;
        add(plugin, misc, Material.TORCH,              2,   1,    o++);
        add(plugin, misc, Material.SOUL_TORCH,         3,   1.50, o++);
        add(plugin, misc, Material.LANTERN,            10,  5,    o++);
        add(plugin, misc, Material.SOUL_LANTERN,       12,  6,    o++);
        add(plugin, misc, Material.CANDLE,             5,   2.50, o++);
        add(plugin, misc, Material.BOOK,               15,  7.50, o++);
        add(plugin, misc, Material.PAPER,              2,   1,    o++);
        add(plugin, misc, Material.NAME_TAG,           100, 50,   o++);
        add(plugin, misc, Material.SADDLE,             150, 75,   o++);
        add(plugin, misc, Material.LEAD,               15,  7.50, o++);
        add(plugin, misc, Material.BUCKET,             30,  15,   o++);
        add(plugin, misc, Material.CHEST,              10,  5,    o++);
        add(plugin, misc, Material.BARREL,             8,   4,    o++);
        // ENDER_CHEST at 250 and ENCHANTING_TABLE at 400 are among the dearest rows in
        // Miscellaneous. The single highest is LODESTONE at 500/250 further down.
        add(plugin, misc, Material.ENDER_CHEST,        250, 125,  o++);
        add(plugin, misc, Material.ANVIL,              150, 75,   o++);
        add(plugin, misc, Material.ENCHANTING_TABLE,   400, 200,  o++);
        add(plugin, misc, Material.BOOKSHELF,          50,  25,   o++);
        add(plugin, misc, Material.EXPERIENCE_BOTTLE,  15,  7.50, o++);
        add(plugin, misc, Material.ARROW,              3,   1.50, o++);
        add(plugin, misc, Material.SPECTRAL_ARROW,     8,   4,    o++);
        add(plugin, misc, Material.BONE_MEAL,          2,   1,    o++);
        add(plugin, misc, Material.FIREWORK_ROCKET,    5,   2.50, o++);
        add(plugin, misc, Material.COMPASS,            40,  20,   o++);
        add(plugin, misc, Material.CLOCK,              50,  25,   o++);
        add(plugin, misc, Material.SPYGLASS,           30,  15,   o++);
        add(plugin, misc, Material.MAP,                20,  10,   o++);
        add(plugin, misc, Material.PAINTING,           10,  5,    o++);
        add(plugin, misc, Material.ITEM_FRAME,         20,  10,   o++);
        add(plugin, misc, Material.GLOW_ITEM_FRAME,    30,  15,   o++);
        add(plugin, misc, Material.FLOWER_POT,         8,   4,    o++);
        add(plugin, misc, Material.ARMOR_STAND,        15,  7.50, o++);
        add(plugin, misc, Material.BELL,              300, 150,   o++);
        add(plugin, misc, Material.LODESTONE,         500, 250,   o++);

        // ============================================================
        // 9. Dyes & Decoration
        // ============================================================
        int dyes = cat(plugin, "dyes", "<bold><blue>Dyes & Decoration", Material.CYAN_DYE, catOrder++);
        // In this section the sixteen dye rows all cost 3 to buy and 1.50 to sell. The decoration
        // rows after them are only in white, so the other colours are not listed.
        o = 0;
        add(plugin, dyes, Material.WHITE_DYE,         3,  1.50, o++);
        add(plugin, dyes, Material.ORANGE_DYE,        3,  1.50, o++);
        add(plugin, dyes, Material.MAGENTA_DYE,       3,  1.50, o++);
        add(plugin, dyes, Material.LIGHT_BLUE_DYE,    3,  1.50, o++);
        add(plugin, dyes, Material.YELLOW_DYE,        3,  1.50, o++);
        add(plugin, dyes, Material.LIME_DYE,          3,  1.50, o++);
        add(plugin, dyes, Material.PINK_DYE,          3,  1.50, o++);
        add(plugin, dyes, Material.GRAY_DYE,          3,  1.50, o++);
        add(plugin, dyes, Material.LIGHT_GRAY_DYE,    3,  1.50, o++);
        add(plugin, dyes, Material.CYAN_DYE,          3,  1.50, o++);
        add(plugin, dyes, Material.PURPLE_DYE,        3,  1.50, o++);
        add(plugin, dyes, Material.BLUE_DYE,          3,  1.50, o++);
        add(plugin, dyes, Material.BROWN_DYE,         3,  1.50, o++);
        add(plugin, dyes, Material.GREEN_DYE,         3,  1.50, o++);
        add(plugin, dyes, Material.RED_DYE,           3,  1.50, o++);
        add(plugin, dyes, Material.BLACK_DYE,         3,  1.50, o++);
        // The first five rows of the decoration tail, from WHITE_WOOL to WHITE_CARPET, continue
        // the same order counter after BLACK_DYE. WHITE_WOOL is therefore row 16 of this category.
        add(plugin, dyes, Material.WHITE_WOOL,        8,   4,   o++);
        add(plugin, dyes, Material.WHITE_CONCRETE,    5,   2.50, o++);
        add(plugin, dyes, Material.WHITE_STAINED_GLASS, 5, 2.50, o++);
        add(plugin, dyes, Material.WHITE_BED,         20,  10,  o++);
        add(plugin, dyes, Material.WHITE_CARPET,      4,   2,   o++);

        // The counts in this message are fixed text and are not computed from the calls above.
        // Adding or removing rows does not change what is logged.
        plugin.getLogger().info("Default shop seeded with 9 categories and ~190 items "
                + "(end-game tier omitted — set them yourself).");
    }

    /**
     * Builds one enabled category from the given key, MiniMessage-style display name, icon and
     * order, and saves it. It returns the id that storage hands back, and seedIfEmpty passes that
     * id into every add call for the section. No exception is caught, so a failing save propagates
     * out of seedIfEmpty and ends seeding at that point.
     */
    private static int cat(SolneRenPlugin plugin, String name, String displayName,
                            Material icon, int sortOrder) {
        // The category is created already enabled, so it can be shown as soon as it is loaded,
        // with no admin step.
        ShopCategory c = ShopCategory.builder()
                .name(name).displayName(displayName)
                .icon(icon).sortOrder(sortOrder).enabled(true).build();
        // The id comes from the storage layer and is not chosen here. The item rows depend on it,
        // so a category must be saved before any of its items.
        int id = plugin.getStorage().saveCategory(c);
        c.setId(id);
        // Returning the storage id rather than the sortOrder matters. Items link to categories by
        // id, while sortOrder only controls display position.
        return id;
    }

    /**
     * Saves one shop item under the given category id. The two double prices become BigDecimal
     * values, so 2.50 is stored as the decimal 2.5 and not as a binary fraction, and later
     * arithmetic on the saved price stays exact. Nothing is returned and no id is kept, because
     * nothing else in this class refers to an item once it is saved.
     */
    private static void add(SolneRenPlugin plugin, int categoryId, Material material,
                             double buyPrice, double sellPrice, int sortOrder) {
        // Each item gets the same fixed settings: infinite stock, dynamic pricing turned off, and
        // enabled. Only category, material, the two prices and sort order differ from row to row.
        // With dynamic pricing off and infinite stock, the seeded buy and sell prices are the only
        // pricing inputs stored for these items.
        ShopItem item = new ShopItem.Builder()
                .categoryId(categoryId)
                .material(material)
                .buyPrice(BigDecimal.valueOf(buyPrice))
                .sellPrice(BigDecimal.valueOf(sellPrice))
                .stockMode(StockMode.INFINITE)
                .dynamicPricing(false)
                .sortOrder(sortOrder)
                .enabled(true)
                .build();

        // Each item is written straight to storage, one call per row, with no batching. The tables
        // above therefore make one storage write per item on first install.
        plugin.getStorage().saveShopItem(item);
    }
}
