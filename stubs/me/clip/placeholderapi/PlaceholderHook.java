// Stand-in for PlaceholderAPI's PlaceholderHook: what answers a placeholder request.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderHook {

    /**
     * Answers the part of a placeholder after "identifier_"; null leaves the placeholder as is.
     */
    public abstract String onRequest(OfflinePlayer player, String params);
}
