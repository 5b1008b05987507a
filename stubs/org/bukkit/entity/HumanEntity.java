/** Stand-in for the Paper server API: a human (a player) with an inventory and an open window. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    /** The open window; with none, the player's own inventory window. */
    InventoryView getOpenInventory();

    /** Opens a window on the inventory, closing the one open before (which fires its close event). */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    void closeInventory(InventoryCloseEvent.Reason reason);

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
