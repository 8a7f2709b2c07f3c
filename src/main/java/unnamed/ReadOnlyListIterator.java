/*
 * List iterator base that rejects add and set with UnsupportedOperationException; both are final,
 * so subclasses cannot allow them.
 */
package unnamed;

import java.util.ListIterator;

public abstract class ReadOnlyListIterator extends BaseListIterator implements ListIterator {
  @Override
  public final void add(Object object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void set(Object object) {
    throw new UnsupportedOperationException();
  }
}
