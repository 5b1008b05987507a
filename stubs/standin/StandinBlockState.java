/** Stand-in server: a snapshot of a plain block. */
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

class StandinBlockState implements BlockState {

    protected final StandinBlock block;
    protected final Material type;
    private final BlockData data;

    StandinBlockState(StandinBlock block, Material type, BlockData data) {
        this.block = block;
        this.type = type;
        this.data = data;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public Chunk getChunk() {
        return block.getChunk();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public boolean isPlaced() {
        return true;
    }

    @Override
    public boolean update() {
        return update(false);
    }

    /** Without force, nothing is written when the block changed type since the snapshot. */
    @Override
    public boolean update(boolean force) {
        if (block.getType() != type) {
            if (!force) {
                return false;
            }
            block.setType(type);
        }
        // For a plain snapshot apply does nothing, so only the type is written back, whereas
        // Bukkit writes the snapshot's whole block data.
        apply();
        return true;
    }

    /** Writes the snapshot's own data back into the world. */
    protected void apply() {
    }
}
