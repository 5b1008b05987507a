/** Stand-in server: the state of a chest block; its inventory is the live one. */
package standin;

import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;

final class StandinChest extends StandinBlockState implements Chest {

    private final StandinWorld.BlockRecord record;

    StandinChest(StandinBlock block, StandinWorld.BlockRecord record) {
        super(block, record.type, StandinBlockData.of(record.type, record.facing));
        this.record = record;
    }

    /** The joined inventory while the chest is half of a double chest. */
    @Override
    public Inventory getInventory() {
        return record.joined != null ? record.joined : record.inventory;
    }

    @Override
    public Inventory getBlockInventory() {
        return record.inventory;
    }
}
