/*
 * Abstract subclass of CoreTask that adds no members of its own.
 */
package unnamed;

public abstract class BaseSdkComponent extends CoreTask {
}
