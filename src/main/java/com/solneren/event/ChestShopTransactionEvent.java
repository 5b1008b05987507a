package com.solneren.event;

import com.solneren.model.ChestShop;
import com.solneren.model.TransactionType;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a chest shop trade moves any money or items. BUY means the player buys from the
 * shop, SELL that the player sells to it. Cancelling stops the trade.
 */
public class ChestShopTransactionEvent extends Event implements Cancellable {

    /**
     * Shared by getHandlers and the static getHandlerList that Bukkit needs to register listeners.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Player player;
    private final ChestShop shop;
    private final TransactionType type;
    private final int quantity;
    /**
     * The gross total for the whole quantity. Listeners may replace it; the trade then pays the new
     * total, while the tax stays the one computed from the original total.
     */
    private BigDecimal price;
    /**
     * Starts false. callEvent() returns false once a listener sets it, and the trade stops.
     */
    private boolean cancelled;

    public ChestShopTransactionEvent(Player player, ChestShop shop, TransactionType type,
                                     int quantity, BigDecimal price) {
        this.player = player;
        this.shop = shop;
        this.type = type;
        this.quantity = quantity;
        this.price = price;
    }

    public Player getPlayer() {
        return player;
    }

    public ChestShop getShop() {
        return shop;
    }

    public TransactionType getType() {
        return type;
    }

    public int getQuantity() {
        return quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * The trade turns the price into money moved between players, so a null or negative price is
     * refused here, where the listener that set it is still on the stack.
     */
    public void setPrice(BigDecimal price) {
        if (price == null || price.signum() < 0) {
            throw new IllegalArgumentException("price must be zero or more, was " + price);
        }
        this.price = price;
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
