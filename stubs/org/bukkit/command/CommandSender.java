/** Stand-in for the Paper server API: whoever runs a command; an adventure Audience, as in Paper. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    /** Legacy text with section-sign colour codes. */
    void sendMessage(String message);

    void sendMessage(String... messages);

    Server getServer();

    String getName();
}
