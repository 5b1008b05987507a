/** Stand-in for the Paper server API: a chest (or trapped chest) block. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {

    /** This block's own 27 slots, even when it is half of a double chest. */
    Inventory getBlockInventory();
}
