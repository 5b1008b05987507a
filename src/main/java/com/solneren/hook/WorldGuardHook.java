package com.solneren.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import org.bukkit.entity.Player;

public final class WorldGuardHook {

    /**
     * Null until registerFlag succeeds. While it is null, canUseShop allows access everywhere.
     */
    private static StateFlag ECONOMY_SHOP_FLAG;

    private WorldGuardHook() {}

    /**
     * Register the custom "economy-shop" state flag (default: true = allowed).
     * If the flag is already registered as a state flag, that one is reused.
     */
    public static void registerFlag() {
        // WorldGuard rejects new flags once it is enabled. Such errors fall to the last catch and
        // leave the flag null.
        try {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            StateFlag flag = new StateFlag("economy-shop", true);
            registry.register(flag);
            ECONOMY_SHOP_FLAG = flag;
        } catch (FlagConflictException e) {
            // Another plugin may hold the name. It is reused only if it is a StateFlag; otherwise
            // the flag stays null.
            Flag<?> existing = WorldGuard.getInstance().getFlagRegistry().get("economy-shop");
            if (existing instanceof StateFlag) {
                ECONOMY_SHOP_FLAG = (StateFlag) existing;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Check if the custom "economy-shop" flag allows shop access at the player's location.
     * Returns true (allowed) when the flag is not registered or the query fails.
     */
    public static boolean canUseShop(Player player) {
        if (ECONOMY_SHOP_FLAG == null) return true; // flag not registered
        try {
            com.sk89q.worldedit.util.Location loc = BukkitAdapter.adapt(player.getLocation());
            RegionQuery query =
                    WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
            // A null subject means membership and owner overrides are ignored. Regions without the
            // flag fall back to its default of allow.
            return query.testState(loc, null /* player — not checking membership */, ECONOMY_SHOP_FLAG);
        } catch (Exception ignored) {}
        // Any failure in the query allows access.
        return true;
    }
}
