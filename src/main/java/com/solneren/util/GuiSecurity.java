package com.solneren.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Security utilities for GUI interactions.
 * Provides rate limiting, context verification, and numeric clamping.
 */
public final class GuiSecurity {

    private GuiSecurity() {}

    // === Rate Limiting ===

    private static final Map<UUID, Long> clickCooldowns = new ConcurrentHashMap<>();
    private static final long CLICK_COOLDOWN_MS = 200;

    /**
     * Check if a player has an active click cooldown (anti-spam).
     * Returns true if the player should be rate limited.
     * Always records the current timestamp.
     */
    public static boolean isRateLimited(UUID playerUUID) {
        long now = System.currentTimeMillis();
        // put stores the new time and returns the previous one in one atomic step, so two
        // concurrent clicks cannot both see the old value.
        Long lastClick = clickCooldowns.put(playerUUID, now);
        // A player's first click is never limited. Blocked clicks also refresh the timestamp, so
        // clicking more often than every 200 ms keeps the player limited until a 200 ms pause.
        if (lastClick != null && (now - lastClick) < CLICK_COOLDOWN_MS) {
            return true;
        }
        return false;
    }

    // === Context Verification ===

    /**
     * Check that a player has admin permission and is viewing the expected GUI.
     * Logs suspicious activity if verification fails.
     */
    public static boolean verifyAdminContext(Player player, InventoryView view,
            String expectedTitle, Logger logger) {
        // The permission node is fixed here. It is checked before the title, so a player lacking
        // it is logged for that even when the title is also wrong.
        if (!player.hasPermission("solneren.admin")) {
            logger.warning("[Suspicious Activity] Player " + player.getName()
                    + " tried to interact with admin GUI without permission.");
            return false;
        }
        // The match is exact and case-sensitive on the full title string.
        if (!view.getTitle().equals(expectedTitle)) {
            logger.warning("[Suspicious Activity] Player " + player.getName()
                    + " interacted with inventory titled '" + view.getTitle()
                    + "' but expected '" + expectedTitle + "'.");
            return false;
        }
        return true;
    }

    // === Numeric Clamping ===

    // Price limits
    public static final double PRICE_MIN = 0.01;
    public static final double PRICE_MAX = 10_000_000.0;

    // Tax/commission limits (percentage)
    public static final double TAX_MIN = 0.0;
    public static final double TAX_MAX = 100.0;
    public static final double COMMISSION_MIN = 0.0;
    public static final double COMMISSION_MAX = 100.0;

    // Stock limits
    public static final int STOCK_MIN = 0;
    public static final int STOCK_MAX = 1_000_000;

    public static final int RESTOCK_MIN = 1;
    public static final int RESTOCK_MAX = 10_000;

    // Restock interval limits (seconds)
    public static final long RESTOCK_INTERVAL_MIN = 60;     // 1 minute
    public static final long RESTOCK_INTERVAL_MAX = 604800;  // 1 week

    // Max shops/items
    public static final int MAX_SHOPS_MIN = 1;
    public static final int MAX_SHOPS_MAX = 100;

    public static final int MAX_ITEMS_MIN = 1;
    /**
     * 54 is 6 rows of 9 slots, the largest chest inventory.
     */
    public static final int MAX_ITEMS_MAX = 54;

    /**
     * Clamp a double value between min and max, logging if clamped.
     */
    public static double clampAndLog(double value, double min, double max,
            String settingName, Player player, Logger logger) {
        // Values equal to a bound pass unchanged and are not logged.
        if (value < min) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value "
                    + value + " (below min " + min + ") by " + player.getName()
                    + ". Clamped to " + min + ".");
            return min;
        }
        if (value > max) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value "
                    + value + " (above max " + max + ") by " + player.getName()
                    + ". Clamped to " + max + ".");
            return max;
        }
        return value;
    }

    /**
     * Clamp an integer value between min and max, logging if clamped.
     */
    public static int clampAndLog(int value, int min, int max,
            String settingName, Player player, Logger logger) {
        if (value < min) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value "
                    + value + " (below min " + min + ") by " + player.getName()
                    + ". Clamped to " + min + ".");
            return min;
        }
        if (value > max) {
            logger.warning("[Suspicious Activity] " + settingName + " attempted value "
                    + value + " (above max " + max + ") by " + player.getName()
                    + ". Clamped to " + max + ".");
            return max;
        }
        return value;
    }

    /**
     * Verify that a player is viewing an inventory with the expected title.
     * Logs suspicious activity if the title doesn't match.
     */
    public static boolean verifyContext(Player player, InventoryView view,
            String expectedTitle, Logger logger) {
        if (!view.getTitle().equals(expectedTitle)) {
            logger.warning("[Suspicious Activity] Player " + player.getName()
                    + " interacted with inventory titled '" + view.getTitle()
                    + "' but expected '" + expectedTitle + "'.");
            return false;
        }
        return true;
    }

    /**
     * Verify that a player is viewing an inventory with the expected title
     * AND has the required permission.
     */
    public static boolean verifyContext(Player player, InventoryView view,
            String expectedTitle, String permission, Logger logger) {
        // A null permission skips the permission check, and only the title is verified.
        if (permission != null && !player.hasPermission(permission)) {
            logger.warning("[Suspicious Activity] Player " + player.getName()
                    + " tried to interact with GUI '" + expectedTitle
                    + "' without permission '" + permission + "'.");
            return false;
        }
        return verifyContext(player, view, expectedTitle, logger);
    }

    /**
     * Clear rate-limit cooldown for a player.
     */
    public static void clearCooldown(UUID playerUUID) {
        // Entries are removed only here, so without this call the map keeps one entry per player
        // who has ever clicked.
        clickCooldowns.remove(playerUUID);
    }

    /**
     * Drops an ItemStack at the given location, splitting it into stacks of
     * the item's max stack size (capped at 99).
     */
    public static void dropSafely(Location location, ItemStack item) {
        // Null, air or a non-positive amount drops nothing.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return;
        }
        // Each dropped entity holds at most the max stack size, never more than 99. For example,
        // 130 of a 64-stack item drop as 64, 64 and 2.
        int maxStack = Math.min(item.getMaxStackSize(), 99);
        int remaining = item.getAmount();
        while (remaining > 0) {
            int dropping = Math.min(remaining, maxStack);
            // Only clones are resized and dropped, so the passed stack is left unchanged.
            ItemStack drop = item.clone();
            drop.setAmount(dropping);
            location.getWorld().dropItemNaturally(location, drop);
            remaining -= dropping;
        }
    }
}
