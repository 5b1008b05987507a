/** Stand-in server: a block handle (world and coordinates); reading it loads its chunk. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.ItemStack;

final class StandinBlock implements Block {

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private StandinWorld.BlockRecord record() {
        world.touch(x >> 4, z >> 4);
        return world.record(x, y, z);
    }

    @Override
    public Material getType() {
        StandinWorld.BlockRecord record = record();
        return record == null ? Material.AIR : record.type;
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored in this stub, unlike Bukkit, where false keeps neighbouring
        // blocks from getting a physics update.
        world.touch(x >> 4, z >> 4);
        world.setType(x, y, z, type);
    }

    @Override
    public BlockData getBlockData() {
        StandinWorld.BlockRecord record = record();
        return record == null ? new StandinBlockData(Material.AIR) : StandinBlockData.of(record.type, record.facing);
    }

    @Override
    public void setBlockData(BlockData data) {
        // Only the material and, for Directional data, the facing are stored, unlike Bukkit, which
        // stores the whole block data with all its properties.
        setType(data.getMaterial());
        if (data instanceof Directional directional) {
            world.setFacing(x, y, z, directional.getFacing());
        }
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    /** A chest state with its live inventory, a sign state with its lines, or a plain snapshot. */
    @Override
    public BlockState getState() {
        StandinWorld.BlockRecord record = record();
        if (record == null) {
            return new StandinBlockState(this, Material.AIR, new StandinBlockData(Material.AIR));
        }
        if (record.inventory != null) {
            return new StandinChest(this, record);
        }
        if (StandinWorld.isSign(record.type)) {
            return new StandinSign(this, record);
        }
        return new StandinBlockState(this, record.type, StandinBlockData.of(record.type, record.facing));
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    /** Drops the block's item and its own chest contents, then leaves air. */
    @Override
    public boolean breakNaturally() {
        if (isEmpty()) {
            return false;
        }
        Collection<ItemStack> drops = getDrops();
        world.setType(x, y, z, Material.AIR);
        Location center = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        for (ItemStack drop : drops) {
            world.dropItemNaturally(center, drop);
        }
        return true;
    }

    @Override
    public Collection<ItemStack> getDrops() {
        StandinWorld.BlockRecord record = record();
        List<ItemStack> drops = new ArrayList<>();
        if (record == null) {
            return drops;
        }
        Material item = StandinWorld.itemForm(record.type);
        if (item != null) {
            drops.add(new ItemStack(item));
        }
        if (record.inventory != null) {
            for (ItemStack stack : record.inventory.getContents()) {
                if (stack != null) {
                    drops.add(stack.clone());
                }
            }
        }
        return drops;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock other && other.world == world && other.x == x && other.y == y
                && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + "}";
    }
}
