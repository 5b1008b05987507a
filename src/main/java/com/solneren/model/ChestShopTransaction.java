/*
 * A mutable record of one chest-shop trade with a setter and getter per column.
 * AbstractSQLStorage.saveChestShopTransaction reads it to write a row, and chestShopTransaction
 * fills a fresh instance from a row. The three money fields travel as whole cents in storage, so
 * values with more than two decimals come back rounded.
 */
package com.solneren.model;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One chest-shop trade. BUY means the customer bought from the shop, SELL that the customer sold
 * to it. totalPrice is the gross total; tax is recorded separately.
 */
public class ChestShopTransaction {

    /**
     * Only set when read back from storage; the insert leaves it out and lets the database
     * generate it.
     */
    private int id;
    /**
     * Id of the chest shop row; storage has no foreign key, so it stays valid data after that shop
     * is deleted.
     */
    private int shopId;
    /**
     * May be null; storage writes it as its string form and parses it back with UUID.fromString.
     */
    private UUID customerUuid;
    private String customerName;
    private int quantity;
    private BigDecimal unitPrice;
    private BigDecimal totalPrice;
    private BigDecimal tax;
    /**
     * Stored as the enum name and read back with valueOf, so renaming a constant breaks reading
     * older rows.
     */
    private TransactionType type;
    /** Epoch milliseconds. */
    private long timestamp;

    public ChestShopTransaction() {}

    public int getId() { return id; }
    public int getShopId() { return shopId; }
    public UUID getCustomerUuid() { return customerUuid; }
    public String getCustomerName() { return customerName; }
    public int getQuantity() { return quantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public BigDecimal getTotalPrice() { return totalPrice; }
    public BigDecimal getTax() { return tax; }
    public TransactionType getType() { return type; }
    public long getTimestamp() { return timestamp; }

    public void setId(int id) { this.id = id; }
    public void setShopId(int shopId) { this.shopId = shopId; }
    public void setCustomerUuid(UUID customerUuid) { this.customerUuid = customerUuid; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }
    public void setTotalPrice(BigDecimal totalPrice) { this.totalPrice = totalPrice; }
    public void setTax(BigDecimal tax) { this.tax = tax; }
    public void setType(TransactionType type) { this.type = type; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
