// Stand-in for the Paper server API.
package standin.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The one ItemMeta implementation. Components are stored compacted, the way a real server
 * normalises them when it stores them on the item, so an item that went through {@link ItemCodec}
 * is still similar to the original.
 */
public final class StandinItemMeta implements ItemMeta {

    Component displayName;
    List<Component> lore;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    Boolean glintOverride;
    StandinDataContainer data = new StandinDataContainer();

    /** True when the meta holds nothing, so an item with it counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && glintOverride == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? null : displayName.compact();
    }

    @Override
    @Deprecated
    public void setDisplayName(String name) {
        displayName(name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name));
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        List<Component> lines = new ArrayList<>(lore.size());
        for (Component line : lore) {
            lines.add(line.compact());
        }
        this.lore = lines;
    }

    @Override
    @Deprecated
    public void setLore(List<String> lore) {
        if (lore == null) {
            lore((List<Component>) null);
            return;
        }
        List<Component> lines = new ArrayList<>(lore.size());
        for (String line : lore) {
            lines.add(LegacyComponentSerializer.legacySection().deserialize(line));
        }
        lore(lines);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction
                && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(this.flags, flags);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public StandinDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta other
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants)
                && flags.equals(other.flags)
                && Objects.equals(glintOverride, other.glintOverride)
                && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, glintOverride, data);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants
                + ", flags=" + flags + ", glint=" + glintOverride + ", data=" + data + "}";
    }
}
