/*
 * Throws a checked IOException from a method that declares none; its message is prefix, offset,
 * value and metaOffset joined with no separators.
 */
package unnamed;

import java.io.IOException;

public final class IoThrower {
  public static void throwIoException(String prefix, long offset, Object value, long metaOffset) {
    // Binding T to RuntimeException makes the generic throws clause unchecked at this call.
    IoThrower.<RuntimeException>sneakyThrow(new IOException(
        new StringBuilder(prefix).append(offset).append(value).append(metaOffset).toString()));
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
