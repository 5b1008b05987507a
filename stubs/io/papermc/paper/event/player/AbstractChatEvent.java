/** Stand-in for the Paper server API: a chat message about to be sent to its viewers. */
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled = false;

    /** The real constructor also takes the renderer and the signed message, which no one here uses. */
    AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
        this.originalMessage = message;
    }

    /** Who will receive the message; mutable. */
    public final Set<Audience> viewers() {
        return viewers;
    }

    public final Component message() {
        return message;
    }

    public final void message(Component message) {
        this.message = message;
    }

    public final Component originalMessage() {
        return originalMessage;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
