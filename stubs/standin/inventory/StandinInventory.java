// Stand-in for the Paper server API.
package standin.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;

/**
 * An inventory held in an array (plugin GUIs, chests). Slots hold the stacks themselves; {@link
 * #getItem(int)} hands them out, so a caller that changes a stack's amount changes the inventory,
 * as with a real server's item mirrors.
 */
public class StandinInventory implements Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** The title a view of this inventory shows. */
    public Component title() {
        return title;
    }

    /** Called by the server when a player opens a view of this inventory. */
    public void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) {
            viewers.add(viewer);
        }
    }

    /** Called by the server when that view closes. */
    public void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    /** The slots that adding, removing and searching use: all of them here. */
    protected int storageSize() {
        return slots.length;
    }

    /** The stack object in a slot, as stored (possibly emptied by a caller). */
    protected ItemStack stored(int index) {
        return slots[index];
    }

    /** Puts the stack object itself (no copy) into a slot. */
    protected void store(int index, ItemStack stack) {
        slots[index] = stack;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = stored(index);
        if (stack != null && stack.isEmpty()) {
            // A handed-out stack whose amount went to 0 empties the slot, as on a real server.
            store(index, null);
            return null;
        }
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        store(index, item == null || item.isEmpty() ? null : item.clone());
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null entry fails here with a NullPointerException, while the real server checks
            // every element first and rejects a null one with an IllegalArgumentException.
            if (item.isEmpty()) {
                continue;
            }
            int left = item.getAmount();
            // Stacks are capped only by the item's own maximum stack size, while a real inventory
            // also applies its own maximum stack size when it fills slots.
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                    int add = Math.min(left, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + add);
                    left -= add;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(left, max));
                    store(slot, stack);
                    left -= stack.getAmount();
                }
            }
            if (left > 0) {
                leftover.put(i, withAmount(item, left));
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        return remove(items, storageSize());
    }

    @Override
    public HashMap<Integer, ItemStack> removeItemAnySlot(ItemStack... items) {
        return remove(items, getSize());
    }

    private HashMap<Integer, ItemStack> remove(ItemStack[] items, int slotCount) {
        HashMap<Integer, ItemStack> notRemoved = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null entry fails here with a NullPointerException, while the real server rejects a
            // null one with an IllegalArgumentException before it removes anything.
            int left = item.getAmount();
            for (int slot = 0; slot < slotCount && left > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.isSimilar(item)) {
                    int take = Math.min(left, stack.getAmount());
                    stack.setAmount(stack.getAmount() - take);
                    left -= take;
                    if (stack.getAmount() <= 0) {
                        store(slot, null);
                    }
                }
            }
            if (left > 0) {
                notRemoved.put(i, withAmount(item, left));
            }
        }
        return notRemoved;
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + getSize() + " or less");
        }
        for (int i = 0; i < getSize(); i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        int found = 0;
        for (int slot = 0; slot < storageSize() && found < amount; slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.isSimilar(item)) {
                found += stack.getAmount();
            }
        }
        return found >= amount;
    }

    @Override
    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.getType() == material) {
                found.put(slot, stack);
            }
        }
        return found;
    }

    @Override
    public int first(Material material) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.getType() == material) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear() {
        for (int i = 0; i < getSize(); i++) {
            store(i, null);
        }
    }

    @Override
    public void clear(int index) {
        store(index, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
