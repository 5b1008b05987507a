/** Stand-in server: a dropped item lying in a world. */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandinItem extends StandinEntity implements Item {

    private ItemStack stack;

    StandinItem(StandinServer server, Location location, ItemStack stack) {
        super(server, UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack == null ? null : stack.clone();
    }

    @Override
    public String getName() {
        return "Item";
    }
}
