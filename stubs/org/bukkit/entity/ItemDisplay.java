/** Stand-in for the Paper server API: a display entity that shows an item. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {

    ItemStack getItemStack();

    void setItemStack(ItemStack item);
}
