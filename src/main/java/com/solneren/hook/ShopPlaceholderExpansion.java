/*
 * Answers PlaceholderAPI requests of the form price_MATERIAL_buy or price_MATERIAL_sell with the
 * shop's effective price for that material. The price is formatted as a plain decimal string. An
 * unknown pattern yields null, while an unknown material or one with no shop item yields "N/A".
 */
package com.solneren.hook;

import com.solneren.SolneRenPlugin;
import com.solneren.model.ShopItem;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion serving %solneren_<params>% placeholders.
 */
public class ShopPlaceholderExpansion extends PlaceholderExpansion {

    private final SolneRenPlugin plugin;

    public ShopPlaceholderExpansion(SolneRenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public @NotNull String getIdentifier() { return "solneren"; }
    @Override public @NotNull String getAuthor()     { return "SolneRen"; }
    @Override public @NotNull String getVersion()    { return plugin.getDescription().getVersion(); }
    /**
     * Keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist()               { return true; }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Patterns:
        //   price_MATERIAL_buy  → buy price for a shop item
        //   price_MATERIAL_sell → sell price for a shop item
        if (params.startsWith("price_")) {
            String remainder = params.substring(6); // after "price_"

            boolean isBuy  = remainder.endsWith("_buy");
            boolean isSell = remainder.endsWith("_sell");
            if (!isBuy && !isSell) return null;

            // Trace: "price_diamond_sell" becomes remainder "diamond_sell". It ends with "_sell",
            // so five characters are cut to give "diamond", which is upper-cased below to DIAMOND.
            String matName = isBuy
                    ? remainder.substring(0, remainder.length() - 4)
                    : remainder.substring(0, remainder.length() - 5);

            try {
                // valueOf throws IllegalArgumentException for names that match no constant, which
                // is caught below and turned into "N/A".
                Material mat = Material.valueOf(matName.toUpperCase());
                ShopItem item = plugin.getShopItemManager().getItemByMaterial(mat);
                if (item == null) return "N/A";

                // One multiplier is used for both the buy and the sell price, and toPlainString
                // avoids scientific notation.
                double dynMult = plugin.getPricingService().getMultiplier(mat.name());
                return isBuy
                        ? item.getEffectiveBuyPrice(player, dynMult).toPlainString()
                        : item.getEffectiveSellPrice(player, dynMult).toPlainString();
            } catch (IllegalArgumentException ignored) {
                return "N/A";
            }
        }

        return null;
    }
}
