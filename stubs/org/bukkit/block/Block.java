/** Stand-in for the Paper server API: a block at fixed coordinates in a world. */
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    BlockState getState();

    boolean isEmpty();

    boolean breakNaturally();

    Collection<ItemStack> getDrops();
}
