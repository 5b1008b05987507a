/*
 * Bukkit event carrying a material name with its multiplier before and after a dynamic price
 * change; it cannot be cancelled. Both getHandlers and the static getHandlerList return one shared
 * handler list, which is how Bukkit registers listeners for an event class.
 */
package com.solneren.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class DynamicPriceUpdateEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final String material;
    private final double oldMultiplier;
    private final double newMultiplier;

    public DynamicPriceUpdateEvent(String material, double oldMultiplier, double newMultiplier) {
        this.material = material;
        this.oldMultiplier = oldMultiplier;
        this.newMultiplier = newMultiplier;
    }

    public String getMaterial() {
        return material;
    }

    public double getOldMultiplier() {
        return oldMultiplier;
    }

    public double getNewMultiplier() {
        return newMultiplier;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
