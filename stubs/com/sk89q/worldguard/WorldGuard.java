// Stand-in for WorldGuard's core singleton: the flag registry and the platform.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    /** JVM-wide like the real one, so flags outlive a server restart within one JVM. */
    private final FlagRegistry flagRegistry = new SimpleFlagRegistry();
    /** Set by the WorldGuard plugin when it loads; null before that. */
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {}

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }
}
