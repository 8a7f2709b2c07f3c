/*
 * Flow collector that rethrows the stored throwable on every emit, checked or not, without
 * emitting a value or suspending.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class ThrowingCollector implements FlowCollector {
   public final Throwable throwable;

   public ThrowingCollector(Throwable throwable) {
      this.throwable = throwable;
   }

   @Override
   public Object emit(Object value, Continuation continuation) {
      // sneakyThrow never returns; the outer throw only lets emit end without a return value.
      throw ThrowingCollector.<RuntimeException>sneakyThrow(this.throwable);
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
