/*
 * Converts single channels between sRGB and linear light, and blends two packed ARGB colors.
 * interpolateColor unpacks each channel, linearizes red, green and blue, mixes them by t, then
 * re-encodes them to sRGB, while alpha is mixed directly.
 */
package unnamed;

public abstract class ColorUtils {
    public static float srgbToLinear(float c) {
        return c <= 0.04045f ? c / 12.92f : (float)Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    public static float linearToSrgb(float c) {
        return c <= 0.0031308f ? c * 12.92f : (float)(Math.pow(c, 1.0f / 2.4f) * 1.055f - 0.055f);
    }
    public static int interpolateColor(float t, int from, int to) {
        // t is clamped: at or below 0 gives from, at or above 1 gives to, and both skip the
        // conversions.
        if (from == to || t <= 0f) return from;
        if (t >= 1f) return to;

        float a1 = ((from >> 24) & 0xFF) / 255f;
        float r1 = srgbToLinear(((from >> 16) & 0xFF) / 255f);
        float g1 = srgbToLinear(((from >> 8) & 0xFF) / 255f);
        float b1 = srgbToLinear((from & 0xFF) / 255f);

        float a2 = ((to >> 24) & 0xFF) / 255f;
        float r2 = srgbToLinear(((to >> 16) & 0xFF) / 255f);
        float g2 = srgbToLinear(((to >> 8) & 0xFF) / 255f);
        float b2 = srgbToLinear((to & 0xFF) / 255f);

        float a = a1 + (a2 - a1) * t;
        float r = r1 + (r2 - r1) * t;
        float g = g1 + (g2 - g1) * t;
        float b = b1 + (b2 - b1) * t;

        // E.g. black to white at t = 0.5 mixes linear 0 and 1 to 0.5, which re-encodes to about
        // 0.735 and so to 188, not 128.
        r = linearToSrgb(r) * 255f;
        g = linearToSrgb(g) * 255f;
        b = linearToSrgb(b) * 255f;
        a *= 255f;

        // Each channel is rounded to 0..255 and repacked, with alpha in the top byte.
        return Math.round(a) << 24 |
                Math.round(r) << 16 |
                Math.round(g) << 8 |
                Math.round(b);
    }
}
