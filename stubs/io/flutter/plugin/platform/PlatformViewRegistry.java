// Stand-in for the Flutter embedding's PlatformViewRegistry (not served by any registry).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when the view type is already registered. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
