/*
 * Decides which plugins and optional dependencies are present by looking up their class names.
 * Each enabled plugin is created lazily, once, through its no-argument constructor, and then
 * cached per type. release unloads and forgets every cached plugin, and a later getPlugin creates
 * a fresh one. getPlugin and release are synchronized on the registry, so they never interleave.
 */
package ixrerex.core;

import com.ixrerex.core.plugins.Plugin;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the plugins by class name: a plugin is enabled when its class is in the build and is a Plugin,
 * and an optional dependency is there when its class is.
 */
public class DefaultPluginRegistry implements PluginRegistry {
    private final Map<PluginType, Plugin> plugins = new EnumMap<>(PluginType.class);

    /**
     * Looks the class up without initializing it. A class that is missing or fails to link counts
     * as absent and gives null.
     */
    private static Class<?> find(String className) {
        try {
            return Class.forName(className, false, DefaultPluginRegistry.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Plugin> T getPlugin(PluginType pluginType) {
        // The enabled check runs first, so find below cannot return null when the plugin is
        // created.
        if (!isPluginEnabled(pluginType)) {
            throw new IllegalStateException("Plugin " + pluginType + " is not available");
        }
        Plugin plugin = plugins.get(pluginType);
        if (plugin == null) {
            try {
                // Needs an accessible no-argument constructor. Any reflective failure is rethrown
                // as IllegalStateException, and nothing is cached for that type.
                plugin = (Plugin) find(pluginType.className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + pluginType + " cannot be created", e);
            }
            plugins.put(pluginType, plugin);
        }
        return (T) plugin;
    }

    @Override
    public synchronized void release() {
        for (Plugin plugin : plugins.values()) {
            plugin.unload();
        }
        plugins.clear();
    }

    @Override
    public boolean hasDependency(OptionalDependency dependency) {
        return find(dependency.className) != null;
    }

    @Override
    public String getVersion() {
        return "4.7.1 (10)";
    }

    @Override
    public boolean isPluginEnabled(PluginType pluginType) {
        Class<?> pluginClass = find(pluginType.className);
        return pluginClass != null && Plugin.class.isAssignableFrom(pluginClass);
    }

    @Override
    public List<String> getPluginNames() {
        return PluginStatus.getAvailablePluginNames(this);
    }
}
