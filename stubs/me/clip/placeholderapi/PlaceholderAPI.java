// Stand-in for PlaceholderAPI's entry point: replaces %identifier_params% placeholders.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import standin.placeholderapi.PlaceholderAPIPlugin;

public final class PlaceholderAPI {

    private PlaceholderAPI() {}

    /**
     * Each %identifier_params% goes to the expansion registered under identifier (any case).
     * A placeholder stays as written when no expansion has that identifier or it answers null.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        PlaceholderAPIPlugin papi = enabledPlugin();
        if (papi == null) return text;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '%' ? text.indexOf('%', i + 1) : -1;
            String replacement = close < 0 ? null : resolve(papi, player, text.substring(i + 1, close));
            if (replacement != null) {
                out.append(replacement);
                i = close + 1;
            } else {
                // Only the '%' is consumed, so its would-be closing '%' can still open the next
                // placeholder ("100% of %x_y%").
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String resolve(PlaceholderAPIPlugin papi, OfflinePlayer player, String body) {
        int sep = body.indexOf('_');
        if (sep <= 0) return null;
        PlaceholderExpansion expansion = papi.getExpansion(body.substring(0, sep));
        return expansion == null ? null : expansion.onRequest(player, body.substring(sep + 1));
    }

    private static PlaceholderAPIPlugin enabledPlugin() {
        if (Bukkit.getServer() == null) return null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PlaceholderAPIPlugin.NAME);
        return plugin instanceof PlaceholderAPIPlugin papi && papi.isEnabled() ? papi : null;
    }
}
