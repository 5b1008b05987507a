package com.solneren.module;

/**
 * Lifecycle contract for optional shop features. Modules are registered with
 * {@link ModuleManager} and gated by the shop config.
 */
public interface Module {

    /** Stable identifier; used to look up whether the module is enabled in config. */
    String getName();

    /**
     * Called only by ModuleManager, and only when config enables this module.
     */
    void onEnable();

    void onDisable();
}
