/** Stand-in server: the state of a sign block; line changes reach the block on update(). */
package standin;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

final class StandinSign extends StandinBlockState implements Sign {

    private final StandinWorld world;
    private final Component[] front;
    private final Component[] back;
    private boolean waxed;

    StandinSign(StandinBlock block, StandinWorld.BlockRecord record) {
        super(block, record.type, StandinBlockData.of(record.type, record.facing));
        this.world = (StandinWorld) block.getWorld();
        this.front = record.front.clone();
        this.back = record.back.clone();
        this.waxed = record.waxed;
    }

    private final class SideImpl implements SignSide {
        private final Component[] lines;

        SideImpl(Component[] lines) {
            this.lines = lines;
        }

        @Override
        public List<Component> lines() {
            return List.copyOf(Arrays.asList(lines));
        }

        @Override
        public Component line(int index) {
            return lines[index];
        }

        @Override
        public void line(int index, Component line) {
            lines[index] = line == null ? Component.empty() : line;
        }

        @Override
        @Deprecated
        public String getLine(int index) {
            return LegacyComponentSerializer.legacySection().serialize(lines[index]);
        }

        @Override
        @Deprecated
        public void setLine(int index, String line) {
            line(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
        }

        @Override
        public boolean isGlowingText() {
            // This is always false in this stub, and setGlowingText stores nothing. A Bukkit sign
            // side reports the glowing state last set on it.
            return false;
        }

        @Override
        public void setGlowingText(boolean glowing) {
            // glowing text changes nothing the stand-in shows
        }
    }

    @Override
    public SignSide getSide(Side side) {
        return new SideImpl(side == Side.FRONT ? front : back);
    }

    @Override
    public boolean isWaxed() {
        return waxed;
    }

    @Override
    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }

    @Override
    @Deprecated
    public List<Component> lines() {
        return getSide(Side.FRONT).lines();
    }

    @Override
    @Deprecated
    public Component line(int index) {
        return front[index];
    }

    @Override
    @Deprecated
    public void line(int index, Component line) {
        getSide(Side.FRONT).line(index, line);
    }

    @Override
    protected void apply() {
        StandinWorld.BlockRecord record = world.record(getX(), getY(), getZ());
        if (record != null) {
            System.arraycopy(front, 0, record.front, 0, 4);
            System.arraycopy(back, 0, record.back, 0, 4);
            record.waxed = waxed;
        }
    }
}
