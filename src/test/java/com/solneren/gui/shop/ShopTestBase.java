package com.solneren.gui.shop;

import com.solneren.PluginTestBase;
import com.solneren.model.ShopItem;
import com.solneren.model.StockMode;
import com.solneren.util.GuiSecurity;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What the shop tests share: players who may repeat commands and clicks at test speed (the command
 * cooldown and the click limit have tests of their own), and reading the shop's screens.
 */
public abstract class ShopTestBase extends PluginTestBase {

    /** A plain player allowed past the command cooldown. */
    protected Player player(String name) {
        Player player = join(name, false);
        server.grant(player, "solneren.bypass.cooldown");
        return player;
    }

    /** A click that is never dropped by the 200 ms click limit. */
    protected void press(Player player, int slot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        click(player, slot, type);
    }

    protected void press(Player player, int slot) {
        press(player, slot, ClickType.LEFT);
    }

    /** /shop, then the category whose icon is the given material. */
    protected void browse(Player player, Material icon) {
        server.command(player, "/shop");
        press(player, slotOf(player, icon));
    }

    protected ShopItem item(Material material) {
        return plugin.getShopItemManager().getItemByMaterial(material);
    }

    /** First slot of the open screen showing the material. */
    protected int slotOf(Player player, Material material) {
        Inventory top = top(player);
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack stack = top.getItem(i);
            if (stack != null && stack.getType() == material) return i;
        }
        throw new AssertionError(material + " is not on the screen");
    }

    /** Name and lore lines of a stack as plain text, one per line. */
    protected static String text(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        ItemMeta meta = stack.getItemMeta();
        if (meta.hasDisplayName()) lines.add(meta.displayName());
        if (meta.hasLore()) lines.addAll(meta.lore());
        StringBuilder out = new StringBuilder();
        for (Component line : lines) {
            out.append(PlainTextComponentSerializer.plainText().serialize(line)).append('\n');
        }
        return out.toString();
    }

    protected String text(Player player, int slot) {
        return text(top(player).getItem(slot));
    }

    /** Makes the item finite with the given stock, as the admin editor would. */
    protected void stock(ShopItem item, int current, int max, boolean dynamic) {
        server.run(() -> {
            item.setStockMode(StockMode.FINITE);
            item.setCurrentStock(current);
            item.setMaxStock(max);
            item.setDynamicPricing(dynamic);
            plugin.getShopItemManager().updateItem(item);
        });
        server.settle();
    }

    protected int count(Player player, Material material) {
        return server.call(() -> {
            int total = 0;
            for (ItemStack stack : player.getInventory().getContents()) {
                if (stack != null && stack.getType() == material) total += stack.getAmount();
            }
            return total;
        });
    }

    protected void give(Player player, Material material, int amount) {
        server.give(player, new ItemStack(material, amount));
    }

    /** The player's last message without the "[Shop] " prefix. */
    protected String said(Player player) {
        return lastMessage(player).replace("[Shop] ", "");
    }

    protected double balance(Player player) {
        return economy().getBalance(player);
    }
}
