// Stand-in for the Paper server API.
package standin.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * The byte form of an item, used by {@link ItemStack#serializeAsBytes()} and the Bukkit object
 * streams. Layout: a format byte, the material name, the amount, then the meta if there is one
 * (name and lore as MiniMessage text, enchantments by key, flags by name, glint override, data
 * container values with a type tag).
 */
public final class ItemCodec {

    private static final int FORMAT = 1;
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    // Type tags of the data container values.
    private static final int BYTE = 1;
    private static final int INTEGER = 2;
    private static final int LONG = 3;
    private static final int DOUBLE = 4;
    private static final int STRING = 5;

    private ItemCodec() {}

    public static byte[] encode(ItemStack item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The format byte and the layout after it belong to this stub alone: Paper's
            // serializeAsBytes writes compressed NBT tagged with a data version, so bytes from a
            // real server can't be decoded here, and bytes from here can't be read by a real
            // server.
            out.writeByte(FORMAT);
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            out.writeBoolean(item.hasItemMeta());
            if (item.hasItemMeta()) {
                writeMeta(out, (StandinItemMeta) item.getItemMeta());
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** IllegalArgumentException for bytes that are not an item of this format. */
    public static ItemStack decode(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int format = in.readUnsignedByte();
            if (format != FORMAT) {
                throw new IllegalArgumentException("Unknown item format " + format);
            }
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                item.setItemMeta(readMeta(in));
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Truncated or corrupt item data", e);
        }
    }

    private static void writeMeta(DataOutputStream out, StandinItemMeta meta) throws IOException {
        writeComponent(out, meta.displayName);
        out.writeInt(meta.lore == null ? -1 : meta.lore.size());
        if (meta.lore != null) {
            for (Component line : meta.lore) {
                writeComponent(out, line);
            }
        }
        out.writeInt(meta.enchants.size());
        for (Map.Entry<Enchantment, Integer> e : meta.enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        out.writeInt(meta.flags.size());
        for (ItemFlag flag : meta.flags) {
            out.writeUTF(flag.name());
        }
        out.writeByte(meta.glintOverride == null ? -1 : meta.glintOverride ? 1 : 0);
        out.writeInt(meta.data.values.size());
        for (Map.Entry<NamespacedKey, Object> e : meta.data.values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            switch (e.getValue()) {
                case Byte b -> { out.writeByte(BYTE); out.writeByte(b); }
                case Integer i -> { out.writeByte(INTEGER); out.writeInt(i); }
                case Long l -> { out.writeByte(LONG); out.writeLong(l); }
                case Double d -> { out.writeByte(DOUBLE); out.writeDouble(d); }
                case String s -> { out.writeByte(STRING); out.writeUTF(s); }
                // Paper's data containers can also hold arrays, lists and nested containers, but
                // this codec can write only these five value types and throws for any other.
                default -> throw new IllegalStateException("Unsupported data value " + e.getValue());
            }
        }
    }

    private static StandinItemMeta readMeta(DataInputStream in) throws IOException {
        StandinItemMeta meta = new StandinItemMeta();
        meta.displayName(readComponent(in));
        int loreLines = in.readInt();
        if (loreLines >= 0) {
            List<Component> lore = new ArrayList<>(loreLines);
            for (int i = 0; i < loreLines; i++) {
                lore.add(readComponent(in));
            }
            meta.lore(lore);
        }
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            Enchantment enchantment = Enchantment.getByKey(key);
            if (enchantment == null) {
                throw new IllegalArgumentException("Unknown enchantment " + key);
            }
            meta.enchants.put(enchantment, in.readInt());
        }
        for (int i = in.readInt(); i > 0; i--) {
            meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        }
        int glint = in.readByte();
        meta.glintOverride = glint < 0 ? null : glint == 1;
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            Object value = switch (in.readByte()) {
                case BYTE -> in.readByte();
                case INTEGER -> in.readInt();
                case LONG -> in.readLong();
                case DOUBLE -> in.readDouble();
                case STRING -> in.readUTF();
                default -> throw new IllegalArgumentException("Unknown data value type");
            };
            meta.data.values.put(key, value);
        }
        return meta;
    }

    private static void writeComponent(DataOutputStream out, Component component) throws IOException {
        out.writeBoolean(component != null);
        if (component != null) {
            out.writeUTF(MINI.serialize(component));
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? MINI.deserialize(in.readUTF()) : null;
    }
}
