package com.solneren.gui.chestshop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solneren.PluginTestBase;
import com.solneren.model.ChestShop;
import com.solneren.util.GuiSecurity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;

/**
 * What the chest-shop tests share: a chest with a blank wall sign on its south side, and the
 * setup screen driven the way a player drives it (sign, item click, prices typed in chat).
 */
public abstract class ChestShopTestBase extends PluginTestBase {

    protected Block chest;
    protected Block sign;
    protected Player owner;
    protected Player customer;

    /** An exception in a handler or task fails the test even when the screens look right. */
    @AfterEach
    void noErrors() {
        if (server != null) assertEquals(List.of(), server.errors());
    }

    /** Places a chest at (x, 64, z) and a wall sign hanging on its south face. */
    protected void placeChestAndSign(int x, int z) {
        chest = server.setBlock(server.world(), x, 64, z, Material.CHEST);
        sign = server.setBlock(server.world(), x, 64, z + 1, Material.OAK_WALL_SIGN, BlockFace.SOUTH);
    }

    /** A click a player makes after a pause, so the 200 ms click limit never swallows it. */
    @Override
    protected void click(Player player, int rawSlot, ClickType type) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        super.click(player, rawSlot, type);
    }

    /** A right-click on the block after a pause (shop interactions share the click limit). */
    protected void use(Player player, Block block) {
        GuiSecurity.clearCooldown(player.getUniqueId());
        server.rightClick(player, block);
    }

    /** Writes config.yml before the start; the plugin adds the keys left out. */
    protected void config(String yaml) {
        try {
            Files.createDirectories(dataFile(""));
            Files.writeString(dataFile("config.yml"), yaml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Alice (owner, left with 900 after the fee) sets up a diamond shop at (3, 64, 3) and stocks
     * it; Bob (customer, 1000) joins.
     */
    protected ChestShop openShop(String buy, String sell, int stock) {
        placeChestAndSign(3, 3);
        owner = joinWith("Alice", 1000);
        server.give(owner, new ItemStack(Material.DIAMOND));
        ChestShop shop = create(owner, Material.DIAMOND, buy, sell);
        server.run(() -> owner.getInventory().clear());
        if (stock > 0) stock(Material.DIAMOND, stock);
        customer = joinWith("Bob", 1000);
        return shop;
    }

    protected Player joinWith(String name, double balance) {
        Player player = join(name, false);
        economy().setBalance(player, balance);
        return player;
    }

    /**
     * Writes [Shop] on the sign, picks the item from the player's inventory, types the prices
     * (sell may be null) and clicks create; returns the shop the cache then holds for the sign.
     */
    protected ChestShop create(Player player, Material item, String buy, String sell) {
        server.writeSign(player, sign, "[Shop]");
        return fillSetup(player, item, buy, sell);
    }

    /** The part of {@link #create} after the sign: the setup screen is open. */
    protected ChestShop fillSetup(Player player, Material item, String buy, String sell) {
        click(player, rawSlotOf(player, item), ClickType.LEFT);
        click(player, 11, ClickType.LEFT);
        server.chat(player, buy);
        if (sell != null) {
            click(player, 15, ClickType.LEFT);
            server.chat(player, sell);
        }
        click(player, 20, ClickType.LEFT);
        return plugin.getChestShopCache().getBySign(sign);
    }

    /** The raw slot of the first stack of the material in the player's inventory below a 27-slot screen. */
    protected int rawSlotOf(Player player, Material item) {
        int slot = server.call(() -> player.getInventory().first(item));
        return slot < 9 ? 54 + slot : 27 + slot - 9;
    }

    protected Inventory chestInventory() {
        return server.call(() -> ((Chest) chest.getState()).getInventory());
    }

    protected void stock(Material item, int amount) {
        server.run(() -> chestInventory().addItem(new ItemStack(item, amount)));
    }

    protected int count(Player player, Material item) {
        return server.call(() -> {
            int n = 0;
            for (ItemStack stack : player.getInventory().getContents()) {
                if (stack != null && stack.getType() == item) n += stack.getAmount();
            }
            return n;
        });
    }

    protected String signLine(int line) {
        return server.call(() -> PlainTextComponentSerializer.plainText()
                .serialize(((Sign) sign.getState()).getSide(Side.FRONT).line(line)));
    }
}
