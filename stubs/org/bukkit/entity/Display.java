/** Stand-in for the Paper server API: a display entity (shows something, does nothing). */
package org.bukkit.entity;

public interface Display extends Entity {
}
