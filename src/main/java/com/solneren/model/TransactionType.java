/*
 * Lists four transaction kinds, with separate constants for player buys and sells.
 */
package com.solneren.model;

public enum TransactionType {
    BUY,
    SELL,
    PLAYER_BUY,
    PLAYER_SELL
}
