/*
 * Lists two stock modes and parses names case-insensitively, falling back to INFINITE for null or
 * unknown text.
 */
package com.solneren.model;

public enum StockMode {
    INFINITE,
    FINITE;

    public static StockMode fromString(String s) {
        // Null input returns INFINITE directly, since calling toUpperCase would throw.
        if (s == null) return INFINITE;
        try {
            return StockMode.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return INFINITE;
        }
    }
}
