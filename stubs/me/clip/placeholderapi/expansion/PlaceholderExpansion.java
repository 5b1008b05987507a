// Stand-in for PlaceholderAPI's PlaceholderExpansion: a hook registered under an identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderHook;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.placeholderapi.PlaceholderAPIPlugin;

public abstract class PlaceholderExpansion extends PlaceholderHook {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion survives a PlaceholderAPI reload; the stand-in never reloads. */
    public boolean persist() {
        return false;
    }

    /**
     * False when PlaceholderAPI is not enabled or another expansion holds the identifier.
     */
    public boolean register() {
        PlaceholderAPIPlugin papi = plugin();
        return papi != null && papi.isEnabled() && papi.register(this);
    }

    public boolean unregister() {
        PlaceholderAPIPlugin papi = plugin();
        return papi != null && papi.unregister(this);
    }

    public boolean isRegistered() {
        PlaceholderAPIPlugin papi = plugin();
        return papi != null && papi.getExpansion(getIdentifier()) == this;
    }

    private static PlaceholderAPIPlugin plugin() {
        if (Bukkit.getServer() == null) return null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PlaceholderAPIPlugin.NAME);
        return plugin instanceof PlaceholderAPIPlugin papi ? papi : null;
    }
}
