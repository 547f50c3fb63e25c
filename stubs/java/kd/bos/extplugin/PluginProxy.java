// Stand-in for the platform's extension proxy: runs the extensions the host loads (java.util.ServiceLoader).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> extensions = new ArrayList<>();

    /**
     * Ignores extPointName, unlike the platform, and loads every ServiceLoader implementation of
     * the type.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.extensions::add);
        return proxy;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T ext : extensions) {
            results.add(call.apply(ext));
        }
        return results;
    }
}
