/** Stand-in for the Paper server API: an online player. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Runs a command line (without the leading slash) as this player. */
    boolean performCommand(String command);

    /** Sends the message into chat as if the player typed it. */
    void chat(String msg);

    /** Resends the inventory to the client; the stand-in has no client, so nothing to do. */
    void updateInventory();
}
