/** Stand-in for the Paper server API: a snapshot of a block, written back by update(). */
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {

    Block getBlock();

    Material getType();

    BlockData getBlockData();

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean isPlaced();

    boolean update();

    boolean update(boolean force);
}
