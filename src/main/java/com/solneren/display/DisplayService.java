/*
 * Declares the operations for managing chest-shop display entities: spawning, removing,
 * respawning, chunk-load handling and rotation task control.
 */
package com.solneren.display;

import com.solneren.model.ChestShop;

import org.bukkit.Chunk;

public interface DisplayService {
    void spawnDisplay(ChestShop shop);
    void despawnDisplay(ChestShop shop);
    void despawnAllDisplays();
    void respawnAllDisplays();
    void onChunkLoad(Chunk chunk);
    void startRotationTask();
    void stopRotationTask();
}
