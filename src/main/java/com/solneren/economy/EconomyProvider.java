/*
 * Abstracts a money backend: balance checks, withdrawals and deposits keyed by offline player,
 * plus a backend name and amount formatting.
 */
package com.solneren.economy;

import org.bukkit.OfflinePlayer;

public interface EconomyProvider {
    String getName();
    boolean has(OfflinePlayer player, double amount);
    boolean withdraw(OfflinePlayer player, double amount);
    boolean deposit(OfflinePlayer player, double amount);
    String format(double amount);
}
