/** Stand-in server: the base of the stand-in's entities (position, id, data, sender, permissions). */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;
import standin.inventory.StandinDataContainer;

abstract class StandinEntity implements Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    protected final StandinServer server;
    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final StandinDataContainer data = new StandinDataContainer();
    private volatile Location location;
    private volatile boolean removed;

    StandinEntity(StandinServer server, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Chunk getChunk() {
        return getWorld().getChunkAt(location);
    }

    @Override
    public boolean teleport(Location target) {
        StandinWorld from = (StandinWorld) getWorld();
        StandinWorld to = (StandinWorld) target.getWorld();
        // No teleport event fires and the move always succeeds, so a player teleported this way
        // skips the PlayerTeleportEvent that Bukkit's Player.teleport calls.
        location = target.clone();
        if (from != to && !removed) {
            from.removeEntity(this);
            to.addEntity(this);
        }
        return true;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void remove() {
        removed = true;
        ((StandinWorld) getWorld()).removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Entities other than players ignore messages. */
    @Override
    public void sendMessage(Component message) {
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change op value of " + getName());
    }

    /** The nodes granted to this entity (players: through the harness). */
    protected Map<String, Boolean> grants() {
        return Map.of();
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.permissions().isPermissionSet(isOp(), grants(), name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permissions().hasPermission(isOp(), grants(), name);
    }

    @Override
    public boolean hasPermission(Permission perm) {
        if (isPermissionSet(perm.getName())) {
            return hasPermission(perm.getName());
        }
        return perm.getDefault().getValue(isOp());
    }

    @Override
    public void recalculatePermissions() {
        // computed on each check
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + ", id=" + entityId + "}";
    }
}
