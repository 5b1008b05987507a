package com.solneren.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and manages per-GUI YAML configuration files from guis/ folder.
 * Each GUI screen has its own config file for size, title, slot positions,
 * item names, colors, lore, filler items, etc.
 */
public class GuiConfigManager {

    private final JavaPlugin plugin;
    private final Map<String, GuiConfig> configs = new HashMap<>();

    /**
     * Only these names are loaded; get() for any other name returns GuiConfig.EMPTY.
     */
    private static final String[] GUI_NAMES = {
            "main-shop", "category-browse", "buy-confirmation", "sell-confirmation",
            "sell-to-shop", "player-shop-browse", "player-shop-view", "player-shop-manager",
            "player-shop-selector", "transaction-history", "admin-shop-editor",
            "admin-category-editor", "admin-item-editor", "admin-dashboard", "price-history"
    };

    public GuiConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Load all GUI config files. Creates them from defaults if missing. */
    public void init() {
        File guisFolder = new File(plugin.getDataFolder(), "guis");
        if (!guisFolder.exists()) {
            guisFolder.mkdirs();
        }

        for (String name : GUI_NAMES) {
            String resourcePath = "guis/" + name + ".yml";
            File file = new File(guisFolder, name + ".yml");

            // Existing files are never overwritten, so user edits survive restarts and reloads.
            if (!file.exists()) {
                try {
                    // saveResource throws IllegalArgumentException when the JAR has no such
                    // resource. That case is caught so the other GUIs still load.
                    plugin.saveResource(resourcePath, false);
                } catch (IllegalArgumentException e) {
                    // Default resource doesn't exist in JAR — skip
                }
            }

            // A GUI with neither a file nor a bundled default is left out and falls back to EMPTY.
            if (file.exists()) {
                configs.put(name, new GuiConfig(YamlConfiguration.loadConfiguration(file)));
            }
        }
    }

    /** Reload all GUI configs from disk. */
    public void reloadAll() {
        // Clearing first means a deleted file reverts to EMPTY instead of keeping its old values.
        configs.clear();
        init();
    }

    /** Get config for a specific GUI by name (e.g., "main-shop"). */
    public GuiConfig get(String name) {
        return configs.getOrDefault(name, GuiConfig.EMPTY);
    }
}
