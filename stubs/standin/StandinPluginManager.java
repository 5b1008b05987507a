/** Stand-in server: loaded plugins, event dispatch and permission defaults. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPluginLoader;

final class StandinPluginManager implements PluginManager {

    private final StandinServer server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    JavaPluginLoader loader() {
        return loader;
    }

    void add(Plugin plugin) {
        String key = plugin.getName().toLowerCase(Locale.ENGLISH);
        if (lookupNames.containsKey(key)) {
            throw new IllegalStateException("A plugin named " + plugin.getName() + " is already loaded");
        }
        plugins.add(plugin);
        lookupNames.put(key, plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_').toLowerCase(Locale.ENGLISH));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** As on Paper: async events only off the main thread, sync events only on it. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the event class, or of the nearest superclass that declares one. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> clazz = type;
        while (true) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ex) {
                Class<?> parent = clazz.getSuperclass();
                if (parent == null || parent == Event.class || !Event.class.isAssignableFrom(parent)) {
                    throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                            + ". Static getHandlerList method required!");
                }
                clazz = parent;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalPluginAccessException(ex.toString());
            }
        }
    }

    /** Registers the plugin's permissions and commands, then runs its onEnable. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        for (Permission perm : plugin.getDescription().getPermissions()) {
            Permission existing = getPermission(perm.getName());
            if (existing == null) {
                addPermission(perm);
            } else if (existing != perm) {
                server.getLogger().warning("Plugin " + plugin.getDescription().getFullName()
                        + " tried to register permission '" + perm.getName() + "' but it's already registered");
            }
        }
        List<Command> commands = PluginCommandYamlParser.parse(plugin);
        server.registerCommands(plugin.getName(), commands);
        loader.enablePlugin(plugin);
        HandlerList.bakeAll();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        loader.disablePlugin(plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        // Unlike Bukkit's plugin manager, this stub does not unregister the plugin's incoming and
        // outgoing plugin messaging channels on disable.
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ENGLISH);
        if (permissions.putIfAbsent(name, perm) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }

    @Override
    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public Set<Permission> getPermissions() {
        return new HashSet<>(permissions.values());
    }

    /**
     * Bukkit's rules: the permissions whose default applies to the (non-)op are set, then the
     * granted nodes; each set node passes its value on to its children (a false child inverts).
     */
    private Map<String, Boolean> effective(boolean op, Map<String, Boolean> grants) {
        Map<String, Boolean> result = new HashMap<>();
        for (Permission perm : permissions.values()) {
            if (perm.getDefault().getValue(op)) {
                result.put(perm.getName().toLowerCase(Locale.ENGLISH), true);
                applyChildren(perm.getChildren(), false, result);
            }
        }
        applyChildren(grants, false, result);
        return result;
    }

    private void applyChildren(Map<String, Boolean> children, boolean invert, Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : new ArrayList<>(children.entrySet())) {
            String name = entry.getKey().toLowerCase(Locale.ENGLISH);
            boolean value = entry.getValue() ^ invert;
            result.put(name, value);
            Permission perm = getPermission(name);
            if (perm != null) {
                applyChildren(perm.getChildren(), !value, result);
            }
        }
    }

    boolean isPermissionSet(boolean op, Map<String, Boolean> grants, String name) {
        return effective(op, grants).containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    /** A node no one set falls back to its declared default, and an undeclared one to "op only". */
    boolean hasPermission(boolean op, Map<String, Boolean> grants, String name) {
        Boolean value = effective(op, grants).get(name.toLowerCase(Locale.ENGLISH));
        if (value != null) {
            return value;
        }
        Permission perm = getPermission(name);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op);
    }
}
