/*
 * LogSink that forwards debug and error messages to Android's Log under tags prefixed AS/, e.g.
 * tag Net becomes AS/Net. Nothing is logged while enabled is false.
 */
package unnamed;

import android.util.Log;

public final class PrefixedLogger implements LogSink {
    /**
     * Public and mutable, and read on every call.
     */
    public boolean enabled;

    public PrefixedLogger(boolean enabled) {
        this.enabled = enabled;
    }

    public final String tagFor(String str) {
        return "AS/" + str;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void debug(String tag, String message) {
        if (isEnabled()) {
            Log.d(tagFor(tag), message);
        }
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        if (isEnabled()) {
            Log.e(tagFor(tag), message, throwable);
        }
    }
}
