// Stand-in for the Paper server API.
package standin.inventory;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;

/**
 * The inventory of two joined chests. It holds no items of its own: slots 0-26 are the left
 * chest's, 27-53 the right chest's, so changes show in both views.
 */
public class StandinDoubleChestInventory extends StandinInventory {

    private final StandinInventory left;
    private final StandinInventory right;

    /** The holder is the DoubleChest; the halves are the two chests' own inventories. */
    public StandinDoubleChestInventory(InventoryHolder doubleChest, StandinInventory left,
            StandinInventory right, Component title) {
        super(doubleChest, left.getSize() + right.getSize(), title);
        this.left = left;
        this.right = right;
    }

    public StandinInventory getLeftSide() {
        return left;
    }

    public StandinInventory getRightSide() {
        return right;
    }

    @Override
    protected ItemStack stored(int index) {
        return index < left.getSize() ? left.stored(index) : right.stored(index - left.getSize());
    }

    @Override
    protected void store(int index, ItemStack stack) {
        if (index < left.getSize()) {
            left.store(index, stack);
        } else {
            right.store(index - left.getSize(), stack);
        }
    }
}
