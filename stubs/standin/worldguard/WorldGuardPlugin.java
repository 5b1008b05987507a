// Stand-in for the WorldGuard plugin: installs the in-memory regions; the start defines them.
package standin.worldguard;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    public static final String NAME = "WorldGuard";

    /**
     * Set on load (as WorldGuard sets its platform then), so each new server starts without
     * regions.
     */
    @Override
    public void onLoad() {
        MemoryRegionContainer container = new MemoryRegionContainer();
        WorldGuard.getInstance().setPlatform(() -> container);
    }

    public static void defineRegion(String id, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        container().define(id, world, x1, y1, z1, x2, y2, z2);
    }

    /** The flag must already be registered (by name) as a state flag. */
    public static void setFlagState(String regionId, String flagName, boolean allow) {
        Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(flagName);
        if (!(flag instanceof StateFlag stateFlag)) {
            throw new IllegalArgumentException("No state flag registered as " + flagName);
        }
        container().setFlag(regionId, stateFlag, allow ? StateFlag.State.ALLOW : StateFlag.State.DENY);
    }

    private static MemoryRegionContainer container() {
        WorldGuardPlatform platform = WorldGuard.getInstance().getPlatform();
        if (platform == null) throw new IllegalStateException("The WorldGuard stand-in is not loaded");
        return (MemoryRegionContainer) platform.getRegionContainer();
    }
}
