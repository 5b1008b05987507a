/** Stand-in for the Paper server API: builds a plugin's commands from its plugin.yml. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        if (map == null) {
            return commands;
        }
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            if (entry.getKey().contains(":")) {
                plugin.getServer().getLogger().severe("Could not load command " + entry.getKey() + " for plugin "
                        + plugin.getName() + ": Illegal Characters");
                continue;
            }
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> body = entry.getValue() == null ? Map.of() : entry.getValue();
            Object description = body.get("description");
            Object usage = body.get("usage");
            Object aliases = body.get("aliases");
            Object permission = body.get("permission");
            Object permissionMessage = body.get("permission-message");
            if (description != null) {
                command.setDescription(description.toString());
            }
            if (usage != null) {
                command.setUsage(usage.toString());
            }
            List<String> aliasList = new ArrayList<>();
            // Aliases are copied as given; the real parser logs a severe message and drops any
            // alias containing a colon, as it does for command names above.
            if (aliases instanceof List<?> list) {
                for (Object o : list) {
                    aliasList.add(o.toString());
                }
            } else if (aliases != null) {
                aliasList.add(aliases.toString());
            }
            command.setAliases(aliasList);
            if (permission != null) {
                command.setPermission(permission.toString());
            }
            if (permissionMessage != null) {
                command.setPermissionMessage(permissionMessage.toString());
            }
            commands.add(command);
        }
        return commands;
    }
}
