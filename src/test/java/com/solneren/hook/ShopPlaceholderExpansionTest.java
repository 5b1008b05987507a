/*
 * Checks the PlaceholderAPI expansion that prints a shop item's buy or sell price. It also checks
 * that a buy price typed into the admin item editor as another placeholder is worked out for each
 * viewing player. Prices print with two decimals, an unknown or unsold item prints N/A, and a
 * placeholder without buy or sell is left as typed.
 */
package com.solneren.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;
import com.solneren.gui.admin.AdminItemEditorGui;
import com.solneren.util.GuiSecurity;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class ShopPlaceholderExpansionTest extends PluginTestBase {

    @Test
    void pricePlaceholdersAndPricesTypedAsExpressions() {
        start("Vault", "PlaceholderAPI");
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Hooked into PlaceholderAPI.")));
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        assertEquals("150.00", PlaceholderAPI.setPlaceholders(bob, "%solneren_price_diamond_buy%"));
        assertEquals("75.00", PlaceholderAPI.setPlaceholders(bob, "%solneren_price_diamond_sell%"));
        // Unknown to the server, and known but not sold.
        assertEquals("N/A N/A", PlaceholderAPI.setPlaceholders(bob, "%solneren_price_gem_buy% %solneren_price_bedrock_sell%"));
        assertEquals("%solneren_price_diamond%", PlaceholderAPI.setPlaceholders(bob, "%solneren_price_diamond%"));

        // Another plugin's placeholder that answers per player, typed in as the diamond's buy price.
        new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "rank"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }
            @Override public String onRequest(OfflinePlayer player, String params) {
                // Bob gets a value with a dollar sign, a thousands comma and one decimal, while
                // everyone else gets 20.
                return player.getName().equals("Bob") ? "$1,200.5" : "20";
            }
        }.register();
        int diamond = plugin.getShopItemManager().getItemByMaterial(Material.DIAMOND).getId();
        server.run(() -> AdminItemEditorGui.open(admin, plugin, diamond));
        server.settle();
        // Clears the click limit so the click on the editor is not dropped.
        GuiSecurity.clearCooldown(admin.getUniqueId());
        // Slot 10 of the editor asks for the buy price, and the next chat line is taken as the
        // answer.
        click(admin, 10, ClickType.LEFT);
        server.chat(admin, "%rank_price%");
        // Bob's "$1,200.5" is read as 1200.5 and printed as 1200.50, while the same placeholder
        // gives the admin 20.00.
        assertEquals("1200.50", PlaceholderAPI.setPlaceholders(bob, "%solneren_price_diamond_buy%"));
        assertEquals("20.00", PlaceholderAPI.setPlaceholders(admin, "%solneren_price_diamond_buy%"));
    }
}
