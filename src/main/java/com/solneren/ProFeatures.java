package com.solneren;

import com.solneren.config.ShopConfig;
import com.solneren.engine.NoOpPricingService;
import com.solneren.engine.PricingService;
import com.solneren.model.ShopTransaction;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Interface for Pro feature implementations.
 *
 * The free build ships with a stub (ProFeaturesImpl) that returns false /
 * no-ops. The plugin loads the implementation via reflection.
 */
public interface ProFeatures {

    // --- Availability ---
    boolean isPro();

    // --- Manager Initialization / Shutdown ---
    void initManagers(SolneRenPlugin plugin);

    /**
     * Called from onDisable before modules and storage shut down, so storage is still usable here.
     */
    void shutdownManagers();

    // --- Commands ---

    /**
     * Handle Pro subcommands. Returns true if handled, false if unknown.
     */
    boolean handleCommand(Player player, String sub, String[] args, SolneRenPlugin plugin);

    // --- GUI ---

    /**
     * Returns true if the holder represents a Pro GUI.
     */
    boolean isProGui(InventoryHolder holder);

    /**
     * Handle a Pro GUI click. Returns true if the click was handled.
     */
    boolean handleGuiClick(Player player, InventoryHolder holder,
            InventoryClickEvent event, SolneRenPlugin plugin);

    /**
     * Add Pro navigation buttons to the main navigation row.
     */
    void addNavButtons(Inventory inv, ShopConfig config, SolneRenPlugin plugin);

    // --- Tab Completion ---

    List<String> getTabCompletions(String sub, String[] args, SolneRenPlugin plugin);

    // --- Listeners ---

    void registerListeners(SolneRenPlugin plugin);

    // --- Pricing ---

    /**
     * Returns the pricing service. Default: no-op.
     */
    default PricingService getPricingService() {
        // One shared instance, so every implementation that keeps this default returns the same
        // object.
        return NoOpPricingService.INSTANCE;
    }

    // --- Chest Shop Display ---

    /**
     * Creates the DisplayService for Chest Shop item display.
     * Default: NoOpDisplayService.
     */
    default com.solneren.display.DisplayService createDisplayService(
            SolneRenPlugin plugin,
            com.solneren.manager.ChestShopCache cache) {
        // Called only when chest shops are enabled. The plugin then calls respawn, rotation stop
        // and despawn on the returned service, so it must not be null.
        return com.solneren.display.NoOpDisplayService.INSTANCE;
    }

    // --- Integration Points ---

    /**
     * LuckPerms discount percentage. Default: always 0.0.
     */
    default double getLuckPermsDiscount(Player player) {
        // A percentage, where 0.0 means no discount.
        return 0.0;
    }

    /**
     * Called after every shop transaction is logged. Default: no-op.
     */
    default void onTransactionLogged(ShopTransaction tx) {
    }

    /**
     * Open the transaction history GUI for a player. Default: no-op.
     */
    default void openTransactionHistory(Player player, int page) {
    }

    // --- Chest Shop owner notifications ---

    /**
     * Notify a ChestShop owner that their shop just sold {@code quantity} to
     * {@code buyer}. Default: no-op.
     */
    default void notifyOwnerOfShopBuy(com.solneren.model.ChestShop shop, org.bukkit.entity.Player buyer,
            int quantity, java.math.BigDecimal sellerReceives,
            org.bukkit.inventory.ItemStack canonical) {
    }

    /**
     * Notify a ChestShop owner that their shop just bought {@code quantity} from
     * {@code seller}. Default: no-op.
     */
    default void notifyOwnerOfShopSell(com.solneren.model.ChestShop shop, org.bukkit.entity.Player seller,
            int quantity, java.math.BigDecimal totalPaid, org.bukkit.inventory.ItemStack canonical) {
    }

    /**
     * Notify a ChestShop owner that their shop's stock is low. Default: no-op.
     */
    default void notifyOwnerOfLowStock(com.solneren.model.ChestShop shop, int remainingStock) {
    }

    /**
     * Per-player ChestShop cap. Returns the effective maximum number of ChestShops
     * that {@code player} may own. Default: the configured default.
     */
    default int getMaxChestShopsPerPlayer(Player player, int configDefault) {
        // Passes the config value through unchanged, so a configured default of 5 stays 5.
        return configDefault;
    }
}
