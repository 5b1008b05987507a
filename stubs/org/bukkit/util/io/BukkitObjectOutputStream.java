// Stand-in for the Paper server API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.bukkit.inventory.ItemStack;

import standin.inventory.ItemCodec;

/**
 * An object stream that can write ItemStacks, which are not Serializable themselves; each is
 * replaced by a {@link Wrapper} of its byte form.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        return obj instanceof ItemStack item ? new Wrapper(ItemCodec.encode(item)) : super.replaceObject(obj);
    }
}
