// Stand-in for WorldGuard's Flag: a named region setting.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {

    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** Value when no region sets the flag; null means none. */
    public T getDefault() {
        return null;
    }
}
