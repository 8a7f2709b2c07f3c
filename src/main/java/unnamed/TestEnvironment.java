/*
 * Probes the class path once, when the class is loaded: isTestEnvironment is true when
 * testOverride is set, or when libcore.io.Memory loads and Robolectric does not.
 */
package unnamed;

public abstract class TestEnvironment {
    public static boolean testOverride = false;
    public static final Class<?> memoryClass = classForName("libcore.io.Memory");
    /**
     * testOverride is still false here, so setting it later changes only isTestEnvironment.
     */
    public static final boolean robolectricPresent = !testOverride && classForName("org.robolectric.Robolectric") != null;

    public static Class<?> classForName(String name) {
        try {
            // Any failure, including linkage errors, yields null.
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isTestEnvironment() {
        return testOverride || (memoryClass != null && !robolectricPresent);
    }

    public static Class<?> getMemoryClass() {
        return memoryClass;
    }
}
