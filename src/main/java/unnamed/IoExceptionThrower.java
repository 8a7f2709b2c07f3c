/*
 * Throws an IOException whose message is the prefix followed by the value's string form, with t as
 * its cause.
 */
package unnamed;

import java.io.IOException;

public final class IoExceptionThrower {
    public static void throwIoExceptionWithCause(String prefixMessage, Object value, Throwable t) throws IOException {
        throw new IOException(new StringBuilder(prefixMessage).append(value).toString(), t);
    }
}
