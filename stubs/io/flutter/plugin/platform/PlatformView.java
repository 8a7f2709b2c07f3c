// Stand-in for the Flutter embedding's PlatformView (not served by any registry).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
