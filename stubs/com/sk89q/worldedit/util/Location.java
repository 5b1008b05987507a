// Stand-in for WorldEdit's Location: a world (by name) and coordinates.
package com.sk89q.worldedit.util;

public class Location {

    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    /** The real class takes an Extent; the stand-in only needs the world's name. */
    public Location(String worldName, double x, double y, double z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
