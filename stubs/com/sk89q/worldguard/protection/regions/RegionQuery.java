// Stand-in for WorldGuard's RegionQuery: tests state flags at a location.
package com.sk89q.worldguard.protection.regions;

import java.util.Collection;
import java.util.function.BiFunction;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StateFlag.State;

public class RegionQuery {

    /** The values the regions holding a location set for a flag (unset ones left out). */
    private final BiFunction<Location, StateFlag, Collection<State>> statesAt;

    public RegionQuery(BiFunction<Location, StateFlag, Collection<State>> statesAt) {
        this.statesAt = statesAt;
    }

    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        return testState(location, (RegionAssociable) player, flags);
    }

    /**
     * As in WorldGuard: DENY set on any region holding the location wins, then ALLOW; a flag no
     * region sets takes its default. Several flags combine the same way. Priorities, the global
     * region and the subject's membership are not modelled.
     */
    public boolean testState(Location location, RegionAssociable subject, StateFlag... flags) {
        State result = null;
        for (StateFlag flag : flags) {
            State value = null;
            for (State state : statesAt.apply(location, flag)) value = combine(value, state);
            if (value == null) value = flag.getDefault();
            result = combine(result, value);
        }
        return result == State.ALLOW;
    }

    private static State combine(State a, State b) {
        if (a == State.DENY || b == State.DENY) return State.DENY;
        if (a == State.ALLOW || b == State.ALLOW) return State.ALLOW;
        return null;
    }
}
