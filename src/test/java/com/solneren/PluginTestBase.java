package com.solneren;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;
import standin.vault.MemoryEconomy;

/**
 * Runs SolneRen the way a server does: the stand-in server in a fresh folder, the named stand-in
 * plugins, and SolneRen loaded from its own plugin.yml. Each test starts it and the server stops
 * after the test.
 */
public abstract class PluginTestBase {

    private static final Map<String, String> STANDINS = Map.of(
            "Vault", "standin.vault.VaultPlugin",
            "PlaceholderAPI", "standin.placeholderapi.PlaceholderAPIPlugin",
            "WorldGuard", "standin.worldguard.WorldGuardPlugin",
            "LuckPerms", "standin.luckperms.LuckPermsPlugin",
            "AuctionHouse", "standin.auctionhouse.AuctionHousePlugin");

    @TempDir
    protected Path serverDir;
    protected StandinServer server;
    protected SolneRenPlugin plugin;

    /** Starts the server with the given stand-ins (none: Vault alone) and enables everything. */
    protected SolneRenPlugin start(String... standins) {
        server = StandinServer.start(serverDir.toFile());
        for (String name : standins.length == 0 ? new String[] {"Vault"} : standins) {
            server.loadPlugin(new PluginDescriptionFile(name, "1.0", STANDINS.get(name)));
        }
        try (InputStream yml = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            plugin = (SolneRenPlugin) server.loadPlugin(yml);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.enablePlugins();
        return plugin;
    }

    /** Stops the server and starts it again on the same folder. */
    protected SolneRenPlugin restart(String... standins) {
        server.stop();
        return start(standins);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    protected Path dataFile(String name) {
        return serverDir.resolve("plugins").resolve("SolneRen").resolve(name);
    }

    protected Player join(String name, boolean op) {
        return server.join(name, op);
    }

    protected MemoryEconomy economy() {
        return (MemoryEconomy) Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    protected Inventory top(Player player) {
        return server.call(() -> player.getOpenInventory().getTopInventory());
    }

    protected void click(Player player, int rawSlot, ClickType type) {
        server.click(player, rawSlot, type);
    }

    protected List<String> messages(Player player) {
        return server.messages(player);
    }

    protected String lastMessage(Player player) {
        List<String> all = server.messages(player);
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }
}
