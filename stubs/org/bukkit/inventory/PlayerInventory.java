// Stand-in for the Paper server API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A player's inventory. Slots 0-8 are the hotbar, 9-35 the rest of the main inventory, 36-39 armour
 * (boots to helmet), 40 the off hand.
 */
public interface PlayerInventory extends Inventory {

    /** The held stack, or an air stack when the hand is empty (never null). */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** The off-hand stack, or an air stack when it is empty (never null). */
    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** The hotbar slot (0-8) of the main hand. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
