// Stand-in for the Flutter embedding's PluginRegistry (io.flutter.embedding.engine.plugins): the
// engine's list of attached plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
