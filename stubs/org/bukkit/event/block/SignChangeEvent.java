/** Stand-in for the Paper server API: a player finished editing a sign; the lines can be changed. */
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final List<Component> adventure$lines;
    private final Side side;
    private boolean cancel;

    /** The lines list is kept and changed in place by line(int, Component). */
    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.adventure$lines = adventure$lines;
        this.side = side;
    }

    public Player getPlayer() {
        return player;
    }

    public List<Component> lines() {
        return adventure$lines;
    }

    public Component line(int index) throws IndexOutOfBoundsException {
        return adventure$lines.get(index);
    }

    public void line(int index, Component line) throws IndexOutOfBoundsException {
        adventure$lines.set(index, line == null ? Component.empty() : line);
    }

    /** @deprecated legacy text of a line. */
    @Deprecated
    public String getLine(int index) throws IndexOutOfBoundsException {
        return LegacyComponentSerializer.legacySection().serialize(line(index));
    }

    /** @deprecated sets a line from legacy text. */
    @Deprecated
    public void setLine(int index, String line) throws IndexOutOfBoundsException {
        line(index, line == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(line));
    }

    public Side getSide() {
        return side;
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
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
