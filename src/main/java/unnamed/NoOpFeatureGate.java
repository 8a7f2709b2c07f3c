/*
 * Feature check whose isEnabled always returns false and keeps no state.
 */
package unnamed;

public abstract class NoOpFeatureGate {
  public static boolean isEnabled() {
    return false;
  }
}
