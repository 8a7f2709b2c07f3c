/*
 * Runs forward FFTs through a native config handle held for the object's lifetime, with one flag
 * choosing the real or the imaginary native routine. fft checks the caller's preallocated output
 * size for that mode, then fills and returns that same array, or returns null; close releases the
 * handle with the matching dispose call.
 */
package unnamed

import com.paramsen.noise.NoiseNativeBridge
import java.io.Closeable

/**
 * Thin FFT processor over native bindings.
 */
class FftProcessor(
    /** Native config reference. */
    private val nativeConfig: Long,
    /** Selects the real or the imaginary native transform. */
    private val isReal: Boolean
) : Closeable {

    companion object {
        fun create(size: Int) =
            FftProcessor(NoiseNativeBridge.realConfig(size), true)
    }

    fun fft(
        input: FloatArray,
        output: FloatArray
    ): FloatArray? {
        if (isReal) {
            // A 1024-sample real input needs an output of 1026 floats.
            if (output.size == input.size + 2) {
                NoiseNativeBridge.real(input, output, nativeConfig)
            } else {
                Validation.error("Cannot compute FFT, dst length must equal src length + 2")
                return null
            }
        } else {
            if (input.size == output.size) {
                NoiseNativeBridge.imaginary(input, output, nativeConfig)
            } else {
                Validation.error("Cannot compute FFT, dst length must equal src length")
                return null
            }
        }

        return output
    }

    override fun close() = when {
        isReal -> NoiseNativeBridge.realConfigDispose(nativeConfig)
        else -> NoiseNativeBridge.imaginaryConfigDispose(nativeConfig)
    }

}
