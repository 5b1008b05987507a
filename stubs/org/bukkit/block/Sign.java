/** Stand-in for the Paper server API: a sign block with a front and a back side. */
package org.bukkit.block;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {

    SignSide getSide(Side side);

    boolean isWaxed();

    void setWaxed(boolean waxed);

    /** @deprecated the front side's lines; use getSide(Side.FRONT). */
    @Deprecated
    List<Component> lines();

    /** @deprecated the front side's line; use getSide(Side.FRONT). */
    @Deprecated
    Component line(int index) throws IndexOutOfBoundsException;

    /** @deprecated sets the front side's line; use getSide(Side.FRONT). */
    @Deprecated
    void line(int index, Component line) throws IndexOutOfBoundsException;
}
