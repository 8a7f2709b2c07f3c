// Stand-in for media3-transformer (not served by any registry).
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
