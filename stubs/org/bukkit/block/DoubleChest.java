/** Stand-in for the Paper server API: the holder of two joined chests' inventory. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {

    private final Chest left;
    private final Chest right;
    private Inventory inventory;

    /**
     * The real constructor takes a DoubleChestInventory; the stand-in server builds the holder from
     * the two halves and then hands it the joined inventory.
     */
    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    public Location getLocation() {
        return new Location(getWorld(), getX(), getY(), getZ());
    }

    public World getWorld() {
        return left.getWorld();
    }

    public double getX() {
        return 0.5 * (left.getX() + right.getX());
    }

    public double getY() {
        return 0.5 * (left.getY() + right.getY());
    }

    public double getZ() {
        return 0.5 * (left.getZ() + right.getZ());
    }
}
