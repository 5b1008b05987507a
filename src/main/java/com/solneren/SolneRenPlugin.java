/*
 * Runs the Bukkit plugin lifecycle and holds the shared components that other classes reach
 * through the static instance and the getters. onLoad registers the WorldGuard flag early.
 * onEnable then builds everything in a fixed order: the feature implementation, the merged config,
 * messages and currency format, the economy and storage (either failure disables the plugin), the
 * managers and their data, commands, listeners, hooks, the restock task, and the optional chest
 * shop subsystem. onDisable stops the tasks and displays, shuts down features and modules before
 * storage, and then clears the static utilities. Fields that an aborted or disabled step never set
 * stay null, and teardown checks each one.
 */
package com.solneren;

import com.solneren.command.ShopCommand;
import com.solneren.command.ShopTabCompleter;
import com.solneren.config.Messages;
import com.solneren.config.ShopConfig;
import com.solneren.display.DisplayService;
import com.solneren.economy.EconomyProvider;
import com.solneren.economy.VaultEconomyProvider;
import com.solneren.engine.PricingService;
import org.bstats.bukkit.Metrics;
import com.solneren.listener.AntiExploitListener;
import com.solneren.listener.GuiListener;
import com.solneren.listener.PlayerSessionListener;
import com.solneren.manager.CategoryManager;
import com.solneren.manager.ChestShopCache;
import com.solneren.manager.ChestShopManager;
import com.solneren.manager.ShopItemManager;
import com.solneren.manager.StockManager;
import com.solneren.manager.TransactionManager;
import com.solneren.storage.StorageFactory;
import com.solneren.storage.StorageProvider;
import com.solneren.util.MoneyUtil;
import com.solneren.util.UpdateChecker;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class SolneRenPlugin extends JavaPlugin {

    /**
     * Set in both onLoad and onEnable and cleared in onDisable, so getInstance returns null before
     * load and after disable.
     */
    private static SolneRenPlugin instance;

    private ProFeatures proFeatures;
    private ShopConfig shopConfig;
    private com.solneren.config.GuiConfigManager guiConfigManager;
    private com.solneren.module.ModuleManager moduleManager;
    private StorageProvider storage;
    private EconomyProvider economyProvider;
    private CategoryManager categoryManager;
    private ShopItemManager shopItemManager;
    private TransactionManager transactionManager;
    private StockManager stockManager;

    // Chest Shop components (null if disabled)
    private ChestShopCache chestShopCache;
    /**
     * Set together with chestShopCache and displayService, and only when chest shops are enabled
     * in config.
     */
    private ChestShopManager chestShopManager;
    private DisplayService displayService;

    // Track optional dependency states
    private boolean luckPermsHooked = false;
    /**
     * The hook flags start false and change only when the matching hook method finds the plugin
     * enabled and its toggle on.
     */
    private boolean worldGuardHooked = false;
    private boolean placeholderApiHooked = false;
    private boolean auctionHouseHooked = false;

    @Override
    public void onLoad() {
        instance = this;
        // Early: register custom WorldGuard flags when WorldGuard is present
        try {
            // Config is not read yet during onLoad, so the flag is registered whenever WorldGuard
            // is present, even if the worldguard hook toggle is later off.
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
                com.solneren.hook.WorldGuardHook.registerFlag();
            }
        } catch (Exception ex) {
            getLogger().warning("WorldGuard hook failed: " + ex.getMessage());
        }
    }

    @Override
    public void onEnable() {
        instance = this;

        // Load Pro features via reflection or fallback
        loadProFeatures();

        saveDefaultConfig(); // only creates if missing

        // Merge new default keys into the user's existing config. Without this, a key
        // added in a later release is never written to the user's config.yml (only to
        // jar defaults) and the admin never discovers the option. We set the jar
        // resource as the config's defaults and save — that merges ONLY missing keys.
        mergeConfigDefaults();

        // ShopConfig is built after the merge so it reads the merged keys; applyCurrencyFormat
        // reads shopConfig, so it must run after this line.
        shopConfig = new ShopConfig(this);
        guiConfigManager = new com.solneren.config.GuiConfigManager(this);
        guiConfigManager.init();
        Messages.load(this);
        applyCurrencyFormat();

        // Initialize bStats metrics
        int pluginId = 30789;
        // A missing metrics key counts as true, so metrics are on unless explicitly disabled.
        if (getConfig().getBoolean("metrics", true)) {
            @SuppressWarnings("unused")
            Metrics metrics = new Metrics(this, pluginId);
        }

        // Setup economy
        if (!setupEconomy()) {
            // disablePlugin calls onDisable, and returning right after it leaves storage and all
            // managers null, which onDisable's null checks tolerate.
            getLogger().severe("Vault economy not found! SolneRen requires Vault + an economy plugin.");
            getLogger().severe("Disabling SolneRen...");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Economy provider: " + economyProvider.getName());

        // Setup storage
        try {
            // StorageFactory picks the backend from shopConfig; a failure in either create or
            // initialize disables the plugin before any manager is built.
            storage = StorageFactory.create(shopConfig, getDataFolder(), getLogger());
            storage.initialize();
            getLogger().info("Storage initialized: " + shopConfig.getStorageType());
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "Failed to initialize storage!", e);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Module host
        moduleManager = new com.solneren.module.ModuleManager(this);

        // Initialize shared managers
        categoryManager = new CategoryManager(this);
        // Managers receive the plugin and are built only after storage exists, since data loading
        // below goes through getStorage.
        shopItemManager = new ShopItemManager(this);
        transactionManager = new TransactionManager(this);
        stockManager = new StockManager(this);

        // Load data
        categoryManager.loadAll();

        // Seed a playable default shop if the shop is empty.
        com.solneren.manager.DefaultShopSeeder.seedIfEmpty(this);
        categoryManager.loadAll(); // re-read so newly-seeded categories are in memory

        // Startup consistency guard: soft-delete any item whose category no longer exists.
        int orphaned = storage.softDeleteOrphanedItems();
        // A count of zero logs nothing; the cleanup runs after categories are loaded and before
        // items are loaded.
        if (orphaned > 0) {
            getLogger().warning("Removed " + orphaned + " orphaned shop item(s) whose category no longer exists.");
        }

        shopItemManager.loadAll();

        // Initialize Pro managers (via ProFeatures interface)
        proFeatures.initManagers(this);

        // Register command
        PluginCommand shopCmd = getCommand("shop");
        // One ShopCommand instance is shared with SellCommand, so both commands use the same
        // executor object.
        ShopCommand shopExecutor = new ShopCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml; registration is
        // then skipped without an error.
        if (shopCmd != null) {
            shopCmd.setExecutor(shopExecutor);
            shopCmd.setTabCompleter(new ShopTabCompleter(this));
        }

        // Register /sell command
        PluginCommand sellCmd = getCommand("sell");
        if (sellCmd != null) {
            sellCmd.setExecutor(new com.solneren.command.SellCommand(this, shopExecutor));
        }

        // Register core listeners
        Bukkit.getPluginManager().registerEvents(new GuiListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerSessionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new AntiExploitListener(this), this);

        // Register Pro GUI listeners
        proFeatures.registerListeners(this);

        // Hook optional dependencies (respecting config toggles)
        hookLuckPerms();
        // Each hook runs after shopConfig exists, because each first checks its config toggle.
        hookWorldGuard();
        hookPlaceholderAPI();
        hookAuctionHouse();

        // Start background tasks
        stockManager.startRestockTask();

        // Initialize Chest Shop subsystem
        if (shopConfig.isChestShopEnabled()) {
            // With the stub feature implementation, createDisplayService returns the no-op display
            // service, so chestShopManager always receives a non-null display service.
            chestShopCache = new com.solneren.manager.ChestShopCache();
            displayService = proFeatures.createDisplayService(this, chestShopCache);
            chestShopManager = new com.solneren.manager.ChestShopManager(
                    this, chestShopCache, displayService);

            // Load all active chest shops from DB into cache
            com.solneren.util.SchedulerUtil.runAsync(this, () -> {
                // Storage is read off the main thread. Display respawning is then handed back to
                // the main thread with runSync, because Bukkit entity work must run there. The
                // cache fills only after onEnable has returned.
                var all = getStorage().getAllActiveChestShops();
                chestShopCache.loadAll(all);
                getLogger().info("Loaded " + all.size() + " chest shops into cache.");
                com.solneren.util.SchedulerUtil.runSync(this, () -> {
                    displayService.respawnAllDisplays();
                });
            });

            // Register Chest Shop listeners
            new com.solneren.listener.ShopSignListener(this, chestShopCache, chestShopManager);
            // The listeners below are created straight away, so they can run before the async load
            // has filled the cache.
            new com.solneren.listener.ShopInteractListener(this, chestShopCache);
            new com.solneren.listener.ShopProtectionListener(this, chestShopCache, chestShopManager);
            new com.solneren.listener.ChunkLoadListener(this, chestShopCache,
                    chestShopManager, displayService);
            new com.solneren.listener.ChestShopGuiListener(this, chestShopManager);
        }

        getLogger().info("SolneRen v" + getDescription().getVersion() + " enabled!");

        // Check for updates
        UpdateChecker.check(this, 133827);
    }

    @Override
    public void onDisable() {
        // Tasks are stopped first, so no restock or display rotation runs against storage after it
        // shuts down.
        if (stockManager != null)
            stockManager.stopRestockTask();
        if (transactionManager != null)
            transactionManager.clearHistory();
        // displayService is null when chest shops are disabled, so this whole block is skipped.
        if (displayService != null) {
            displayService.stopRotationTask();
            displayService.despawnAllDisplays();
        }

        if (proFeatures != null)
            proFeatures.shutdownManagers();

        // Disable modules before storage shuts down
        if (moduleManager != null)
            moduleManager.disableAll();

        // Storage shuts down last among components, after modules have been disabled; its errors
        // are logged so the static cleanup below still runs.
        if (storage != null) {
            try {
                storage.shutdown();
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.WARNING, "Error shutting down storage", e);
            }
        }
        // Static helpers keep state across reloads, so they are cleared here along with the
        // instance.
        com.solneren.util.TransactionLock.clearAll();
        com.solneren.util.SignInputUtil.shutdown();
        instance = null;
        getLogger().info("SolneRen disabled.");
    }

    /**
     * Merge the built-in config.yml defaults from the jar into the on-disk config
     * without overwriting user values. setDefaults() registers the jar resource as
     * the config's defaults (instead of clobbering it); saveConfig() then writes
     * ONLY keys that are missing from the on-disk file, so new config sections
     * appear automatically for operators who upgrade an existing install.
     */
    private void mergeConfigDefaults() {
        // try-with-resources closes the stream; getResource returns null when config.yml is not
        // packed in the jar, and the method then leaves the config untouched.
        try (java.io.InputStream defaultsStream = getResource("config.yml")) {
            if (defaultsStream == null)
                return; // shouldn't happen
            try (java.io.InputStreamReader reader = new java.io.InputStreamReader(
                    defaultsStream, java.nio.charset.StandardCharsets.UTF_8)) {
                org.bukkit.configuration.file.YamlConfiguration defaults = org.bukkit.configuration.file.YamlConfiguration
                        .loadConfiguration(reader);
                getConfig().setDefaults(defaults);
                getConfig().options().copyDefaults(true);
                saveConfig();
            }
        } catch (Exception e) {
            // Any failure only logs a warning, and enabling continues with the on-disk values as
            // they are.
            getLogger().warning("Could not self-heal config.yml defaults: " + e.getMessage());
        }
    }

    private void loadProFeatures() {
        try {
            // Any Exception here, including a missing class, a constructor failure or a failed
            // cast, leads to the anonymous fallback below.
            Class<?> clazz = Class.forName("com.solneren.ProFeaturesImpl");
            proFeatures = (ProFeatures) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            getLogger().warning("Failed to load ProFeaturesImpl, using free defaults: " + e.getMessage());
            // Only the abstract methods are implemented here, so pricing, display, discount and
            // notification calls use the interface defaults, which match ProFeaturesImpl's values.
            proFeatures = new ProFeatures() {
                public boolean isPro() {
                    return false;
                }

                public void initManagers(SolneRenPlugin plugin) {
                }

                public void shutdownManagers() {
                }

                public boolean handleCommand(org.bukkit.entity.Player player, String sub, String[] args,
                        SolneRenPlugin plugin) {
                    return false;
                }

                public boolean isProGui(org.bukkit.inventory.InventoryHolder holder) {
                    return false;
                }

                public boolean handleGuiClick(org.bukkit.entity.Player player,
                        org.bukkit.inventory.InventoryHolder holder,
                        org.bukkit.event.inventory.InventoryClickEvent event, SolneRenPlugin plugin) {
                    return false;
                }

                public void addNavButtons(org.bukkit.inventory.Inventory inv, ShopConfig config,
                        SolneRenPlugin plugin) {
                }

                public java.util.List<String> getTabCompletions(String sub, String[] args,
                        SolneRenPlugin plugin) {
                    return java.util.Collections.emptyList();
                }

                public void registerListeners(SolneRenPlugin plugin) {
                }
            };
        }
    }

    /** Applies currency format from config. */
    public void applyCurrencyFormat() {
        String format = shopConfig.getCurrencyFormat();
        // The split is made around the 8-character "{amount}" placeholder. For "$ {amount}", idx
        // is 2, so the prefix is "$ " and the suffix is "". For "{amount} coins", the prefix is ""
        // and the suffix is " coins".
        int idx = format.indexOf("{amount}");
        if (idx >= 0) {
            MoneyUtil.setCurrencyFormat(format.substring(0, idx), format.substring(idx + 8));
        } else {
            // A format without the placeholder is ignored in favour of a "$" prefix with no
            // suffix.
            MoneyUtil.setCurrencyFormat("$", "");
        }
    }

    private boolean setupEconomy() {
        // Vault must be present and enabled, and an Economy service must be registered; if either
        // check fails, onEnable disables the plugin.
        org.bukkit.plugin.Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
        if (vault == null || !vault.isEnabled()) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        // rsp.getProvider is wrapped once here, and all later economy calls go through
        // economyProvider.
        economyProvider = new VaultEconomyProvider(rsp.getProvider());
        return true;
    }

    private void hookLuckPerms() {
        // A disabled toggle leaves luckPermsHooked false even when LuckPerms is running.
        if (!shopConfig.isHookEnabled("luckperms")) {
            return;
        }
        org.bukkit.plugin.Plugin lp = Bukkit.getPluginManager().getPlugin("LuckPerms");
        if (lp != null && lp.isEnabled()) {
            luckPermsHooked = true;
            getLogger().info("Hooked into LuckPerms.");
        }
    }

    private void hookPlaceholderAPI() {
        if (!shopConfig.isHookEnabled("placeholderapi")) {
            return;
        }
        org.bukkit.plugin.Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi != null && papi.isEnabled()) {
            // The expansion is registered before the flag is set, so an exception here leaves
            // placeholderApiHooked false.
            new com.solneren.hook.ShopPlaceholderExpansion(this).register();
            placeholderApiHooked = true;
            getLogger().info("Hooked into PlaceholderAPI.");
        }
    }

    private void hookWorldGuard() {
        if (!shopConfig.isHookEnabled("worldguard")) {
            return;
        }
        org.bukkit.plugin.Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg != null && wg.isEnabled()) {
            // This only records that WorldGuard is enabled; the flag itself was registered in
            // onLoad.
            worldGuardHooked = true;
            getLogger().info("Hooked into WorldGuard.");
        }
    }

    private void hookAuctionHouse() {
        if (!shopConfig.isAuctionHouseEnabled()) {
            return;
        }
        // The flag takes whatever AuctionHouseHook.init reports, and stays false when the auction
        // house is disabled in config.
        auctionHouseHooked = com.solneren.hook.AuctionHouseHook.init(this);
    }

    // --- Getters ---
    public static SolneRenPlugin getInstance() {
        return instance;
    }

    public ProFeatures getProFeatures() {
        return proFeatures;
    }

    public ShopConfig getShopConfig() {
        return shopConfig;
    }

    public com.solneren.config.GuiConfigManager getGuiConfigManager() {
        return guiConfigManager;
    }

    public com.solneren.module.ModuleManager getModuleManager() {
        return moduleManager;
    }

    public StorageProvider getStorage() {
        return storage;
    }

    public EconomyProvider getEconomyProvider() {
        return economyProvider;
    }

    public CategoryManager getCategoryManager() {
        return categoryManager;
    }

    public ShopItemManager getShopItemManager() {
        return shopItemManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public StockManager getStockManager() {
        return stockManager;
    }

    /**
     * Delegates on every call, so callers get whatever the loaded feature implementation returns,
     * which is the no-op service in the stub.
     */
    public PricingService getPricingService() {
        return proFeatures.getPricingService();
    }

    /**
     * These three chest shop getters return null when chest shops are disabled or onEnable aborted
     * early.
     */
    public ChestShopCache getChestShopCache() {
        return chestShopCache;
    }

    public ChestShopManager getChestShopManager() {
        return chestShopManager;
    }

    public DisplayService getDisplayService() {
        return displayService;
    }

    public boolean isLuckPermsHooked() {
        return luckPermsHooked;
    }

    public boolean isWorldGuardHooked() {
        return worldGuardHooked;
    }

    public boolean isAuctionHouseHooked() {
        return auctionHouseHooked;
    }

}
