// Stand-in for the PlaceholderAPI plugin: holds the registered expansions by identifier.
package standin.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    public static final String NAME = "PlaceholderAPI";

    /** Concurrent: placeholders are resolved from async tasks too. Keys are lower case. */
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onDisable() {
        expansions.clear();
    }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(key(expansion.getIdentifier()), expansion) == null;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(key(expansion.getIdentifier()), expansion);
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(key(identifier));
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
