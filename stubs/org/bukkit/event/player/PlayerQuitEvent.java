/** Stand-in for the Paper server API: a player left the server. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * In this stub only the Component form of the message exists; Paper also keeps the deprecated
 * getQuitMessage and setQuitMessage for legacy text.
 */
public class PlayerQuitEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();

    private Component quitMessage;
    private final QuitReason reason;

    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) {
        super(who);
        this.quitMessage = quitMessage;
        this.reason = quitReason;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    public QuitReason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum QuitReason {
        DISCONNECTED,
        KICKED,
        TIMED_OUT,
        ERRONEOUS_STATE
    }
}
