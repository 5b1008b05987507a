/** Stand-in for the Paper server API: a plugin's plugin.yml (name, version, main, commands, ...). */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private String name;
    private String main;
    private String version;
    private String description;
    private String website;
    private String prefix;
    private String apiVersion;
    private List<String> authors = new ArrayList<>();
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private List<String> loadBefore = List.of();
    private Map<String, Map<String, Object>> commands = Map.of();
    private Map<?, ?> lazyPermissions;
    private List<Permission> permissions;
    private PermissionDefault defaultPerm = PermissionDefault.OP;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        if (!(data instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        loadMap(map);
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = rawName(pluginName);
        version = pluginVersion;
        main = mainClass;
    }

    private static String rawName(String name) {
        return name.replace(' ', '_');
    }

    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        Object rawName = map.get("name");
        if (rawName == null) {
            throw new InvalidDescriptionException("name is not defined");
        }
        if (!VALID_NAME.matcher(rawName.toString()).matches()) {
            throw new InvalidDescriptionException("name '" + rawName + "' contains invalid characters.");
        }
        name = rawName(rawName.toString());
        Object rawVersion = map.get("version");
        if (rawVersion == null) {
            throw new InvalidDescriptionException("version is not defined");
        }
        version = rawVersion.toString();
        Object rawMain = map.get("main");
        if (rawMain == null) {
            throw new InvalidDescriptionException("main is not defined");
        }
        main = rawMain.toString();
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        // A commands value that is not a map is silently ignored here, leaving no commands. Bukkit
        // rejects it with InvalidDescriptionException.
        if (map.get("commands") instanceof Map<?, ?> rawCommands) {
            Map<String, Map<String, Object>> parsed = new LinkedHashMap<>();
            for (Map.Entry<?, ?> command : rawCommands.entrySet()) {
                Map<String, Object> body = new LinkedHashMap<>();
                if (command.getValue() instanceof Map<?, ?> props) {
                    for (Map.Entry<?, ?> prop : props.entrySet()) {
                        body.put(prop.getKey().toString(), prop.getValue());
                    }
                }
                parsed.put(command.getKey().toString(), body);
            }
            commands = parsed;
        }
        // Only the keys read in this method are parsed. Bukkit's class also reads keys such as
        // load, provides, libraries and contributors, which this stub neither stores nor offers
        // getters for.
        depend = stringList(map.get("depend"), "depend");
        softDepend = stringList(map.get("softdepend"), "softdepend");
        loadBefore = stringList(map.get("loadbefore"), "loadbefore");
        description = stringOrNull(map.get("description"));
        website = stringOrNull(map.get("website"));
        prefix = stringOrNull(map.get("prefix"));
        apiVersion = stringOrNull(map.get("api-version"));
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(stringList(map.get("authors"), "authors"));
        if (map.get("default-permission") != null) {
            defaultPerm = PermissionDefault.getByName(map.get("default-permission").toString());
            if (defaultPerm == null) {
                throw new InvalidDescriptionException("default-permission is not a valid choice");
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            lazyPermissions = perms;
        } else if (map.get("permissions") != null) {
            throw new InvalidDescriptionException("permissions are of the wrong type");
        }
    }

    private static String stringOrNull(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> stringList(Object value, String key) throws InvalidDescriptionException {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Iterable<?> items)) {
            throw new InvalidDescriptionException(key + " is of wrong type");
        }
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            out.add(item.toString().replace(' ', '_'));
        }
        return List.copyOf(out);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getAuthors() {
        // This returns the list the stub itself fills, which a caller can change. Bukkit's authors
        // list is immutable.
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        if (permissions == null) {
            permissions = lazyPermissions == null ? List.of()
                    : Permission.loadPermissions(lazyPermissions,
                            "Permission node '%s' in plugin description file for " + getFullName() + " is invalid",
                            defaultPerm);
        }
        return permissions;
    }

    public PermissionDefault getPermissionDefault() {
        return defaultPerm;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
