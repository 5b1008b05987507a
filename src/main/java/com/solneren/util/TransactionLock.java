package com.solneren.util;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock manager for shop transactions to prevent race conditions on economic operations.
 *
 * Thread Safety:
 * - Uses key-based locks held in a single map
 * - ConcurrentHashMap + computeIfAbsent ensures atomic lock creation
 * - No global lock - transactions on different keys can run in parallel
 *
 * Lock Keys:
 * - "shopbuy:{itemId}" for buy transactions
 * - "shopsell:{itemId}" for sell transactions
 * - "shopcreate:{playerId}" for player shop creation
 * - "playershop:{shopId}" for player shop operations
 */
public final class TransactionLock {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private TransactionLock() {
        // Prevent instantiation
    }

    /**
     * Gets the lock for shop buy operations.
     * Key: "shopbuy:{itemId}"
     */
    public static ReentrantLock getShopBuyLock(int itemId) {
        // Repeated calls share one lock while the entry exists, e.g. item 7 maps to "shopbuy:7".
        // Buy and sell use separate keys, so they do not exclude each other.
        return LOCKS.computeIfAbsent("shopbuy:" + itemId, k -> new ReentrantLock());
    }

    /**
     * Gets the lock for shop sell operations.
     * Key: "shopsell:{itemId}"
     */
    public static ReentrantLock getShopSellLock(int itemId) {
        return LOCKS.computeIfAbsent("shopsell:" + itemId, k -> new ReentrantLock());
    }

    /**
     * Gets the lock for player shop operations.
     * Key: "playershop:{shopId}"
     */
    public static ReentrantLock getPlayerShopLock(int shopId) {
        return LOCKS.computeIfAbsent("playershop:" + shopId, k -> new ReentrantLock());
    }

    /**
     * Gets the lock for player shop creation.
     * Key: "shopcreate:{playerId}"
     */
    public static ReentrantLock getPlayerShopCreateLock(UUID playerId) {
        return LOCKS.computeIfAbsent("shopcreate:" + playerId, k -> new ReentrantLock());
    }

    /**
     * Removes the buy lock for an item unless a thread holds it or is waiting on it.
     */
    public static void cleanupShopBuy(int itemId) {
        String key = "shopbuy:" + itemId;
        // Returning null from computeIfPresent removes the entry, and this runs atomically with
        // computeIfAbsent on the same key. A held lock, or one with waiting threads, is kept so
        // later callers queue on the same instance.
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    public static void cleanupShopSell(int itemId) {
        String key = "shopsell:" + itemId;
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    public static void cleanupPlayerShop(int shopId) {
        String key = "playershop:" + shopId;
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    public static void cleanupPlayerShopCreate(UUID playerId) {
        String key = "shopcreate:" + playerId;
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    /**
     * Try to acquire a lock, waiting up to 5 seconds. Returns true if acquired, false on timeout or interrupt.
     */
    public static boolean tryLockWithTimeout(ReentrantLock lock) {
        try {
            // Returns false after 5 seconds without the lock; callers must not unlock in that
            // case.
            if (!lock.tryLock(5, TimeUnit.SECONDS)) return false;
            // A lock cleaned up between its fetch and this call no longer excludes a caller who
            // fetched the key's new lock, so it is given back as not acquired.
            if (LOCKS.containsValue(lock)) return true;
            lock.unlock();
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Clear all locks.
     */
    public static void clearAll() {
        // Later getters create fresh locks, unrelated to any a thread may still hold.
        LOCKS.clear();
    }

    /**
     * Get the number of active lock entries.
     */
    public static int activeLockCount() {
        return LOCKS.size();
    }
}
