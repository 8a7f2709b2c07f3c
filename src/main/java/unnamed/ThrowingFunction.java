package unnamed;

import java.io.IOException;

/**
 * A function whose {@code apply} may throw {@link IOException}.
 */
public interface ThrowingFunction<I, O> {

    O apply(I input) throws IOException;

}
