/*
 * Pricing service used when dynamic pricing is off. Every per-material multiplier is 1.0, and
 * recording and lifecycle calls do nothing. Only the two finite-stock multipliers compute a value
 * from stock levels, and they ignore the material.
 */
package com.solneren.engine;

public final class NoOpPricingService implements PricingService {

    /**
     * Single shared instance; the private constructor prevents any other.
     */
    public static final NoOpPricingService INSTANCE = new NoOpPricingService();

    private NoOpPricingService() {}

    @Override
    public double getMultiplier(String material) { return 1.0; }

    @Override
    public double getSellMultiplier(String material) { return 1.0; }

    @Override
    public double getBuyMultiplier(String material, int quantity) { return 1.0; }

    @Override
    public double getSellMultiplier(String material, int quantity) { return 1.0; }

    @Override
    public double getFiniteBuyMultiplier(int currentStock, int maxStock, int quantity) {
        // The median is half of maxStock, at least 1, and stock is floored at 1 so an empty stock
        // never divides by zero. The ratio is clamped to 0.5–3.0; for example max 100 and stock 10
        // gives 50/10 = 5, which is clamped to 3.0.
        int median = Math.max(1, maxStock / 2);
        int stock = Math.max(1, currentStock);
        double mult = (double) median / stock;
        return Math.max(0.5, Math.min(3.0, mult));
    }

    @Override
    public double getFiniteSellMultiplier(int currentStock, int maxStock, int quantity) {
        int median = Math.max(1, maxStock / 2);
        // Stock is projected after the sale, adding at least one unit and capping at maxStock, and
        // then gets the same median ratio and clamp. The result is cut by 15%; for example max
        // 100, stock 10 and quantity 10 gives 50/20 = 2.5, then 2.125.
        int stockAfterSell = Math.min(maxStock, currentStock + Math.max(1, quantity));
        double mult = (double) median / Math.max(1, stockAfterSell);
        mult = Math.max(0.5, Math.min(3.0, mult));
        return mult * 0.85;
    }

    @Override
    public void recordBuy(String material, int quantity) {}

    @Override
    public void recordSell(String material, int quantity) {}

    /**
     * Returns -1 for every material, since this service keeps no stock.
     */
    @Override
    public int getCurrentStock(String material) { return -1; }

    @Override
    public void loadCache() {}

    @Override
    public void startUpdateTask() {}

    @Override
    public void stopUpdateTask() {}

    @Override
    public void saveAll() {}
}
