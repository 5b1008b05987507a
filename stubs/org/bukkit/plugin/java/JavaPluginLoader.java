/** Stand-in for the Paper server API: creates, enables and disables JavaPlugins. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    /** What the JavaPlugin constructor picks up, as the real plugin class loader hands it over. */
    record Init(Server server, PluginDescriptionFile description, File dataFolder) {
    }

    private static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    static Init takeInit() {
        Init init = PENDING.get();
        PENDING.remove();
        return init;
    }

    /** Instantiates the description's main class (a JavaPlugin with a public no-arg constructor). */
    public Plugin loadPlugin(PluginDescriptionFile description, File dataFolder) throws InvalidPluginException {
        // Unlike Bukkit, which loads each plugin jar through its own class loader, this stub loads
        // the main class from the context class loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = JavaPluginLoader.class.getClassLoader();
        }
        Class<? extends JavaPlugin> pluginClass;
        try {
            pluginClass = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        } catch (ClassNotFoundException ex) {
            throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", ex);
        } catch (ClassCastException ex) {
            throw new InvalidPluginException("main class `" + description.getMain() + "' does not extend JavaPlugin",
                    ex);
        }
        PENDING.set(new Init(server, description, dataFolder));
        try {
            return pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new InvalidPluginException("Abnormal plugin type", ex);
        } finally {
            PENDING.remove();
        }
    }

    /**
     * Unlike Bukkit, no PluginEnableEvent is called after enabling.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            // Paper disables a plugin whose onEnable threw.
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Unlike Bukkit, no PluginDisableEvent is called here.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }
}
