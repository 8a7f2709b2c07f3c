// Stand-in for media3-effect (not served by any registry): the rotation that an export would
// apply. The transformer stand-in does not draw frames.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class ScaleAndRotateTransformation implements Effect {
    public final float rotationDegrees;

    private ScaleAndRotateTransformation(float rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public static final class Builder {
        private float rotationDegrees;

        public Builder setRotationDegrees(float rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
            return this;
        }

        public ScaleAndRotateTransformation build() {
            return new ScaleAndRotateTransformation(rotationDegrees);
        }
    }
}
