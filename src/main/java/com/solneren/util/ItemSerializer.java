package com.solneren.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Serializes/deserializes ItemStacks to/from Base64 strings.
 */
public final class ItemSerializer {

    private ItemSerializer() {}

    /**
     * Serialize an ItemStack to a Base64 string.
     * Returns null on failure.
     */
    public static String serialize(ItemStack item) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            // A null item is written as a null reference, which deserialize later rejects by
            // returning null.
            dataOutput.writeObject(item);
            // Closing flushes the object stream's internal buffer. Reading the bytes before this
            // could return incomplete data.
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deserialize an ItemStack from a Base64 string.
     * Returns null if the data is empty, invalid, or not an ItemStack.
     */
    public static ItemStack deserialize(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        try {
            // Malformed Base64 throws here and ends in the catch below, returning null.
            byte[] bytes = Base64.getDecoder().decode(data);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);

            // Read the object and handle cast safely
            Object obj = dataInput.readObject();
            dataInput.close();

            if (!(obj instanceof ItemStack)) {
                // Only the data length is logged, never the data itself.
                System.err.println("[SolneRen] Deserialized object is not an ItemStack: " +
                    (obj == null ? "null" : obj.getClass().getName()) +
                    " (data length=" + data.length() + ")");
                return null;
            }

            return (ItemStack) obj;
        } catch (Exception e) {
            System.err.println("[SolneRen] Failed to deserialize item (data length=" +
                data.length() + "): " + e.getClass().getSimpleName() + " - " + e.getMessage());
            return null;
        }
    }
}
