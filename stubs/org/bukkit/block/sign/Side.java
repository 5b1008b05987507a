/** Stand-in for the Paper server API: the two sides of a sign. */
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
