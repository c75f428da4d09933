// Stand-in for the Paper server: event handlers found by @EventHandler and called by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public class PluginManager {
    private final List<Handler> handlers = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    public JavaPlugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) if (plugin.getName().equals(name)) return plugin;
        return null;
    }

    public void addPlugin(JavaPlugin plugin) { plugins.add(plugin); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, so a private @EventHandler is never registered here,
        // while Bukkit also scans the declared methods and calls them; Bukkit also refuses a
        // plugin that is not enabled, which this stub never checks.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, method, settings));
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void unregister(JavaPlugin plugin) {
        plugins.remove(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /**
     * As in Paper, a handler hears the events of its own class's handler list: subclasses share
     * their parent's list only where Paper's do (damage by an entity, a player's death).
     */
    private static Class<?> handlerList(Class<?> type) {
        Class<?> parent = type.getSuperclass();
        return parent == EntityDamageEvent.class || parent == EntityDeathEvent.class ? parent : type;
    }

    public void callEvent(Event event) {
        Class<?> list = handlerList(event.getClass());
        for (Handler handler : List.copyOf(handlers)) {
            Class<?> type = handler.method().getParameterTypes()[0];
            if (handlerList(type) != list || !type.isInstance(event)) continue;
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                StandInServer.report("Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
