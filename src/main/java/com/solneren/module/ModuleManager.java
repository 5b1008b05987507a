package com.solneren.module;

import com.solneren.SolneRenPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a set of feature {@link Module}s and enables only those that are enabled
 * in the shop config.
 */
public class ModuleManager {

    private final SolneRenPlugin plugin;
    private final List<Module> modules = new ArrayList<>();

    public ModuleManager(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers and enables a module only when enabled in config. */
    public void register(Module module) {
        // onEnable runs before tracking, so a module whose onEnable throws is never added and
        // never disabled.
        if (plugin.getShopConfig().isModuleEnabled(module.getName())) {
            module.onEnable();
            modules.add(module);
            plugin.getLogger().info("Module enabled: " + module.getName());
        }
    }

    /** Disables all enabled modules in registration order. */
    public void disableAll() {
        for (Module module : modules) {
            // Each module is isolated so one failure doesn't skip the rest.
            try {
                module.onDisable();
            } catch (Exception e) {
                plugin.getLogger().warning("Error disabling module " + module.getName() + ": " + e.getMessage());
            }
        }
        // Clearing makes isEnabled report false for every module afterwards.
        modules.clear();
    }

    /** Returns whether the named module was enabled. */
    public boolean isEnabled(String name) {
        // Exact, case-sensitive match, and only against modules that were enabled.
        return modules.stream().anyMatch(m -> m.getName().equals(name));
    }
}
