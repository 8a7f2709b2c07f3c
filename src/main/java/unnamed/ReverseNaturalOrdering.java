/*
 * Shared ordering that sorts Comparable values in descending natural order by comparing the second
 * argument to the first; its reverse is the natural ordering.
 */
package unnamed;

import com.google.common.base.Preconditions;
import java.io.Serializable;

public final class ReverseNaturalOrdering extends BaseOrdering implements Serializable {
    public static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareReversed((Comparable) obj1, (Comparable) obj2);
    }

    @Override
    public BaseOrdering reverse() {
        return BaseOrdering.natural();
    }

    public int compareReversed(Comparable comparable, Comparable comparable2) {
        // Only the first argument is null-checked up front; an identical reference returns 0
        // without calling compareTo.
        Preconditions.checkNotNull(comparable);
        if (comparable == comparable2) {
            return 0;
        }
        return comparable2.compareTo(comparable);
    }

    @Override
    public String toString() {
        return "Ordering.natural().reverse()";
    }
}
