// Stand-in for the Paper server API.
package standin.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import net.kyori.adventure.text.Component;

/**
 * A player's 41 slots (36 main, 4 armour, off hand). Adding and searching use the 36 main slots;
 * the main hand is a hotbar slot, 0 at first.
 */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    private static final int STORAGE_SLOTS = 36;
    private static final int OFF_HAND_SLOT = 40;

    private int heldSlot;

    public StandinPlayerInventory(HumanEntity owner) {
        super(owner, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return STORAGE_SLOTS;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND_SLOT));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        // Only the index is stored here; on a real Paper server setting the held slot also sends
        // the new hotbar selection to the player's client.
        heldSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    private static ItemStack orAir(ItemStack stack) {
        return stack != null ? stack : new ItemStack(Material.AIR);
    }
}
