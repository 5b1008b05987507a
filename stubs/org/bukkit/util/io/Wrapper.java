// Stand-in for the Paper server API.
package org.bukkit.util.io;

import java.io.Serializable;

/** An ItemStack's byte form inside a Bukkit object stream. */
final class Wrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    final byte[] item;

    Wrapper(byte[] item) {
        this.item = item;
    }
}
