// Stand-in for the Paper server API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import standin.inventory.ItemCodec;

/** Reads what {@link BukkitObjectOutputStream} wrote. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // Only ItemStacks are restored here, while Bukkit restores any ConfigurationSerializable
        // from its map.
        return obj instanceof Wrapper wrapper ? ItemCodec.decode(wrapper.item) : super.resolveObject(obj);
    }
}
