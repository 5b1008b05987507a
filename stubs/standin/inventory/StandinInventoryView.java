// Stand-in for the Paper server API.
package standin.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * An open inventory window. With a player inventory at the bottom, the raw slots after the top map
 * to its slots 9-35 and then the hotbar 0-8, as on a real server.
 */
public class StandinInventoryView implements InventoryView {

    private static final int PLAYER_MAIN_SLOTS = 36;

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;

    public StandinInventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) {
            return null;
        }
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            throw new IllegalArgumentException("Raw slot " + rawSlot + " is outside the view's "
                    + countSlots() + " slots");
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        if (bottom instanceof PlayerInventory) {
            // This applies the main-inventory-then-hotbar mapping whenever the bottom is a player
            // inventory, while Bukkit's convertSlot also handles the crafting and armour slots of
            // the player's own inventory window.
            return slot < 27 ? slot + 9 : slot - 27;
        }
        return slot;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    /** The cursor belongs to the player, as on a real server. */
    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public int countSlots() {
        return top.getSize() + (bottom instanceof PlayerInventory ? PLAYER_MAIN_SLOTS : bottom.getSize());
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    @Deprecated
    public String getTitle() {
        return LegacyComponentSerializer.legacySection().serialize(title);
    }
}
