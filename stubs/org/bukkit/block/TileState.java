/** Stand-in for the Paper server API: the state of a block entity (chest, sign, ...). */
package org.bukkit.block;

public interface TileState extends BlockState {
}
