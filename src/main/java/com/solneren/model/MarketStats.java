/*
 * Immutable snapshot of market figures: the count of active chest shops, the count of admin shop
 * items, the amount sold and revenue for today, and a map of top sellers to counts. All fields are
 * set once in the constructor.
 */
package com.solneren.model;

import java.util.Map;

public class MarketStats {

    private final int totalActiveChestShops;
    private final int totalAdminShopItems;
    private final int soldToday;
    private final double revenueToday;
    /**
     * Stored as given, with no copy, so later changes the caller makes to the map show through
     * getTopSellers.
     */
    private final Map<String, Integer> topSellers;

    public MarketStats(int totalActiveChestShops, int totalAdminShopItems, int soldToday,
                       double revenueToday, Map<String, Integer> topSellers) {
        this.totalActiveChestShops = totalActiveChestShops;
        this.totalAdminShopItems = totalAdminShopItems;
        this.soldToday = soldToday;
        this.revenueToday = revenueToday;
        this.topSellers = topSellers;
    }

    public int getTotalActiveChestShops() {
        return totalActiveChestShops;
    }

    public int getTotalAdminShopItems() {
        return totalAdminShopItems;
    }

    public int getSoldToday() {
        return soldToday;
    }

    public double getRevenueToday() {
        return revenueToday;
    }

    /**
     * Returns the same map instance passed to the constructor.
     */
    public Map<String, Integer> getTopSellers() {
        return topSellers;
    }
}
