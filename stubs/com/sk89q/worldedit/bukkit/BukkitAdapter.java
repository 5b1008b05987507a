// Stand-in for WorldEdit's BukkitAdapter: converts Bukkit locations.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {

    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location location) {
        String world = location.getWorld() == null ? null : location.getWorld().getName();
        // This drops yaw and pitch, unlike WorldEdit, which keeps them.
        return new Location(world, location.getX(), location.getY(), location.getZ());
    }
}
