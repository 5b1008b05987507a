/** Stand-in for the Paper server API: an executor that also completes. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
