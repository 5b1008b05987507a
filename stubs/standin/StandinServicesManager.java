/** Stand-in server: the services registry (Vault's Economy is found here). */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandinServicesManager implements ServicesManager {

    /** Providers per service, highest priority first. */
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, k -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // Unlike Bukkit's SimpleServicesManager, this stub fires no ServiceRegisterEvent here, and
        // the unregister methods below fire no ServiceUnregisterEvent, so listeners for those
        // events never run.
        Collections.sort(registered);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(r -> r.getPlugin().equals(plugin)));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered != null) {
            registered.removeIf(r -> r.getProvider() == provider);
            if (registered.isEmpty()) {
                providers.remove(service);
            }
        }
    }

    @Override
    public synchronized void unregister(Object provider) {
        providers.values().forEach(list -> list.removeIf(r -> r.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    @Override
    public synchronized List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> result = new ArrayList<>();
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            for (RegisteredServiceProvider<?> r : list) {
                if (r.getPlugin().equals(plugin)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        // Bukkit returns an immutable list here. This stub returns a fresh ArrayList that callers
        // can change without touching the registry.
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers.getOrDefault(service, List.of())) {
            result.add((RegisteredServiceProvider<T>) r);
        }
        return result;
    }

    @Override
    public synchronized Collection<Class<?>> getKnownServices() {
        return new ArrayList<>(providers.keySet());
    }

    @Override
    public synchronized <T> boolean isProvidedFor(Class<T> service) {
        return providers.containsKey(service);
    }
}
