/** Stand-in server: an item display entity. */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

final class StandinItemDisplay extends StandinEntity implements ItemDisplay {

    private ItemStack item;

    StandinItemDisplay(StandinServer server, Location location) {
        super(server, UUID.randomUUID(), location);
    }

    @Override
    public ItemStack getItemStack() {
        return item;
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    @Override
    public String getName() {
        return "Item Display";
    }
}
