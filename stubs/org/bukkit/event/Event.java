/** Stand-in for the Paper server API: the base of all events. */
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    private final boolean async;

    /** A synchronous event, fired on the main thread. */
    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** Paper: fires the event and answers false only when it is a Cancellable that was cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        if (this instanceof Cancellable cancellable) {
            return !cancellable.isCancelled();
        }
        return true;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
