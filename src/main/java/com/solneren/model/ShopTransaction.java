/*
 * An immutable admin-shop trade built only through Builder, since the constructor is private.
 * AbstractSQLStorage.saveTransaction reads its getters to insert a row without the id, and
 * AbstractSQLStorage.transaction rebuilds one from a row, id included. Money fields are stored as
 * whole cents, so they round-trip at two decimals. The Builder does no validation: any field left
 * unset stays null or 0 in the built object.
 */
package com.solneren.model;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One admin-shop trade, fixed once built. For BUY, unitPrice is the price before any discount and
 * totalPrice what was charged; for SELL, totalPrice is the net amount paid out after tax.
 */
public class ShopTransaction {

    /** 0 until the row has been read back from storage. */
    private final int id;
    /**
     * Written as the enum name and parsed back with TransactionType.valueOf.
     */
    private final TransactionType type;
    private final UUID playerUuid;
    private final String playerName;
    /** A Material name. */
    private final String material;
    private final String itemName;
    /**
     * Summed per material by the storage's top-sellers query, for buys and sells alike.
     */
    private final int quantity;
    private final BigDecimal unitPrice;
    private final BigDecimal totalPrice;
    private final BigDecimal tax;
    /** Epoch milliseconds. */
    private final long timestamp;

    /**
     * Copies every builder field once, so later builder calls do not change an instance already
     * built.
     */
    private ShopTransaction(Builder b) {
        this.id = b.id;
        this.type = b.type;
        this.playerUuid = b.playerUuid;
        this.playerName = b.playerName;
        this.material = b.material;
        this.itemName = b.itemName;
        this.quantity = b.quantity;
        this.unitPrice = b.unitPrice;
        this.totalPrice = b.totalPrice;
        this.tax = b.tax;
        this.timestamp = b.timestamp;
    }

    public int getId() { return id; }
    public TransactionType getType() { return type; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getMaterial() { return material; }
    public String getItemName() { return itemName; }
    public int getQuantity() { return quantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public BigDecimal getTotalPrice() { return totalPrice; }
    public BigDecimal getTax() { return tax; }
    public long getTimestamp() { return timestamp; }

    /**
     * Fields start at null or 0, and each setter returns the builder so calls can be chained in
     * any order.
     */
    public static class Builder {
        private int id;
        private TransactionType type;
        private UUID playerUuid;
        private String playerName;
        private String material;
        private String itemName;
        private int quantity;
        private BigDecimal unitPrice;
        private BigDecimal totalPrice;
        private BigDecimal tax;
        private long timestamp;

        public Builder() {}

        public Builder id(int id) { this.id = id; return this; }
        public Builder type(TransactionType type) { this.type = type; return this; }
        public Builder playerUuid(UUID playerUuid) { this.playerUuid = playerUuid; return this; }
        public Builder playerName(String playerName) { this.playerName = playerName; return this; }
        public Builder material(String material) { this.material = material; return this; }
        public Builder itemName(String itemName) { this.itemName = itemName; return this; }
        public Builder quantity(int quantity) { this.quantity = quantity; return this; }
        public Builder unitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; return this; }
        public Builder totalPrice(BigDecimal totalPrice) { this.totalPrice = totalPrice; return this; }
        public Builder tax(BigDecimal tax) { this.tax = tax; return this; }
        public Builder timestamp(long timestamp) { this.timestamp = timestamp; return this; }

        /**
         * May be called more than once; each call makes a new instance from the builder's current
         * values.
         */
        public ShopTransaction build() {
            return new ShopTransaction(this);
        }
    }
}
