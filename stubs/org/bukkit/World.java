/** Stand-in for the Paper server API: a world holding blocks, chunks and entities. */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Chunk getChunkAt(Block block);

    boolean isChunkLoaded(int x, int z);

    boolean isChunkLoaded(Chunk chunk);

    void loadChunk(int x, int z);

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    List<Player> getPlayers();

    Location getSpawnLocation();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

    int getMinHeight();

    int getMaxHeight();
}
