// Stand-in for WorldGuard's StateFlag: an allow/deny flag with a default.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {

    public enum State {
        ALLOW,
        DENY
    }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    /** ALLOW for a flag made with default true; null (not allowed) otherwise, as in WorldGuard. */
    @Override
    public State getDefault() {
        return def ? State.ALLOW : null;
    }
}
