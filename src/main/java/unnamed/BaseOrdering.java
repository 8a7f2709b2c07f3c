/*
 * Comparator base that requires subclasses to supply reverse. natural() always returns one shared
 * instance, which compares by casting the left value to Comparable.
 */
package unnamed;

import java.util.Comparator;

/**
 * A comparator that knows its reverse.
 */
public abstract class BaseOrdering implements Comparator<Object> {
    private static final BaseOrdering NATURAL = new BaseOrdering() {
        @Override
        @SuppressWarnings("unchecked")
        public int compare(Object left, Object right) {
            // Throws ClassCastException when left is not Comparable, and NullPointerException when
            // left is null.
            return ((Comparable<Object>) left).compareTo(right);
        }

        @Override
        public BaseOrdering reverse() {
            return ReverseNaturalOrdering.INSTANCE;
        }

        @Override
        public String toString() {
            return "Ordering.natural()";
        }
    };

    /** The natural order of Comparable values. */
    public static BaseOrdering natural() {
        return NATURAL;
    }

    public abstract BaseOrdering reverse();
}
