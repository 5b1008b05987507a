/** Stand-in for the Paper server API: a sign editor is about to open for a player. */
package io.papermc.paper.event.player;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerOpenSignEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Sign sign;
    private final Side side;
    private final Cause cause;
    private boolean cancel = false;

    public PlayerOpenSignEvent(Player editor, Sign sign, Side side, Cause cause) {
        super(editor);
        this.sign = sign;
        this.side = side;
        this.cause = cause;
    }

    public Sign getSign() {
        return sign;
    }

    public Side getSide() {
        return side;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    public enum Cause {
        /** The sign was just placed. */
        PLACE,
        /** The player right-clicked the sign. */
        INTERACT,
        /** A plugin opened the editor. */
        PLUGIN,
        UNKNOWN
    }
}
