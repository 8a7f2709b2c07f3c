/*
 * Appends msg to the caller's builder, which changes it, then throws IllegalArgumentException with
 * the whole text.
 */
package unnamed;

public final class MessageThrower {
  public static void appendAndThrow(StringBuilder builder, Object msg) {
    builder.append(msg);
    throw new IllegalArgumentException(builder.toString());
  }
}
