/*
 * Implements the display contract with methods that return immediately and do nothing. One shared
 * instance is exposed, and the private constructor stops any other from being made.
 */
package com.solneren.display;

import com.solneren.model.ChestShop;

import org.bukkit.Chunk;

public final class NoOpDisplayService implements DisplayService {

    /**
     * Holds no state, so this single instance serves every caller.
     */
    public static final NoOpDisplayService INSTANCE = new NoOpDisplayService();

    private NoOpDisplayService() {
    }

    @Override
    public void spawnDisplay(ChestShop shop) {
        // no-op
    }

    @Override
    public void despawnDisplay(ChestShop shop) {
        // no-op
    }

    @Override
    public void despawnAllDisplays() {
        // no-op
    }

    @Override
    public void respawnAllDisplays() {
        // no-op
    }

    @Override
    public void onChunkLoad(Chunk chunk) {
        // no-op
    }

    @Override
    public void startRotationTask() {
        // no-op
    }

    @Override
    public void stopRotationTask() {
        // no-op
    }
}
