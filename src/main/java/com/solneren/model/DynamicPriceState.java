/*
 * Mutable holder of per-material dynamic pricing figures: bought and sold totals, the current
 * price multiplier, the last decay time, and current and median stock. It has no logic of its own.
 * The five-argument constructor sets both stock fields to 500, the seven-argument one takes them
 * explicitly, and the no-argument one leaves every field at its Java default.
 */
package com.solneren.model;

public class DynamicPriceState {

    /**
     * Held as a name String rather than a Material value.
     */
    private String material;
    private int totalBought;
    private int totalSold;
    private double currentMultiplier;
    private long lastDecayAt;
    private int currentStock;
    private int medianStock;

    /**
     * Leaves material null and every number zero, including a 0.0 multiplier, until the setters
     * fill them.
     */
    public DynamicPriceState() {}

    /**
     * States built this way start with current and median stock both 500, so current stock begins
     * equal to the median.
     */
    public DynamicPriceState(String material, int totalBought, int totalSold,
                             double currentMultiplier, long lastDecayAt) {
        this.material = material;
        this.totalBought = totalBought;
        this.totalSold = totalSold;
        this.currentMultiplier = currentMultiplier;
        this.lastDecayAt = lastDecayAt;
        this.currentStock = 500;
        this.medianStock = 500;
    }

    public DynamicPriceState(String material, int totalBought, int totalSold,
                             double currentMultiplier, long lastDecayAt,
                             int currentStock, int medianStock) {
        this.material = material;
        this.totalBought = totalBought;
        this.totalSold = totalSold;
        this.currentMultiplier = currentMultiplier;
        this.lastDecayAt = lastDecayAt;
        this.currentStock = currentStock;
        this.medianStock = medianStock;
    }

    public String getMaterial() {
        return material;
    }

    public int getTotalBought() {
        return totalBought;
    }

    public int getTotalSold() {
        return totalSold;
    }

    public double getCurrentMultiplier() {
        return currentMultiplier;
    }

    public long getLastDecayAt() {
        return lastDecayAt;
    }

    public int getCurrentStock() {
        return currentStock;
    }

    public int getMedianStock() {
        return medianStock;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setTotalBought(int totalBought) {
        this.totalBought = totalBought;
    }

    public void setTotalSold(int totalSold) {
        this.totalSold = totalSold;
    }

    public void setCurrentMultiplier(double currentMultiplier) {
        this.currentMultiplier = currentMultiplier;
    }

    public void setLastDecayAt(long lastDecayAt) {
        this.lastDecayAt = lastDecayAt;
    }

    public void setCurrentStock(int currentStock) {
        this.currentStock = currentStock;
    }

    public void setMedianStock(int medianStock) {
        this.medianStock = medianStock;
    }
}
