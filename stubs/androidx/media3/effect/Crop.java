// Stand-in for media3-effect (not served by any registry): the crop bounds, in normalized
// coordinates, that an export would apply. The transformer stand-in does not draw frames.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Crop implements Effect {
    public final float left;
    public final float right;
    public final float bottom;
    public final float top;

    public Crop(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }
}
