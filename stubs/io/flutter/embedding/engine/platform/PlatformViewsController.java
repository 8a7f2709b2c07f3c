// Stand-in for the Flutter embedding's PlatformViewsController (not served by any registry): it
// keeps the registered view factories and lets the driver create a view as Flutter would.
package io.flutter.embedding.engine.platform;

import android.content.Context;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** The registered view types, in registration order. */
    public Set<String> viewTypes() {
        return factories.keySet();
    }

    /** Creates a platform view of a registered type, or returns null for an unknown type. */
    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        return factory == null ? null : factory.create(context, viewId, args);
    }
}
