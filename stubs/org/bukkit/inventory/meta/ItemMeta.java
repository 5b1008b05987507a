// Stand-in for the Paper server API.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

import net.kyori.adventure.text.Component;

/**
 * The data an item carries besides its type and amount. Two metas are equal when their content is.
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    /** Null when the item has no custom name. */
    Component displayName();

    /** Null removes the custom name. */
    void displayName(Component displayName);

    /** Legacy form: a string with section-sign colour codes. */
    @Deprecated
    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<Component> lore();

    /** Null or an empty list removes the lore. */
    void lore(List<? extends Component> lore);

    /** Legacy form: lines with section-sign colour codes. */
    @Deprecated
    void setLore(List<String> lore);

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    /** False when the level is out of the enchantment's range (unless ignored) or unchanged. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    boolean hasEnchantmentGlintOverride();

    /** Null when there is no override. */
    Boolean getEnchantmentGlintOverride();

    /** True or false forces the glint on or off; null removes the override. */
    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
