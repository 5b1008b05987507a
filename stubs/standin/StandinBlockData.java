/** Stand-in server: block data (the type; wall signs add their facing). */
package standin;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;

public class StandinBlockData implements BlockData {

    private final Material material;

    StandinBlockData(Material material) {
        this.material = material;
    }

    static BlockData of(Material material, BlockFace facing) {
        return isWallSign(material) ? new Wall(material, facing) : new StandinBlockData(material);
    }

    static boolean isWallSign(Material material) {
        return material.name().endsWith("_WALL_SIGN");
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData other && other.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    /** A wall sign faces away from the block it hangs on. */
    static final class Wall extends StandinBlockData implements WallSign {

        private BlockFace facing;

        Wall(Material material, BlockFace facing) {
            super(material);
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            if (!getFaces().contains(facing)) {
                throw new IllegalArgumentException("Invalid face, only " + getFaces() + " are allowed");
            }
            this.facing = facing;
        }

        @Override
        public Set<BlockFace> getFaces() {
            return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
        }

        @Override
        public String getAsString() {
            // Only facing appears in this stub's state string, while Bukkit's wall sign data also
            // lists its waterlogged property.
            return super.getAsString() + "[facing=" + facing.name().toLowerCase(Locale.ROOT) + "]";
        }

        @Override
        public int hashCode() {
            return Objects.hash(getMaterial(), facing);
        }
    }
}
