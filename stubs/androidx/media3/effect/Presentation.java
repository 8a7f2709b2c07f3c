// Stand-in for media3-effect (not served by any registry): the output height that an export
// would scale to. The transformer stand-in does not draw frames.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
