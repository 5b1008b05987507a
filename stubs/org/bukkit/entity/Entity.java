/** Stand-in for the Paper server API: anything that exists in a world at a location. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, PersistentDataHolder {

    Location getLocation();

    World getWorld();

    Chunk getChunk();

    boolean teleport(Location location);

    int getEntityId();

    UUID getUniqueId();

    void remove();

    boolean isDead();

    boolean isValid();
}
