// Stand-in for the Paper server API.
package org.bukkit.inventory;

/** The owner of an inventory (a chest, a player, a plugin GUI). */
public interface InventoryHolder {

    Inventory getInventory();
}
