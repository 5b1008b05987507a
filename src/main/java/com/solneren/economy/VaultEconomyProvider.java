package com.solneren.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

/**
 * EconomyProvider over whichever economy plugin is registered with Vault. Amounts are in currency
 * units.
 */
public class VaultEconomyProvider implements EconomyProvider {

    private final Economy economy;

    public VaultEconomyProvider(Economy economy) {
        this.economy = economy;
    }

    @Override
    public String getName() {
        return "Vault (" + economy.getName() + ")";
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    /**
     * False means nothing was taken. Callers withdraw without asking has() first, and some
     * economies allow overdraft, so a withdrawal the balance can't cover is refused here. Taking
     * nothing always succeeds, since a listener may make a trade free.
     */
    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount == 0) return true;
        if (!economy.has(player, amount)) return false;
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * Paying nothing succeeds without asking the economy: with a 100% tax the seller's share is
     * zero, and a refused deposit would roll back a trade that went through.
     */
    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount == 0) return true;
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public String format(double amount) {
        return economy.format(amount);
    }
}
