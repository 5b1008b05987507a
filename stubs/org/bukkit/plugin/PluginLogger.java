/** Stand-in for the Paper server API: a plugin's logger, which puts "[Name] " before each message. */
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {

    private final String pluginName;

    /** Named after the plugin (its prefix, if plugin.yml sets one), as Paper names it. */
    public PluginLogger(Plugin context) {
        super(context.getDescription().getPrefix() != null ? context.getDescription().getPrefix()
                : context.getDescription().getName(), null);
        pluginName = "[" + getName() + "] ";
        setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(pluginName + logRecord.getMessage());
        super.log(logRecord);
    }
}
