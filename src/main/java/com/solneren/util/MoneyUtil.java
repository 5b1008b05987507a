package com.solneren.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility for BigDecimal money arithmetic.
 * All monetary calculations use BigDecimal with scale 2 and HALF_UP rounding.
 */
public final class MoneyUtil {

    private MoneyUtil() {}

    public static final int SCALE = 2;
    public static final RoundingMode ROUNDING = RoundingMode.HALF_UP;

    // === Format (for display) ===

    private static String currencyPrefix = "$";
    private static String currencySuffix = "";

    /**
     * Set the currency format symbols used for display.
     */
    public static void setCurrencyFormat(String prefix, String suffix) {
        currencyPrefix = prefix != null ? prefix : "";
        currencySuffix = suffix != null ? suffix : "";
    }

    /** Format a BigDecimal with the configured currency prefix and suffix for display to players. */
    public static String format(BigDecimal amount) {
        // Output has no digit grouping: 1234.5 shows as $1234.50 with the default prefix.
        return currencyPrefix + round(amount).toPlainString() + currencySuffix;
    }

    /** Format a double with the configured currency prefix and suffix for display to players. */
    public static String format(double amount) {
        return format(of(amount));
    }

    // === Parse ===

    /** Convert a double to a BigDecimal with proper scale, e.g. to prevent IEEE-754 artifacts. */
    public static BigDecimal of(double value) {
        // valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its long binary
        // expansion before rounding.
        return BigDecimal.valueOf(value).setScale(SCALE, ROUNDING);
    }

    /** Minimum unit price: 0.01. */
    public static final BigDecimal MIN_UNIT_PRICE = BigDecimal.valueOf(0.01);

    /** Parse a BigDecimal string, rounds to 2dp. Returns null if invalid. */
    public static BigDecimal parse(String amount) {
        if (amount == null || amount.isBlank()) return null;
        try {
            // Input is trimmed and rounded half up, so " 1.005 " gives 1.01. Exponent forms like
            // 1e3 parse as 1000.00.
            return new BigDecimal(amount.trim()).setScale(SCALE, ROUNDING);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // === Convert ===

    /** Convert BigDecimal to double. */
    public static double toDouble(BigDecimal amount) {
        return amount.doubleValue();
    }

    // === Arithmetic ===

    /** Round to configured scale using HALF_UP rounding mode. */
    public static BigDecimal round(BigDecimal amount) {
        return amount.setScale(SCALE, ROUNDING);
    }

    /** Calculate a tax amount from a price and tax rate. Result is rounded to default scale via HALF_UP. */
    public static BigDecimal tax(BigDecimal price, BigDecimal taxRate) {
        // The rate multiplies the price directly: 0.05 on 19.99 gives 0.9995, which rounds to
        // 1.00.
        return round(price.multiply(taxRate));
    }

    /** Calculate the amount received by a seller after tax is deducted. */
    public static BigDecimal sellerReceives(BigDecimal price, BigDecimal tax) {
        return round(price.subtract(tax));
    }

    // === Unit Price ===

    /**
     * Calculate the per-unit price from a total price and stack size.
     * Divides at scale 4 before rounding to 2dp.
     */
    public static BigDecimal unitPrice(BigDecimal totalPrice, int stackSize) {
        // A non-positive stack size gives ZERO, whose scale is 0, not 2.
        if (stackSize <= 0) return BigDecimal.ZERO;
        // Example: 10.00 over 3 gives 3.3333 at scale 4, then 3.33.
        return round(totalPrice.divide(BigDecimal.valueOf(stackSize), 4, ROUNDING));
    }

    /**
     * Compute the price remaining after selling {@code quantityBought} items
     * at {@code unitPrice} per unit: {@code totalPrice - unitPrice * quantityBought}.
     * Rounds to 2dp via HALF_UP.
     */
    public static BigDecimal remainder(BigDecimal totalPrice, BigDecimal unitPrice, int quantityBought) {
        // Continuing the example, 10.00 - 3.33 * 3 leaves 0.01, the cent lost to rounding.
        return round(totalPrice.subtract(unitPrice.multiply(BigDecimal.valueOf(quantityBought))));
    }

    // === Comparison helpers ===

    /** Check if value is at least threshold (inclusive) */
    public static boolean meetsMinimum(BigDecimal value, BigDecimal threshold) {
        // compareTo ignores scale, so 1.0 meets 1.00; equals would treat them as different.
        return value.compareTo(threshold) >= 0;
    }
}
