/*
 * Checks TransactionLock: a sale whose item lock is held elsewhere gives up and changes nothing.
 * It also checks the player-shop lock map: cleanup leaves a held lock in place, and a lock fetched
 * before its cleanup is refused. The locks live in static maps, so the test that fills the
 * player-shop locks empties them at its end.
 */
package com.solneren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solneren.gui.shop.ShopTestBase;

import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class TransactionLockTest extends ShopTestBase {

    @Test
    void aSaleWaitingOnAnotherOfTheSameItemGivesUpWithoutTakingAnything() {
        start();
        Player alice = player("Alice");
        give(alice, Material.DIAMOND, 4);
        browse(alice, Material.DIAMOND);
        press(alice, slotOf(alice, Material.DIAMOND), ClickType.RIGHT);

        ReentrantLock held = TransactionLock.getShopSellLock(item(Material.DIAMOND).getId());
        // While this thread holds the diamond's shop-sell lock, pressing slot 15 must wait for it
        // and give up.
        held.lock();
        try {
            press(alice, 15);
        } finally {
            held.unlock();
        }
        assertEquals("The shop is busy. Please try again.", said(alice));
        assertEquals(4, count(alice, Material.DIAMOND));
        // The failed sale leaves all four diamonds and a zero balance.
        assertEquals(0, balance(alice));

        // With the lock released, the same press sells all four diamonds for 300.
        press(alice, 15);
        assertEquals(0, count(alice, Material.DIAMOND));
        assertEquals(300, balance(alice));
    }

    @Test
    void cleanupKeepsAHeldLockAndRefusesOneTakenAfterItWasCleanedUp() throws InterruptedException {
        // Fetched, then cleaned up by the previous holder before this caller locks it.
        ReentrantLock fetched = TransactionLock.getPlayerShopLock(41);
        TransactionLock.cleanupPlayerShop(41);
        // After cleanup the fetched lock is no longer the one in the map, so tryLockWithTimeout
        // refuses it instead of locking a lock that no longer guards anything.
        assertFalse(TransactionLock.tryLockWithTimeout(fetched));

        ReentrantLock held = TransactionLock.getPlayerShopLock(42);
        // The thread ends without unlocking, so the lock stays held when cleanup runs.
        Thread holder = new Thread(held::lock);
        holder.start();
        holder.join();
        TransactionLock.cleanupPlayerShop(42);
        assertSame(held, TransactionLock.getPlayerShopLock(42));
        // clearAll empties the static map, so later tests do not see locks 41 and 42.
        TransactionLock.clearAll();
    }
}
