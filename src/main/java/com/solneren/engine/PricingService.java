/*
 * Contract for price multipliers per material, optionally by trade quantity, and for finite-stock
 * buy and sell multipliers computed from stock levels. It also records trades and reports current
 * stock, and has cache-load, save and update-task start/stop lifecycle calls.
 */
package com.solneren.engine;

public interface PricingService {
    double getMultiplier(String material);
    double getSellMultiplier(String material);
    double getBuyMultiplier(String material, int quantity);
    double getSellMultiplier(String material, int quantity);
    double getFiniteBuyMultiplier(int currentStock, int maxStock, int quantity);
    double getFiniteSellMultiplier(int currentStock, int maxStock, int quantity);
    void recordBuy(String material, int quantity);
    void recordSell(String material, int quantity);
    int getCurrentStock(String material);
    void loadCache();
    void startUpdateTask();
    void stopUpdateTask();
    void saveAll();
}
