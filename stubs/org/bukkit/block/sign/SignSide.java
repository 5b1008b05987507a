/** Stand-in for the Paper server API: one side of a sign, four lines of text. */
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {

    List<Component> lines();

    Component line(int index) throws IndexOutOfBoundsException;

    void line(int index, Component line) throws IndexOutOfBoundsException;

    /** @deprecated legacy text of a line. */
    @Deprecated
    String getLine(int index) throws IndexOutOfBoundsException;

    /** @deprecated sets a line from legacy text. */
    @Deprecated
    void setLine(int index, String line) throws IndexOutOfBoundsException;

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
