/** Stand-in for the Paper server API: a sign hung on a wall; it faces away from the wall. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface WallSign extends Directional {
}
