// Stand-in for the native FFT bindings com.paramsen.noise.NoiseNativeBridge (not served by any
// registry): the same calls, computed in Java by an iterative radix-2 FFT. A config is a handle to
// the transform size; sizes must be powers of two.
package com.paramsen.noise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NoiseNativeBridge {
    private static final AtomicLong nextConfig = new AtomicLong(1);
    private static final Map<Long, Integer> realConfigs = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> imaginaryConfigs = new ConcurrentHashMap<>();

    private NoiseNativeBridge() {
    }

    /** A config for real transforms of size input floats. */
    public static long realConfig(int size) {
        return register(realConfigs, size);
    }

    /** A config for complex transforms of size complex values (2 * size floats). */
    public static long imaginaryConfig(int size) {
        return register(imaginaryConfigs, size);
    }

    public static void realConfigDispose(long config) {
        realConfigs.remove(config);
    }

    public static void imaginaryConfigDispose(long config) {
        imaginaryConfigs.remove(config);
    }

    /** Real FFT: n input samples give n / 2 + 1 complex bins, interleaved re, im, in n + 2 floats. */
    public static void real(float[] input, float[] output, long config) {
        int n = sizeOf(realConfigs, config);
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) re[i] = input[i];
        transform(re, im);
        for (int k = 0; k <= n / 2; k++) {
            output[2 * k] = (float) re[k];
            output[2 * k + 1] = (float) im[k];
        }
    }

    /** Complex FFT: interleaved re, im input of n complex values to the same layout. */
    public static void imaginary(float[] input, float[] output, long config) {
        int n = sizeOf(imaginaryConfigs, config);
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = input[2 * i];
            im[i] = input[2 * i + 1];
        }
        transform(re, im);
        for (int k = 0; k < n; k++) {
            output[2 * k] = (float) re[k];
            output[2 * k + 1] = (float) im[k];
        }
    }

    private static long register(Map<Long, Integer> configs, int size) {
        if (size <= 0 || Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException("FFT size must be a power of two: " + size);
        }
        long config = nextConfig.getAndIncrement();
        configs.put(config, size);
        return config;
    }

    private static int sizeOf(Map<Long, Integer> configs, long config) {
        Integer size = configs.get(config);
        if (size == null) throw new IllegalStateException("FFT config disposed or unknown: " + config);
        return size;
    }

    // In-place iterative Cooley-Tukey transform, e^(-i 2 pi k n / N) convention.
    private static void transform(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
