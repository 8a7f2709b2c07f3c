/*
 * Throws an IllegalArgumentException whose message is the given object's toString() result.
 */
package unnamed;

public final class ArgumentChecks {
  public static void throwIllegalArgument(Object message) {
    throw new IllegalArgumentException(message.toString());
  }
}
