// Stand-in for WorldGuard's FlagRegistry: flags by name.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry {

    void register(Flag<?> flag) throws FlagConflictException;

    /** Null when no flag has that name (names ignore case). */
    Flag<?> get(String name);
}
