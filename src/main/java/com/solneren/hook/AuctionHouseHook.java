package com.solneren.hook;

import com.solneren.SolneRenPlugin;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridge to the AuctionHouse plugin through reflection. All state is static and is set by init.
 */
public final class AuctionHouseHook {

    private static boolean available = false;
    private static Object ahPlugin = null;
    private static Object ahStorage = null;
    private static Method getAveragePriceMethod = null;
    private static Method getTransactionsMethod = null;
    private static Method getDailyAvgMethod = null;
    private static Method getATHMethod = null;
    private static Method getATLMethod = null;

    private AuctionHouseHook() {}

    public static boolean init(SolneRenPlugin plugin) {
        // Cleared first: the fields are static and outlive a disable, so an enable without
        // AuctionHouse would otherwise keep reading the storage of the one before.
        available = false;
        Plugin ah = plugin.getServer().getPluginManager().getPlugin("AuctionHouse");
        // When the plugin is missing or disabled, the hook stays unavailable and every query
        // returns its empty default.
        if (ah == null || !ah.isEnabled()) return false;
        try {
            ahPlugin = ah;
            // Get storage instance
            Method getStorage = ah.getClass().getMethod("getStorage");
            ahStorage = getStorage.invoke(ah);
            // Cache optional storage method references; missing ones stay null
            try { getAveragePriceMethod = ahStorage.getClass().getMethod("getAveragePrice", String.class, long.class); } catch (NoSuchMethodException ignored) {}
            try { getTransactionsMethod = ahStorage.getClass().getMethod("getTransactions", UUID.class, int.class, int.class); } catch (NoSuchMethodException ignored) {}
            try { getDailyAvgMethod = ahStorage.getClass().getMethod("getDailyAveragePrices", String.class, int.class); } catch (NoSuchMethodException ignored) {}
            try { getATHMethod = ahStorage.getClass().getMethod("getAllTimeHigh", String.class); } catch (NoSuchMethodException ignored) {}
            try { getATLMethod = ahStorage.getClass().getMethod("getAllTimeLow", String.class); } catch (NoSuchMethodException ignored) {}
            // Set even when every optional method is missing, so each getter checks its own method
            // for null.
            available = true;
            plugin.getLogger().info("AuctionHouse integration enabled.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to hook into AuctionHouse", e);
            return false;
        }
    }

    public static boolean isAvailable() { return available; }

    /**
     * Get average AH price for an item since the given time.
     * Uses AuctionHouse storage API if available.
     */
    public static double getAveragePrice(String itemKey, long sinceMs) {
        // 0 covers unavailable, missing method, failure and non-numeric results, so callers cannot
        // tell these from a real zero.
        if (!available || getAveragePriceMethod == null) return 0;
        try {
            Object result = getAveragePriceMethod.invoke(ahStorage, itemKey, sinceMs);
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Cross-list: create an AH listing for a player.
     * This is a best-effort integration — if the AH plugin isn't available,
     * this does nothing and returns false.
     */
    public static boolean crossList(Player player, double price) {
        // The result of performCommand is not checked, so true only means dispatching did not
        // throw. For example, price 12.5 sends "ah sell 12.5".
        if (!available) return false;
        try {
            player.performCommand("ah sell " + price);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Get daily average prices for an item over the last N days.
     */
    @SuppressWarnings("unchecked")
    public static List<long[]> getDailyAveragePrices(String itemKey, int days) {
        if (!available || getDailyAvgMethod == null) return Collections.emptyList();
        try {
            Object result = getDailyAvgMethod.invoke(ahStorage, itemKey, days);
            // Element types are not checked. A list of anything other than long[] fails only when
            // an element is read.
            if (result instanceof List) return (List<long[]>) result;
        } catch (Exception ignored) {}
        return Collections.emptyList();
    }

    /**
     * Get all-time high price for an item on the AH.
     */
    public static double getAllTimeHigh(String itemKey) {
        if (!available || getATHMethod == null) return 0;
        try {
            Object result = getATHMethod.invoke(ahStorage, itemKey);
            if (result instanceof Number) return ((Number) result).doubleValue();
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Get all-time low price for an item on the AH.
     */
    public static double getAllTimeLow(String itemKey) {
        if (!available || getATLMethod == null) return 0;
        try {
            Object result = getATLMethod.invoke(ahStorage, itemKey);
            if (result instanceof Number) return ((Number) result).doubleValue();
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Get paginated transaction history from the AuctionHouse plugin.
     * Returns empty list if AH is not available or the method is missing.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getTransactions(UUID player, int page, int pageSize) {
        // page and pageSize are passed through unchanged.
        if (!available || getTransactionsMethod == null) return Collections.emptyList();
        try {
            Object result = getTransactionsMethod.invoke(ahStorage, player, page, pageSize);
            // Unchecked cast; the element type is whatever the storage returns.
            if (result instanceof List) return (List<Object>) result;
        } catch (Exception ignored) {}
        return Collections.emptyList();
    }
}
