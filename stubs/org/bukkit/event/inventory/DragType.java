/** Stand-in for the Paper server API: how a drag spreads the cursor stack. */
package org.bukkit.event.inventory;

public enum DragType {
    /** One item into each slot (right button). */
    SINGLE,
    /** The stack shared evenly (left button). */
    EVEN
}
