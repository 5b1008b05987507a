package com.solneren.listener;

import com.solneren.SolneRenPlugin;
import com.solneren.util.GuiSecurity;
import com.solneren.util.SignInputUtil;
import com.solneren.util.TransactionLock;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drops what the plugin keeps per player once that player leaves; without it the click cooldowns
 * and creation locks would keep one entry for every player who ever joined. SolneRenPlugin
 * registers it, so it must not register itself.
 */
public class PlayerSessionListener implements Listener {

    /**
     * Takes the plugin as SolneRenPlugin constructs it; nothing here needs it yet.
     */
    public PlayerSessionListener(SolneRenPlugin plugin) {
    }

    /**
     * MONITOR, so every other quit handler has seen the player's state before it is dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        GuiSecurity.clearCooldown(playerId);
        // A pending chat prompt is dropped without its callback; its timeout then finds nothing.
        SignInputUtil.cleanup(playerId);
        TransactionLock.cleanupPlayerShopCreate(playerId);
    }
}
