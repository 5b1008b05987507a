/** Stand-in for the Paper server API: an entity that lives (and can look at blocks). */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;

public interface LivingEntity extends Entity {

    Location getEyeLocation();

    /** The solid block the entity looks at within the distance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
