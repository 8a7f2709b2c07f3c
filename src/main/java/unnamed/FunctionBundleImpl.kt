/*
 * Holds a key and up to two functions, with third set once from defaultThirdFunction().
 */
package unnamed

internal class FunctionBundleImpl<out K : Any, out F : Function3<*, *, *, *>?>(
    override val key: K,
    override val first: F,
    override val second: F? = null,
) : FunctionBundle<K, F> {
    override val third: F = defaultThirdFunction()
}
