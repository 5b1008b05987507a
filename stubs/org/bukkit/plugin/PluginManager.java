/** Stand-in for the Paper server API: loaded plugins, their events and permissions. */
package org.bukkit.plugin;

import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * This declares only part of Bukkit's PluginManager; for example, loadPlugin and registerEvent are
 * absent.
 */
public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void callEvent(Event event) throws IllegalStateException;

    void registerEvents(Listener listener, Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    void disablePlugins();

    Permission getPermission(String name);

    void addPermission(Permission perm);

    void removePermission(String name);

    Set<Permission> getPermissions();
}
