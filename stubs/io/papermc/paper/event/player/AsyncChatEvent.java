/** Stand-in for the Paper server API: a player chats; fired off the main thread. */
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class AsyncChatEvent extends AbstractChatEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(async, player, viewers, message);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
