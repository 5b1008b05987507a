/** Stand-in server: the sounds the Sound interface names, looked up by name. */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import org.bukkit.Sound;

public final class StandinSound implements Sound {

    private static final Map<String, StandinSound> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final Key key;

    private StandinSound(String name, String key) {
        this.name = name;
        this.key = Key.key(Key.MINECRAFT_NAMESPACE, key);
    }

    public static Sound of(String name, String key) {
        StandinSound sound = new StandinSound(name, key);
        BY_NAME.put(name, sound);
        return sound;
    }

    public static Sound byName(String name) {
        // Touching the interface runs its field initialisers, which fill the table.
        Sound first = Sound.UI_BUTTON_CLICK;
        return name == null ? null : BY_NAME.get(name);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Key key() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
