// Stand-in for the Paper server API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

import net.kyori.adventure.text.Component;

/**
 * What a player sees while an inventory is open (an interface since Paper 1.21). Raw slots number
 * the top inventory first (0 to its size - 1), then the player's inventory: its slots 9-35 first,
 * then the hotbar 0-8.
 */
public interface InventoryView {

    /** The raw slot of a click outside the window. */
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The inventory a raw slot belongs to; null for {@link #OUTSIDE} and -1. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside {@link #getInventory(int)} for a raw slot. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    /** The stack on the player's cursor (HumanEntity.getItemOnCursor). */
    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** Top slots plus the player's 36 main slots. */
    int countSlots();

    void close();

    Component title();

    /** Legacy form of the title, as Paper gives it: section-sign colour codes. */
    @Deprecated
    String getTitle();
}
