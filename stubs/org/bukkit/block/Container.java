/** Stand-in for the Paper server API: a block with an inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {

    /** The live inventory; for half of a double chest, the joined inventory of both halves. */
    @Override
    Inventory getInventory();
}
