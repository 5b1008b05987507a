/*
 * Checks that the WorldGuard hook registers the economy-shop flag, and that /shop is refused
 * inside a region denying it but allowed outside. It then checks that turning hooks.worldguard off
 * in config.yml makes the region no longer matter.
 */
package com.solneren.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.solneren.PluginTestBase;
import com.solneren.gui.shop.MainShopHolder;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.worldguard.WorldGuardPlugin;

class WorldGuardHookTest extends PluginTestBase {

    @Test
    void aRegionDenyingTheFlagRefusesTheShopUnlessTheHookIsOff() {
        start("Vault", "WorldGuard");
        assertInstanceOf(StateFlag.class, WorldGuard.getInstance().getFlagRegistry().get("economy-shop"));
        // The region spans x and z from -10 to 10 and y from 0 to 255, with the flag denied; Alice
        // joins inside it.
        WorldGuardPlugin.defineRegion("spawn", "world", -10, 0, -10, 10, 255, 10);
        WorldGuardPlugin.setFlagState("spawn", "economy-shop", false);

        Player alice = join("Alice", false);
        server.command(alice, "/shop");
        assertEquals("[Shop] You don't have permission to do that.", lastMessage(alice));
        assertFalse(top(alice).getHolder() instanceof MainShopHolder);

        // At x 50, z 50 she is outside the region, so the shop opens.
        server.teleport(alice, new Location(server.world(), 50, 64, 50));
        server.command(alice, "/shop");
        assertInstanceOf(MainShopHolder.class, top(alice).getHolder());

        // With the hook turned off in config.yml the region no longer counts.
        plugin.getConfig().set("hooks.worldguard", false);
        // Saved so that the restart reads the hook as off.
        plugin.saveConfig();
        restart("Vault", "WorldGuard");
        WorldGuardPlugin.defineRegion("spawn", "world", -10, 0, -10, 10, 255, 10);
        WorldGuardPlugin.setFlagState("spawn", "economy-shop", false);
        Player bob = join("Bob", false);
        server.command(bob, "/shop");
        assertInstanceOf(MainShopHolder.class, top(bob).getHolder());
    }
}
