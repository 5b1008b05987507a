/** Stand-in server: saves a world's blocks to a YAML file at stop and reads them back at start. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * One file per world, worlds/&lt;name&gt;.yml under the server folder: a list of the non-air blocks,
 * each with its coordinates and type, and where they differ from a fresh block its facing, sign
 * lines (MiniMessage, which keeps the colours), waxing, chest slots (ItemStack bytes in Base64) and
 * the side of its double-chest partner.
 */
final class StandinWorldStore {

    private static final BlockFace[] HORIZONTAL = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private StandinWorldStore() {}

    private static File file(File worldsDir, StandinWorld world) {
        return new File(worldsDir, world.getName() + ".yml");
    }

    static void save(StandinWorld world, File worldsDir) {
        List<Map<String, Object>> blocks = new ArrayList<>();
        world.forEachBlock((x, y, z, record) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("at", List.of(x, y, z));
            entry.put("type", record.type.name());
            if (record.facing != BlockFace.NORTH) {
                entry.put("facing", record.facing.name());
            }
            putLines(entry, "front", record.front);
            putLines(entry, "back", record.back);
            if (record.waxed) {
                entry.put("waxed", true);
            }
            if (record.inventory != null) {
                Map<Integer, String> items = new LinkedHashMap<>();
                ItemStack[] contents = record.inventory.getContents();
                for (int slot = 0; slot < contents.length; slot++) {
                    if (contents[slot] != null && !contents[slot].isEmpty()) {
                        items.put(slot, Base64.getEncoder().encodeToString(contents[slot].serializeAsBytes()));
                    }
                }
                if (!items.isEmpty()) {
                    entry.put("items", items);
                }
            }
            if (record.joined != null) {
                for (BlockFace face : HORIZONTAL) {
                    StandinWorld.BlockRecord other = world.record(x + face.getModX(), y, z + face.getModZ());
                    if (other != null && other != record && other.joined == record.joined) {
                        entry.put("pair", face.name());
                    }
                }
            }
            blocks.add(entry);
        });
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.AUTO);
        options.setSplitLines(false);
        worldsDir.mkdirs();
        try (Writer out = Files.newBufferedWriter(file(worldsDir, world).toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(Map.of("blocks", blocks), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Only lines that hold text are written: most blocks are not signs, most backs are blank. */
    private static void putLines(Map<String, Object> entry, String key, Component[] lines) {
        List<String> text = new ArrayList<>();
        boolean any = false;
        for (Component line : lines) {
            String mini = MINI.serialize(line);
            text.add(mini);
            any |= !mini.isEmpty();
        }
        if (any) {
            entry.put(key, text);
        }
    }

    /** Restores the blocks saved for this world, if any; chests rejoin only the partner they had. */
    @SuppressWarnings("unchecked")
    static void load(StandinWorld world, File worldsDir) {
        File file = file(worldsDir, world);
        if (!file.isFile()) {
            return;
        }
        Map<String, Object> root;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Map<String, Object>> blocks = (List<Map<String, Object>>) root.get("blocks");
        for (Map<String, Object> entry : blocks) {
            List<Integer> at = (List<Integer>) entry.get("at");
            StandinWorld.BlockRecord record = world.restore(at.get(0), at.get(1), at.get(2),
                    Material.valueOf((String) entry.get("type")));
            if (entry.containsKey("facing")) {
                record.facing = BlockFace.valueOf((String) entry.get("facing"));
            }
            readLines((List<String>) entry.get("front"), record.front);
            readLines((List<String>) entry.get("back"), record.back);
            record.waxed = Boolean.TRUE.equals(entry.get("waxed"));
            Map<Integer, String> items = (Map<Integer, String>) entry.get("items");
            if (items != null) {
                for (Map.Entry<Integer, String> item : items.entrySet()) {
                    record.inventory.setItem(item.getKey(),
                            ItemStack.deserializeBytes(Base64.getDecoder().decode(item.getValue())));
                }
            }
        }
        for (Map<String, Object> entry : blocks) {
            if (entry.containsKey("pair")) {
                List<Integer> at = (List<Integer>) entry.get("at");
                BlockFace face = BlockFace.valueOf((String) entry.get("pair"));
                world.pair(at.get(0), at.get(1), at.get(2), at.get(0) + face.getModX(), at.get(2) + face.getModZ());
            }
        }
    }

    private static void readLines(List<String> text, Component[] lines) {
        if (text != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = MINI.deserialize(text.get(i));
            }
        }
    }
}
