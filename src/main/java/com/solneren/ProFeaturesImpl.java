/*
 * Implements ProFeatures so that every optional feature is switched off. Availability, command,
 * GUI-check and click methods return false, and the lifecycle, listener and navigation hooks do
 * nothing. Tab completion yields an empty list, and pricing and display return the shared no-op
 * singletons. Methods it leaves alone, such as the LuckPerms discount, owner notifications and the
 * per-player chest shop cap, fall through to the interface defaults, which return 0.0, do nothing,
 * or pass the configured value back unchanged.
 */
package com.solneren;

import com.solneren.config.ShopConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Free-edition stub. All methods return false / no-ops.
 */
public class ProFeaturesImpl implements ProFeatures {

    /**
     * SolneRenPlugin loads this class by its full name with the no-arg constructor. Moving or
     * renaming it makes the plugin fall back to its inline defaults.
     */
    @Override
    public boolean isPro() {
        return false;
    }

    @Override
    public void initManagers(SolneRenPlugin plugin) {
        /* no-op */ }

    @Override
    public void shutdownManagers() {
        /* no-op */ }

    @Override
    public boolean handleCommand(Player player, String sub, String[] args,
            SolneRenPlugin plugin) {
        // False means the subcommand is unknown under the interface contract, so no subcommand is
        // treated as handled here.
        return false;
    }

    @Override
    public boolean isProGui(InventoryHolder holder) {
        return false;
    }

    @Override
    public boolean handleGuiClick(Player player, InventoryHolder holder,
            InventoryClickEvent event, SolneRenPlugin plugin) {
        return false;
    }

    @Override
    public void addNavButtons(Inventory inv, ShopConfig config, SolneRenPlugin plugin) {
        /* no-op */ }

    @Override
    public java.util.List<String> getTabCompletions(String sub, String[] args,
            SolneRenPlugin plugin) {
        // Collections.emptyList is immutable, so callers must copy it before adding suggestions.
        return java.util.Collections.emptyList();
    }

    @Override
    public void registerListeners(SolneRenPlugin plugin) {
        /* no-op */ }

    @Override
    public com.solneren.engine.PricingService getPricingService() {
        return com.solneren.engine.NoOpPricingService.INSTANCE;
    }

    @Override
    public com.solneren.display.DisplayService createDisplayService(
            SolneRenPlugin plugin,
            com.solneren.manager.ChestShopCache cache) {
        return com.solneren.display.NoOpDisplayService.INSTANCE;
    }
}
