package com.solneren.util;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Simple chat-based text input utility.
 * Prompts the player in chat, captures their next message, and passes it back.
 *
 * Usage:
 *   SignInputUtil.requestInput(player, plugin, "Type a search term:", "", (input) -> { ... });
 */
public final class SignInputUtil {
    private SignInputUtil() {}

    private static final Map<UUID, PendingInput> ACTIVE = new ConcurrentHashMap<>();
    private static Listener chatListener;

    private record PendingInput(
        Consumer<String> callback,
        Plugin plugin,
        long createdAt
    ) {}

    /**
     * Requests text input from a player via chat.
     * They type their answer in chat, it gets captured and the callback fires.
     * Auto-expires after 60 seconds.
     */
    public static void requestInput(Player player, Plugin plugin, String instructionLine,
                                     String hintLine, Consumer<String> onComplete) {
        UUID uuid = player.getUniqueId();

        // Ignore the request if one is already pending
        if (ACTIVE.containsKey(uuid)) return;

        // Register listener on first use
        ensureListenerRegistered(plugin);

        SchedulerUtil.runOnEntity(plugin, player, () -> {
            // A second request made before the first one's task ran is ignored here.
            if (ACTIVE.containsKey(uuid)) return;
            player.closeInventory();

            Component prompt = Component.text("").color(NamedTextColor.GRAY)
                .append(Component.text("▶ ", NamedTextColor.GOLD))
                .append(Component.text(instructionLine != null ? instructionLine : "Enter value",
                    NamedTextColor.YELLOW).decoration(TextDecoration.BOLD, true));

            if (hintLine != null && !hintLine.isEmpty()) {
                prompt = prompt.append(Component.text(" (" + hintLine + ")", NamedTextColor.GRAY));
            }

            player.sendMessage(prompt);
            player.sendMessage(Component.text("  Type your answer in chat. Type ", NamedTextColor.GRAY)
                .append(Component.text("cancel", NamedTextColor.RED))
                .append(Component.text(" to go back.", NamedTextColor.GRAY)));

            // Store as pending
            PendingInput request = new PendingInput(onComplete, plugin, System.currentTimeMillis());
            // The entry exists only once this entity task runs, not as soon as requestInput
            // returns.
            ACTIVE.put(uuid, request);

            // Auto-expire after 60 seconds (1200 ticks), only if this same request is still pending
            SchedulerUtil.runOnEntityLater(plugin, player, () -> {
                // The two-argument remove succeeds only if this exact request is still mapped, so
                // a timeout does nothing once the player has answered, quit, or been cleaned up.
                if (ACTIVE.remove(uuid, request)) {
                    player.sendMessage(Component.text("Input timed out.", NamedTextColor.RED));
                    // A timeout hands the callback an empty string, the same value a "cancel"
                    // reply produces.
                    request.callback.accept("");
                }
            }, 1200L);
        });
    }

    /**
     * Removes any pending input for the player.
     */
    public static void cleanup(UUID playerId) {
        // The callback is not called, and the pending timeout becomes a no-op.
        ACTIVE.remove(playerId);
    }

    /**
     * Check if a player has a pending input.
     */
    public static boolean hasPendingInput(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /**
     * Shutdown — unregister the listener and drop all pending inputs.
     */
    public static void shutdown() {
        if (chatListener != null) {
            HandlerList.unregisterAll(chatListener);
            chatListener = null;
        }
        // Pending callbacks are dropped uncalled; a later request registers the listener again.
        ACTIVE.clear();
    }

    /**
     * Synchronized so that simultaneous first requests register only one listener.
     */
    private static synchronized void ensureListenerRegistered(Plugin plugin) {
        if (chatListener != null) return;

        chatListener = new ChatInputListener();
        Bukkit.getPluginManager().registerEvents(chatListener, plugin);
    }

    private static class ChatInputListener implements Listener {
        /**
         * LOWEST runs before other priorities, so the answer is claimed and cancelled before other
         * chat listeners act on it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncChatEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();
            // Removing the entry claims it atomically, so a chat reply and the timeout task cannot
            // both fire the callback.
            PendingInput pending = ACTIVE.remove(uuid);
            if (pending == null) return;

            // Cancel the chat event so the answer is not broadcast
            event.setCancelled(true);

            String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
            // The comparison runs after trimming and ignores case, so " CANCEL " also yields an
            // empty result.
            if (input.equalsIgnoreCase("cancel")) {
                input = "";
            }
            // Limit to 100 chars
            if (input.length() > 100) input = input.substring(0, 100);

            final String finalInput = input;
            final Player p = event.getPlayer();

            // Run callback on the player's entity scheduler
            SchedulerUtil.runOnEntity(pending.plugin, p, () -> {
                // If the player has gone offline by the time this runs, the callback is never
                // called.
                if (p.isOnline()) {
                    pending.callback.accept(finalInput);
                }
            });
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Leaving drops the request without calling its callback; the later timeout then finds
            // nothing to remove.
            ACTIVE.remove(event.getPlayer().getUniqueId());
        }
    }
}
