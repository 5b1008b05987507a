package com.solneren.util;

/**
 * A repeating task that can be stopped. It hides the server's task type, so the managers that keep
 * one (StockManager) do not depend on which scheduler runs it.
 */
public interface TaskHandle {

    /**
     * Stops further runs; a run already in progress finishes.
     */
    void cancel();
}
