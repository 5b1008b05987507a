package com.solneren.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Asks SpigotMC which version of the plugin is the latest and logs a notice when it differs from
 * the running one. It only informs: nothing is downloaded or changed, and a failure (no network, a
 * server without internet access) is logged quietly and ignored.
 */
public final class UpdateChecker {

    private static final String ENDPOINT = "https://api.spigotmc.org/legacy/update.php?resource=";
    /**
     * Short, because a slow answer is worth nothing and the async task should not linger.
     */
    private static final int TIMEOUT_MS = 3000;

    private UpdateChecker() {}

    /**
     * Returns at once; the request runs off the main thread so enabling never waits on the network.
     */
    public static void check(Plugin plugin, int resourceId) {
        String current = plugin.getDescription().getVersion();
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(ENDPOINT + resourceId)
                        .toURL().openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                try {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        plugin.getLogger().fine("Update check: HTTP " + conn.getResponseCode());
                        return;
                    }
                    String latest;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream(), StandardCharsets.UTF_8))) {
                        latest = reader.readLine();
                    }
                    if (latest == null || latest.isBlank()) {
                        plugin.getLogger().fine("Update check: empty answer");
                        return;
                    }
                    latest = latest.trim();
                    if (!latest.equals(current)) {
                        plugin.getLogger().info("A different version is available: " + latest
                                + " (running " + current + ").");
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                // Expected wherever the host can't be reached, so it stays out of the normal log.
                plugin.getLogger().fine("Update check failed: " + e.getMessage());
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Update check failed", e);
            }
        });
    }
}
