package unnamed;

/**
 * Base type of read-only iterators.
 */
public abstract class BaseListIterator {
}
