// Stand-in for the Paper server API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * A numbered set of item slots. Empty slots read as null. The adding, removing and searching
 * methods look at the storage slots only, as on a real server (for a player: the 36 main slots, not
 * armour or off hand).
 */
public interface Inventory {

    int getSize();

    /** The stack held in the slot (changes to it change the inventory), or null when empty. */
    ItemStack getItem(int index);

    /** Stores a copy; null or an empty stack clears the slot. */
    void setItem(int index, ItemStack item);

    /**
     * Merges into similar stacks first, then fills empty slots, honouring max stack sizes. Returns
     * what did not fit, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes similar stacks from the storage slots; returns what could not be removed. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** Paper: like removeItem, but from any slot (a player's armour and off hand too). */
    HashMap<Integer, ItemStack> removeItemAnySlot(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    boolean contains(Material material);

    /** True when the similar stacks add up to at least the amount. */
    boolean containsAtLeast(ItemStack item, int amount);

    HashMap<Integer, ? extends ItemStack> all(Material material);

    int first(Material material);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    void clear(int index);

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();
}
