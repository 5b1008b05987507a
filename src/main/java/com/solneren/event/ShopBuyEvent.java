/*
 * Event holding the buying player, the shop item, the quantity and the total price as a
 * BigDecimal. Listeners can read every field but change only the cancelled flag. All instances
 * share one static handler list, which Bukkit finds through getHandlerList.
 */
package com.solneren.event;

import com.solneren.model.ShopItem;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player purchases an item from the shop. Can be cancelled to block the transaction.
 */
public class ShopBuyEvent extends Event implements Cancellable {

    /**
     * Shared by every instance of the event; both handler-list methods return it.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Player player;
    private final ShopItem shopItem;
    private final int quantity;
    private final BigDecimal totalPrice;
    /**
     * Starts false and reads false unless a listener calls setCancelled(true); the code that fires
     * the event checks this flag.
     */
    private boolean cancelled;

    public ShopBuyEvent(Player player, ShopItem shopItem, int quantity, BigDecimal totalPrice) {
        this.player = player;
        this.shopItem = shopItem;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
    }

    public Player getPlayer() {
        return player;
    }

    public ShopItem getShopItem() {
        return shopItem;
    }

    public int getQuantity() {
        return quantity;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
