/** Stand-in for the Paper server API: a declared permission node with its default and children. */
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Bukkit, this stub keeps no record of which permissibles use this node.
 */
public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name) {
        this(name, null, null, null);
    }

    public Permission(String name, String description) {
        this(name, description, null, null);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue,
            Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
        }
        if (children != null) {
            this.children.putAll(children);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        if (value == null) {
            throw new IllegalArgumentException("Default value cannot be null");
        }
        // This only stores the value, because the stub keeps no such record; Bukkit's setDefault
        // also recalculates the permissions of every permissible that uses this node.
        defaultValue = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value == null ? "" : value;
    }

    /** Reads a plugin.yml "permissions:" map; nested child maps declare further permissions. */
    public static List<Permission> loadPermissions(Map<?, ?> data, String error, PermissionDefault def) {
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            try {
                // A node whose value is of another type, such as a string, is read here as an
                // empty map. Bukkit casts the value to a map, so such a node fails instead.
                Map<?, ?> body = entry.getValue() instanceof Map<?, ?> m ? m : Map.of();
                result.addAll(loadPermission(entry.getKey().toString(), body, def));
            } catch (RuntimeException ex) {
                // A node that fails throws here and ends the whole load. Bukkit instead logs the
                // failure at SEVERE and goes on with the remaining nodes.
                throw new IllegalArgumentException(String.format(error, entry.getKey()), ex);
            }
        }
        return result;
    }

    private static List<Permission> loadPermission(String name, Map<?, ?> data, PermissionDefault def) {
        List<Permission> declared = new ArrayList<>();
        PermissionDefault value = def;
        Object rawDefault = data.get("default");
        if (rawDefault != null) {
            value = PermissionDefault.getByName(rawDefault.toString());
            if (value == null) {
                throw new IllegalArgumentException("'default' key contained unknown value");
            }
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object rawChildren = data.get("children");
        if (rawChildren instanceof List<?> list) {
            for (Object child : list) {
                children.put(child.toString(), Boolean.TRUE);
            }
        } else if (rawChildren instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> child : map.entrySet()) {
                String childName = child.getKey().toString();
                if (child.getValue() instanceof Boolean b) {
                    children.put(childName, b);
                } else if (child.getValue() instanceof Map<?, ?> nested) {
                    declared.addAll(loadPermission(childName, nested, def));
                    children.put(childName, Boolean.TRUE);
                } else {
                    throw new IllegalArgumentException("Child '" + childName + "' contains invalid value");
                }
            }
        } else if (rawChildren != null) {
            throw new IllegalArgumentException("'children' key is of wrong type");
        }
        Object desc = data.get("description");
        declared.add(0, new Permission(name, desc == null ? null : desc.toString(),
                value, children));
        return declared;
    }

    @Override
    public String toString() {
        return "Permission{" + name + ", default=" + defaultValue + ", children=" + children + "}";
    }
}
