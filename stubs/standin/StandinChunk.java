/** Stand-in server: a chunk; loading it fires ChunkLoadEvent. */
package standin;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;

final class StandinChunk implements Chunk {

    private final StandinWorld world;
    private final int x;
    private final int z;
    private volatile boolean loaded;
    private boolean everLoaded;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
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
    public Block getBlock(int bx, int y, int bz) {
        return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz);
    }

    @Override
    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(new Entity[0]);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** Loads the chunk; the event runs on the main thread (later, when asked from another). */
    @Override
    public boolean load() {
        boolean isNew;
        synchronized (this) {
            if (loaded) {
                return true;
            }
            loaded = true;
            isNew = !everLoaded;
            everLoaded = true;
        }
        world.server().onMainThread(() -> world.server().getPluginManager().callEvent(new ChunkLoadEvent(this, isNew)));
        return true;
    }

    @Override
    public boolean unload() {
        // Only the flag is cleared: no ChunkUnloadEvent fires and true is always returned, unlike
        // Bukkit, which fires that event when a chunk unloads.
        loaded = false;
        return true;
    }

    /** Marks the chunk loaded without an event (the spawn chunk at start). */
    void markLoaded() {
        synchronized (this) {
            loaded = true;
            everLoaded = true;
        }
    }

    @Override
    public String toString() {
        return "StandinChunk{" + world.getName() + "," + x + "," + z + "}";
    }
}
