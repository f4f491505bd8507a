/*
 * Looks up plugins by type and reports which plugins are enabled and which optional libraries are
 * present. PluginStatus builds two summaries from just those two queries: a list of display names
 * and a string of digits.
 */
package ixrerex.core;

import util.CollectionUtil;

import com.ixrerex.core.plugins.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface PluginRegistry {

    <T extends Plugin> T getPlugin(PluginType pluginType);

    void release();

    boolean hasDependency(OptionalDependency dependency);

    String getVersion();

    boolean isPluginEnabled(PluginType pluginType);

    List<String> getPluginNames();

    final class PluginStatus {

        /**
         * Keeps the enabled types in PluginType declaration order and drops EMULATOR even when it
         * is enabled. BARCODE_NATIVE is reported as BARCODE, and every other type uses its enum
         * name.
         */
        public static List<String> getAvailablePluginNames(PluginRegistry pluginRegistry) {
            PluginType[] pluginTypes = PluginType.values();
            ArrayList<PluginType> enabledTypes = new ArrayList<>();
            for (PluginType pluginType : pluginTypes) {
                if (pluginType != PluginType.EMULATOR && pluginRegistry.isPluginEnabled(pluginType)) {
                    enabledTypes.add(pluginType);
                }
            }
            Collection<String> names = new ArrayList<>(CollectionUtil.sizeOrDefault(enabledTypes, 10));
            for (PluginType pluginType : enabledTypes) {
                names.add(pluginType == PluginType.BARCODE_NATIVE
                        ? "BARCODE"
                        : pluginType.name());
            }
            return CollectionUtil.toList(names);
        }

        // One digit per plugin type, then one per optional dependency: "1" if available, else "0".
        public static String encodeStatus(PluginRegistry pluginRegistry) {
            // Unlike getAvailablePluginNames, this includes EMULATOR, so the string has one digit
            // per PluginType constant plus five for the dependencies. Positions follow enum
            // declaration order, so reordering or adding constants shifts the meaning of every
            // later digit. Example: with three plugin types where the first and third are enabled,
            // and only the first dependency present, the result is 101 followed by 10000, giving
            // 10110000.
            PluginType[] pluginTypes = PluginType.values();
            int length = pluginTypes.length;
            String status = "";
            for (int i = 0; i < length; i++) {
                String flag = "0";
                if (pluginRegistry.isPluginEnabled(pluginTypes[i])) {
                    flag = "1";
                }
                status = status + flag;
            }
            OptionalDependency[] dependencies = OptionalDependency.values();
            for (OptionalDependency dependency : dependencies) {
                status = status + (pluginRegistry.hasDependency(dependency) ? "1" : "0");
            }
            return status;
        }
    }
}
