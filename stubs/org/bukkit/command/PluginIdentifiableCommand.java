/** Stand-in for the Paper server API: a command that belongs to a plugin. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
