// Stand-in for WorldGuard's region storage: cuboid regions with state flags, in memory.
package standin.worldguard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StateFlag.State;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

public class MemoryRegionContainer extends RegionContainer {

    /** Block bounds are inclusive, as in a WorldGuard cuboid. */
    private record Region(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                          Map<StateFlag, State> flags) {

        boolean contains(Location loc) {
            int x = (int) Math.floor(loc.getX());
            int y = (int) Math.floor(loc.getY());
            int z = (int) Math.floor(loc.getZ());
            return Objects.equals(world, loc.getWorldName())
                    && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    /** Region ids ignore case, as in WorldGuard. */
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    /** Replaces any region with the same id (and its flags). */
    public void define(String id, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.put(id.toLowerCase(Locale.ROOT), new Region(world,
                Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2), new ConcurrentHashMap<>()));
    }

    public void setFlag(String regionId, StateFlag flag, State state) {
        Region region = regions.get(regionId.toLowerCase(Locale.ROOT));
        if (region == null) throw new IllegalArgumentException("No region " + regionId);
        region.flags().put(flag, state);
    }

    @Override
    public RegionQuery createQuery() {
        return new RegionQuery(this::statesAt);
    }

    private Collection<State> statesAt(Location location, StateFlag flag) {
        List<State> states = new ArrayList<>();
        // Every region that holds the flag and contains the point counts equally, unlike
        // WorldGuard, where region priority, parent regions and the world's __global__ region also
        // decide the result.
        for (Region region : regions.values()) {
            State state = region.flags().get(flag);
            if (state != null && region.contains(location)) states.add(state);
        }
        return states;
    }
}
