// Stand-in for the Paper server API.
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.inventory.ItemCodec;
import standin.inventory.StandinItemMeta;

/**
 * A stack of items. Stacks an inventory hands out are the ones it holds (like a real server's
 * mirrors), so changing their amount changes the inventory.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    /** Null when the item has no meta; an empty meta is never kept. */
    private StandinItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    /** Paper's reading of the bytes {@link #serializeAsBytes()} wrote. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemCodec.decode(bytes);
    }

    /** As on Paper, an empty stack (air or no amount) cannot be serialized. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        return ItemCodec.encode(this);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Paper: air or an amount of 0 or less is the empty stack, which an inventory slot drops. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (an empty one when the item has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    /** Stores a copy; false when air is given a meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        StandinItemMeta copy = (StandinItemMeta) itemMeta.clone();
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    /** Paper: edits a copy of the meta and applies it; false for air, which has none. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta itemMeta = getItemMeta();
        if (itemMeta == null) {
            return false;
        }
        consumer.accept(itemMeta);
        return setItemMeta(itemMeta);
    }

    /** Same type and meta; the amount does not count. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return stack == this || type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
